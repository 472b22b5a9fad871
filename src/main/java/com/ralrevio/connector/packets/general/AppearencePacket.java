package com.ralrevio.connector.packets.general;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class AppearencePacket extends Packet {

	/**
	 * Reads a single 16-bit appearance code. A code missing from the table leaves appearance null,
	 * because SparseArray.get returns null for absent keys.
	 */
	public AppearencePacket(Decoder decoder) {
		super(Type.AppearencePacket);

		final int code = decoder.uint16();

		appearance = AppearenceType.fromCode(code);
	}

	/**
	 * Null when the received code has no matching constant.
	 */
	private final AppearenceType appearance;

	public AppearenceType getAppearance() {
		return appearance;
	}

	@Override
	public String toString() {
		return "AppearencePacket [appearance=" + appearance + "]";
	}

	/**
	 * Codes split into category and sub-category: the category is code >> 6 and the sub-category
	 * is the low 6 bits. For example, HRM_BELT 0x341 is category 0x0D (0x340 >> 6) with
	 * sub-category 1. Sub-category 0 is the generic entry.
	 */
	public enum AppearenceType {
		UNKNOWN(0x00),

		/**
		 * Generic category
		 */
		GEN_PHONE(0x40),

		/**
		 * Generic category
		 */
		GEN_COMPUTER(0x80),

		/**
		 * Generic category
		 */
		GEN_WATCH(0xC0),

		/**
		 * Watch sub-category
		 */
		WAT_SPORTS(0xC1),

		/**
		 * Generic category
		 */
		GEN_CLOCK(0x100),

		/**
		 * Generic category
		 */
		GEN_DISP(0x140),

		/**
		 * Generic category
		 */
		GEN_REMOTE(0x180),

		/**
		 * Generic category
		 */
		GEN_EYEGLASS(0x1C0),

		/**
		 * Generic category
		 */
		GEN_TAG(0x200),

		/**
		 * Generic category
		 */
		GEN_KEYRING(0x240),

		/**
		 * Generic category
		 */
		GEN_MEDIA(0x280),

		/**
		 * Generic category
		 */
		GEN_BARCODE(0x2C0),

		/**
		 * Generic category
		 */
		GEN_THERMOMETER(0x300),

		/**
		 * Thermometer sub-category
		 */
		THERMO_EAR(0x301),

		/**
		 * Generic category
		 */
		GEN_HRM(0x340),

		/**
		 * Heart Rate sub-category
		 */
		HRM_BELT(0x341),

		/**
		 * Generic category
		 */
		GEN_BLOOD_PRESSURE(0x380),

		/**
		 * Blood Pressure sub-category
		 */
		BLOOD_PRESSUE_ARM(0x381),

		/**
		 * Blood Pressure sub-category
		 */
		BLOOD_PRESSURE_WRITST(0x382),

		/**
		 * Human Interface Device (HID) */
		HID(0x03C0),

		/**
		 * Keyboard sub-category
		 */
		KEYBOARD(0x03C1),

		/**
		 * Mouse sub-category
		 */
		MOUSE(0x03C2),

		/**
		 * Joystick sub-category
		 */
		JOYSTICK(0x03C3),

		/**
		 * Gamepad sub-category
		 */
		GAMEPAD(0x03C4),

		/**
		 * Digitizer Tablet sub-category
		 */
		DIGITIZER_TABLET(0x03C5),

		/**
		 * Card Reader sub-category
		 */
		CARD_READER(0x03C6),

		/**
		 * Digital Pen sub-category
		 */
		DIGITAL_PEN(0x03C7),

		/**
		 * Barcode Scanner sub-category
		 */
		BARCODE_SCANNER(0x03C8),

		/**
		 * Generic category
		 */
		GEN_GLUCOSE_METER(0x0400),

		/**
		 * Generic Category
		 */
		GEN_RUN_WALK(0x0440),

		RUN_WALK_INSHOE(0x0441),

		RUN_WALK_ON_SHOE(0x0442),

		RUN_WALK_ONHIP(0x0443),

		/**
		 * Generic category
		 */
		GEN_CYC(0x0480),

		/**
		 * Cycling sub-category
		 */
		CYC_COMPUTER(0x0481),

		CYC_SPEED(0x0482),

		CYC_CADENCE(0x0483),

		CYC_POWER(0x0484),

		CYC_SPEED_CADENCE(0x0485),

		/**
		 * Generic category
		 */
		GEN_PULSE_OXIMETER(0x0C40),

		/**
		 * Pulse Oximeter sub-category
		 */
		FINGERTIP(0x0C41),

		/**
		 * Pulse Oximeter sub-category
		 */
		WRIST_WORN(0x0C42),

		/**
		 * Generic category
		 */
		GEN_WEIGHT_SCALE(0x0C80),

		/**
		 * Generic category
		 */
		GEN_OUTDOOR_SPORTS(0x1440),

		/**
		 * Outdoor Sports sub-category
		 */
		LOCATION_DISP_DEVICE(0x1441),

		/**
		 * Outdoor Sports sub-category
		 */
		LOCATION_NAVIGATION_DISP_DEVICE(0x1442),

		/**
		 * Outdoor Sports sub-category
		 */
		LOCATION_POD(0x1443),

		/**
		 * Outdoor Sports sub-category
		 */
		LOCATION_NAVIGATION_POD(0x1444),;

		private final int code;

		private static final SparseArray<AppearenceType> byCode;

		private AppearenceType(int code) {
			this.code = code;
		}

		public int getCode() {
			return this.code;
		}

		static {
			// Built once when the enum loads. Every code is distinct, so no constant overwrites
			// another in the map.
			byCode = new SparseArray<AppearenceType>();
			for (AppearenceType mode : values()) {
				byCode.put(mode.getCode(), mode);
			}
		}

		/**
		 * Returns null for any code not listed above, so callers must handle null.
		 */
		public static AppearenceType fromCode(int code) {
			return byCode.get(code);
		}
	}
}
