/*
 * Named system strings, each with a byte code, looked up through fromName the same way as
 * SystemSound: a case-insensitive, trimmed comparison against the constant names, with UNKNOWN
 * (code 0) for no match. Declaration order does not follow code order, so codes must be read from
 * the constants, not from ordinal().
 */
package com.ralrevio.common.display;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

enum SystemString
{
	systemStringStartupCopyright                     (  1),
	systemStringStartupRights                        (  2),
	systemStringInitialURL                           (  3),
	systemStringSearchInform                         (  4),
	systemStringFactoryResetAsk                      (  5),
	systemStringAlertConnectionFoundInform           (  6),
	systemStringAlertConnectionLostInform            (  7),
	systemStringSyncInform                           (  8),
	systemStringSoftwareUpdateInform                 (  9),
	systemStringAlertBatteryLowInform                ( 10),
	systemStringAlertAutoPowerDownTap                ( 11),
	/**
	 * Code 45 is declared here among the alerts, out of numeric order; 46 to 51 follow later.
	 */
	systemStringAlertAutoPowerDownInform             ( 45),	

	systemStringCalendarDayOfWeekFullSun             ( 12),
	systemStringCalendarDayOfWeekFullMon             ( 13),
	systemStringCalendarDayOfWeekFullTue             ( 14),
	systemStringCalendarDayOfWeekFullWed             ( 15),
	systemStringCalendarDayOfWeekFullThu             ( 16),
	systemStringCalendarDayOfWeekFullFri             ( 17),
	systemStringCalendarDayOfWeekFullSat             ( 18),
	systemStringCalendarDayOfWeekAbbrSun             ( 19),
	systemStringCalendarDayOfWeekAbbrMon             ( 20),
	systemStringCalendarDayOfWeekAbbrTue             ( 21),
	systemStringCalendarDayOfWeekAbbrWed             ( 22),
	systemStringCalendarDayOfWeekAbbrThu             ( 23),
	systemStringCalendarDayOfWeekAbbrFri             ( 24),
	systemStringCalendarDayOfWeekAbbrSat             ( 25),
	systemStringCalendarMonthAbbrJan                 ( 26),
	systemStringCalendarMonthAbbrFeb                 ( 27),
	systemStringCalendarMonthAbbrMar                 ( 28),
	systemStringCalendarMonthAbbrApr                 ( 29),
	systemStringCalendarMonthAbbrMay                 ( 30),
	systemStringCalendarMonthAbbrJun                 ( 31),
	systemStringCalendarMonthAbbrJul                 ( 32),
	systemStringCalendarMonthAbbrAug                 ( 33),
	systemStringCalendarMonthAbbrSep                 ( 34),
	systemStringCalendarMonthAbbrOct                 ( 35),
	systemStringCalendarMonthAbbrNov                 ( 36),
	systemStringCalendarMonthAbbrDec                 ( 37),
	systemStringTotalWeeklyVariableName              ( 38),
	systemStringTotalWeeklyVariableValue             ( 39),
	systemStringTotalWeeklyVariableUnits             ( 40),
	systemStringLanguageLocale                       ( 41),
	systemStringLanguageName                         ( 42),
	systemStringDeviceSerialNumber                   ( 43),
	systemStringSoftwareVersion                      ( 44),

	/**
	 * Codes 46 and 47 continue right after the 45 declared above.
	 */
	systemStringSystemTime                           ( 46),
	systemStringSystemDate                           ( 47),

	systemStringSoftwareUpdateSuccessfulInform       ( 48),
	systemStringSoftwareUpdateFailedInform           ( 49),
	systemStringAlertCloseInstruct                   ( 50),

	systemStringInitialInform                        ( 51),

	/**
	 * The constructor casts to byte, so 241 and 242 are stored and returned by getCode as -15 and
	 * -14; a caller needing the 0 to 255 value must mask with 0xFF.
	 */
	systemStringMobileDeviceName                     (241),
	systemStringApplicationName                      (242),

	/**
	 * Declared last but has code 0; fromName returns it for any unmatched name.
	 */
	UNKNOWN                                          (  0),
	;

	/**
	 * Filled once in the static block with every constant. As a HashSet its iteration order is
	 * unspecified, which does not matter because names are unique.
	 */
	private static final Set<SystemString> allValues = new HashSet<SystemString>();
	static 
	{
		for (final SystemString str : SystemString.values()) 
		{
			allValues.add(str);
		}
	}

	private final byte code;

	SystemString(final int code) 
	{
		this.code = (byte) code;
	}

	public byte getCode()
	{
		return code;
	}

	/**
	 * Each call walks all constants and lowercases both names with Locale.US, so "
	 * SYSTEMSTRINGSYNCINFORM " returns systemStringSyncInform (code 8). A null name throws.
	 */
	public static SystemString fromName(String name)
	{
		for (final SystemString str : allValues) 
		{
			if (str.toString().toLowerCase(Locale.US).trim().equals(name.toLowerCase(Locale.US).trim()))
			{
				return str;
			}
		}
		return UNKNOWN;
	}
}
