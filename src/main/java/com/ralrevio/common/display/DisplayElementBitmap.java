/*
 * Bitmap element whose image is kept as a base64 string and sent to the display as decoded bytes.
 * Its binary record is the common element record, then a transparent-colour code, then a 16-bit
 * little-endian length, then the image bytes. JSON adds transparentColor and value to the fields
 * of the parent class.
 */
package com.ralrevio.common.display;

import android.util.Base64;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementBitmap extends DisplayElement {

	private final static Logger log = new Logger("DisplayElementBitmap");

	private String transparentColor;
	private String value;

	/**
	 * Returns null when the value is null or its length is not a multiple of four. A 12-character
	 * value is decoded; an 11-character value is not.
	 */
	public byte[] encodeBitmapString() {
		// Bitmap strings are base64 encoded
		if(value == null || value.length() % 4 != 0) {
			return null;
		}
		byte[] gifBytes = Base64.decode(value, Base64.DEFAULT);
		return gifBytes;		
	}

	public byte[] binaryRepresentationForVersion(int displayApiVersion) throws Exception {
		// A bitmap without data is sent hidden; the hidden flag is restored afterwards
		boolean oldHiddenFlag = isHidden();
		// A null or empty value forces the hidden byte in the base record to 1. The caller's flag
		// is restored after all writes.
		if(value == null || value.isEmpty()) {
			setHidden(true);
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		byte[] elementData = super.binaryRepresentationForVersion(displayApiVersion);
		stream.write(elementData);

		// Stays empty when decoding returns null, so a bad value still gives a record with length
		// 0.
		byte[] gifBytes = new byte[0];
		if (shouldEncodeBitmap())
		{
			byte[] decodedBytes = encodeBitmapString();
			if (decodedBytes != null) {
				gifBytes = decodedBytes;
			}
		}

		// getTransparentColor turns a null colour into "none" before the code lookup.
		stream.write(DisplayColor.fromString(getTransparentColor()).getCode());
		// A 300-byte image gives the length bytes 0x2C 0x01.
		stream.write(Encode.uint16_LE(gifBytes.length));
		stream.write(gifBytes);
		setHidden(oldHiddenFlag);

		return stream.toByteArray();
	}

	public String getTransparentColor() {
		return transparentColor == null ? "none" : transparentColor;
	}
	
	/**
	 * Passes the raw field, so null is not replaced by "none" here.
	 */
	public DisplayColor getTransparentDisplayColor() {
		
		return DisplayColor.fromString(transparentColor);
	}
	public String getValue() {
		return value;
	}

	public void populateFromJson(JSONObject json) {
		super.populateFromJson(json);

		try {
			// Missing keys become empty strings, so a loaded bitmap with no "value" is sent hidden
			// with zero image bytes.
			transparentColor = DisplayJsonUtils.getStringOrDefault(json, "transparentColor", "");
			value = DisplayJsonUtils.getStringOrDefault(json, "value", "");
		}
		catch (JSONException e) {
		  log.e("populateFromJson "+ e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void setValue(String inValue) {
		this.value = inValue;
	}
	
	public JSONObject toJson() {
		try {
			JSONObject json = super.toJson();
			
			json.put("transparentColor", transparentColor);
			json.put("value", value);
			
			return json;
		} 
		catch (JSONException e) {
		  log.e("toJson "+ e.getMessage());
			e.printStackTrace();
		}
		
		return null;
	}
	
	public String toString() {
		return "DisplayElementBitmap [type=bitmap, key=" + getKey() + ", value=" + value + ", transparentColor=" + transparentColor + "]";
	}
	
	@Override
    protected DisplayElementType getDisplayElementType() {
	  return(DisplayElementType.WF_DISPLAY_ELEMENT_BITMAP);
	}

	private boolean shouldEncodeBitmap()
	{
		// Returns true, so the image is decoded on every binary build.
		return(true);
	}

	@Override
    public String getType() {
	  return("bitmap");
	}

}
