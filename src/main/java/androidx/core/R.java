package androidx.core;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131362194;

        private string() {
        }
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] ColorStateListItem = {16843173, 16843551, attr.alpha};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, attr.font, attr.fontStyle, attr.fontVariationSettings, attr.fontWeight, attr.ttcIndex};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = {attr.fontProviderAuthority, attr.fontProviderCerts, attr.fontProviderFetchStrategy, attr.fontProviderFetchTimeout, attr.fontProviderPackage, attr.fontProviderQuery};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem = {16843173, 16844052};
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

        private styleable() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2130968578;
        public static final int compat_button_inset_vertical_material = 2130968579;
        public static final int compat_button_padding_horizontal_material = 2130968580;
        public static final int compat_button_padding_vertical_material = 2130968581;
        public static final int compat_control_corner_material = 2130968582;
        public static final int compat_notification_large_icon_max_height = 2130968583;
        public static final int compat_notification_large_icon_max_width = 2130968584;
        public static final int notification_action_icon_size = 2130968588;
        public static final int notification_action_text_size = 2130968589;
        public static final int notification_big_circle_margin = 2130968590;
        public static final int notification_content_margin_start = 2130968591;
        public static final int notification_large_icon_height = 2130968592;
        public static final int notification_large_icon_width = 2130968593;
        public static final int notification_main_column_padding_top = 2130968594;
        public static final int notification_media_narrow_margin = 2130968595;
        public static final int notification_right_icon_size = 2130968596;
        public static final int notification_right_side_padding_top = 2130968597;
        public static final int notification_small_icon_background_padding = 2130968598;
        public static final int notification_small_icon_size_as_large = 2130968599;
        public static final int notification_subtext_size = 2130968600;
        public static final int notification_top_pad = 2130968601;
        public static final int notification_top_pad_large_text = 2130968602;

        private dimen() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131165186;

        private integer() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131034174;
        public static final int notification_bg = 2131034175;
        public static final int notification_bg_low = 2131034176;
        public static final int notification_bg_low_normal = 2131034177;
        public static final int notification_bg_low_pressed = 2131034178;
        public static final int notification_bg_normal = 2131034179;
        public static final int notification_bg_normal_pressed = 2131034180;
        public static final int notification_icon_background = 2131034181;
        public static final int notification_template_icon_bg = 2131034182;
        public static final int notification_template_icon_low_bg = 2131034183;
        public static final int notification_tile_bg = 2131034184;
        public static final int notify_panel_notification_icon_bg = 2131034185;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131230766;
        public static final int notification_action_tombstone = 2131230767;
        public static final int notification_template_custom_big = 2131230774;
        public static final int notification_template_icon_group = 2131230775;
        public static final int notification_template_part_chronometer = 2131230779;
        public static final int notification_template_part_time = 2131230780;

        private layout() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130903063;
        public static final int notification_icon_bg_color = 2130903064;
        public static final int ripple_material_light = 2130903069;
        public static final int secondary_text_default_material_light = 2130903071;

        private color() {
        }
    }

    public static final class id {
        public static final int action_container = 2131099656;
        public static final int action_divider = 2131099657;
        public static final int action_image = 2131099658;
        public static final int action_text = 2131099660;
        public static final int actions = 2131099661;
        public static final int async = 2131099666;
        public static final int blocking = 2131099669;
        public static final int chronometer = 2131099734;
        public static final int forever = 2131099759;
        public static final int icon = 2131099766;
        public static final int icon_group = 2131099767;
        public static final int info = 2131099783;
        public static final int italic = 2131099784;
        public static final int line1 = 2131099803;
        public static final int line3 = 2131099805;
        public static final int normal = 2131099836;
        public static final int notification_background = 2131099838;
        public static final int notification_main_column = 2131099839;
        public static final int notification_main_column_container = 2131099840;
        public static final int right_icon = 2131099890;
        public static final int right_side = 2131099892;
        public static final int tag_transition_group = 2131099939;
        public static final int tag_unhandled_key_event_manager = 2131099940;
        public static final int tag_unhandled_key_listeners = 2131099941;
        public static final int text = 2131099943;
        public static final int text2 = 2131099944;
        public static final int time = 2131099961;
        public static final int title = 2131099964;

        private id() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131427340;
        public static final int TextAppearance_Compat_Notification_Info = 2131427341;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131427343;
        public static final int TextAppearance_Compat_Notification_Time = 2131427346;
        public static final int TextAppearance_Compat_Notification_Title = 2131427348;
        public static final int Widget_Compat_NotificationActionContainer = 2131427353;
        public static final int Widget_Compat_NotificationActionText = 2131427354;

        private style() {
        }
    }

    public static final class attr {
        public static final int alpha = 2130837504;
        public static final int font = 2130837541;
        public static final int fontProviderAuthority = 2130837542;
        public static final int fontProviderCerts = 2130837543;
        public static final int fontProviderFetchStrategy = 2130837544;
        public static final int fontProviderFetchTimeout = 2130837545;
        public static final int fontProviderPackage = 2130837546;
        public static final int fontProviderQuery = 2130837547;
        public static final int fontStyle = 2130837548;
        public static final int fontVariationSettings = 2130837549;
        public static final int fontWeight = 2130837550;
        public static final int ttcIndex = 2130837671;

        private attr() {
        }
    }
}
