/*
 * Named system sounds with byte codes 1 to 5, plus UNKNOWN as 0. fromName compares names
 * case-insensitively after trimming: " SystemSoundButton " gives code 3, and an unmatched name
 * gives UNKNOWN.
 */
package com.ralrevio.common.display;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

enum SystemSound 
{
	systemSoundPowerOn       (1),
	systemSoundPowerOff      (2),
	systemSoundButton        (3),
	systemSoundNotApplicable (4),
	systemSoundAlertDefault  (5),

	UNKNOWN                  (0),
	;

	private static final Set<SystemSound> allValues = new HashSet<SystemSound>();
	static 
	{
		for (SystemSound sound : SystemSound.values()) 
		{
			allValues.add(sound);
		}
	}

	private final byte code;

	SystemSound(final int code) 
	{
		this.code = (byte) code;
	}

	public byte getCode() 
	{
		return code;
	}

	/**
	 * A null name throws.
	 */
	public static SystemSound fromName(String name)
	{
		for (SystemSound sound : allValues) 
		{
			if (sound.toString().toLowerCase(Locale.US).trim().equals(name.toLowerCase(Locale.US).trim()))
			{
				return sound;
			}
		}

		return UNKNOWN;
	}
}
