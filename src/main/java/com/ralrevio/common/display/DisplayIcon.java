/*
 * Lists built-in 18 by 12 icons, each stored as a Base64 string of a bitmap packed at two bits per
 * pixel. toBitmap decodes the string, maps each two-bit code to a DisplayColor, and draws an
 * Android ARGB bitmap in which white pixels are left transparent. The sized overload then scales
 * the result through DisplayBitmapHelper.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.util.Base64;

public enum DisplayIcon {

    BATTERY,
    CLOCK,
    HEART,
    HILL,
    LAP,
    LIGHTNING,
    MAP_ARROW,
    MOUNTAIN,
    MUSIC,
    PEDAL,
    QUESTION_MARK,
    SPEEDO,
    THERMOSTAT,
    UP_ARROW,
    WORKOUT,
    NONE;

    /**
     * 18 × 12 pixels at two bits each is 432 bits, so toBitmap reads 54 bytes of decoded data.
     */
    public static final int ICON_WIDTH = 18;

    public static final int ICON_HEIGHT = 12;

    public String encode() {
        // A constant added without a case here reaches the AssertionError below.
        switch (this) {
            case BATTERY:
                return "////////////AwAAwD/////A8///zzz////M8///zzz////M8///DzwAAAD8////////////";
            case CLOCK:
                return "/w8A//8PAAD/P8A/wP/ADz/wA//wDzz8D//Dw/8APzzw/8DAD/z/A/8D/AP8/wAA8P//APD/";
            case HEART:
                return "P8AP8P8AMAD8AwAAAD8AAADwAwAAAP8AAAD8PwAA8P8PAMD//wMA////APz//z/w////z///";
            case HILL:
                return "//////////8/////P/D//z8A////8PD//8AP///A//D/wP8P/8P///AD//8PA////wAAAAAA";
            case LAP:
                return "/z//////w///DwDw/z8AAAzwAwDwADz8w//Dwz//Pzz8///Dw///PzwAAADADwAAAP//////";
            case LIGHTNING:
                return "//8P////P/z////w////A////w/8//8/APz//z8A/P//P/D////A////D////z/8////8P//";
            case MAP_ARROW:
                return "////8P///wD///8A/P//AMD//wMA//8DAPD/DwDA////A/z////w////D//////8////////";
            case MOUNTAIN:
                return "/////////w////8/wP///zD8/8MPD/8DAPzwD//wP/zw///Dw////wD///8PAAAAAPD/////";
            case MUSIC:
                return "////////AADw/w8AAP//8P/w/w//D///8P/w/w//D///8A/w/wAPAP8A8AP/P/D/////////";
            case PEDAL:
                return "//8A////8A///8P/8/8///z8//PDz/8/D/z8/zPw8///ww///w8D/////P//PwD8////////";
            case QUESTION_MARK:
                return "VVVVVVVV/19VVX/VX1X1V/1VVVXVX1VV1V9VVVV/VVVV9VVVVVVVVVVV/VdVVdV/VVVVVVVV";
            case SPEEDO:
                return "////////A/z//wD/8//D/w//D/8/PD/8/8DD8P8D/wD/D/wP8D/A/wD/D/8P////////////";
            case THERMOSTAT:
                return "/w/8////DPz//8/8////wP///w/A////wP///w/8////wP///wPw//8PAPz//wDA//8/AP//";
            case UP_ARROW:
                return "/z/A//8/AMD//8Aw8P8DDw/8D//wD///D//////w////D//////w////D//////w////D///";
            case WORKOUT:
                return "//////8/APD/P/z/8P/wADz8wwMADz8PAMDz8wAAPD88APDwDw/Aw//D/w///wMA////////";
            case NONE:
                return "////////////////////////////////////////////////////////////////////////";
        }

        throw new AssertionError("Unexpected enum constant " + this);
    }

    public Bitmap toBitmap() {
        byte[] data = Base64.decode(encode(), Base64.DEFAULT);

        // Empty decoded data gives null instead of a bitmap.
        if ((data == null) || (data.length == 0)) {
            return null;
        }

        final int bitsPerPixel = 1 + 1;

        // indexed assuming width*height
        DisplayColor[][] bitmap = new DisplayColor[ICON_WIDTH][ICON_HEIGHT];

        for (int y = 0; (y < ICON_HEIGHT); y++) {
            for (int x = 0; (x < ICON_WIDTH); x ++) {
                // Rows are packed back to back at 36 bits each, with no byte alignment; pixel (3,
                // 1) starts at bit 36 + 6 = 42, which is byte 5, shift 2.
                int pixelOffset = (y * (ICON_WIDTH * bitsPerPixel)) + (x * bitsPerPixel);

                // Pixel offsets are always even, so the shift is 0, 2, 4 or 6 and the two bits
                // never straddle a byte.
                byte value = data[pixelOffset >> 3];
                int  shift = (pixelOffset & 0x07);
                // Masking before shifting keeps the code in 0 to 3 even though value is a signed
                // byte, because the mask covers only bits 0 to 7.
                int   code = (3 << shift) & value;
                      code = code >> shift;

                DisplayColor displayColor = DisplayColor.fromCode(code);
                bitmap[x][y] = displayColor;
            }
        }

        // A new ARGB_8888 bitmap starts with all pixels transparent.
        Bitmap b = Bitmap.createBitmap(ICON_WIDTH, ICON_HEIGHT, Bitmap.Config.ARGB_8888);

        // Reads the array as [x][y], matching how it was filled.
        for (int x = 0; (x < ICON_WIDTH); x++) {
            for (int y = 0; (y < ICON_HEIGHT); y++) {
                DisplayColor displayColor = bitmap[x][y];
                if (displayColor == DisplayColor.WHITE) {
                    continue; // just leave transparent
                }
                int color = displayColor.getAndroidColorCode();
                b.setPixel(x, y, color);
            }
        }

        return b;
    }

    public Bitmap toBitmap(int width, int height) {
        Bitmap bitmap = toBitmap();
        if (bitmap != null) {
            // Returns null when the icon itself cannot be decoded.
            return DisplayBitmapHelper.resize(bitmap, width, height);
        }
        return null;
    }

}
