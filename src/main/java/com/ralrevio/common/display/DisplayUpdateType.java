/*
 * Kinds of display update, each tied to a fixed byte code from 0 to 11 that getCode returns
 * widened to an int.
 */
package com.ralrevio.common.display;

public enum DisplayUpdateType
{
	VALUE((byte)0), FRAME((byte)1), ALIGN((byte)2), FONT((byte)3), FORMAT((byte)4), MASK((byte)5), SCROLL((byte)6), DELAY((byte)7), ENABLED((byte)8), HIDDEN((byte)9), VALUE_UINT8((byte)10), VALUE_DECIMAL8((byte)11);
	
	private final byte code;
	
	DisplayUpdateType(final int code)
	{
		this.code = (byte) code;
	}
	
	public int getCode()
	{
		return code;
	}
}
