/*
 * Represents a global sound whose value string lists tones as note-or-frequency and duration
 * pairs. parseTones turns that string into integer pairs, choosing the comma-delimited format when
 * a comma is present and the older space-delimited one otherwise. binaryRepresentationForVersion
 * then wraps the result in a length-prefixed record. JSON reading goes through populateWithJson
 * when called from fromJson, and that method repeats the steps of populateFromJson.
 */
package com.ralrevio.common.display;

import android.util.Pair;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplaySound  extends DisplayObject{

	private static final Logger log = new Logger("DisplaySound");
	
	private String value;
	
	/**
	 * The payload is built in its own stream so its byte length is known before writing: source
	 * code byte, binary key byte, tone count, then frequency and duration for each tone. The outer
	 * record is the global sound type code, then the payload length, then the payload.
	 */
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception
	{
		
		final ByteArrayOutputStream dbos = new ByteArrayOutputStream();
		final ByteArrayOutputStream sdbos = new ByteArrayOutputStream();

		List<Pair<Integer, Integer>> t = parseTones();
		
		int numTones = t.size();
		
        sdbos.write(getSource().getCode());
        sdbos.write(getBinaryKey());
		sdbos.write(Encode.uint16_LE(numTones));
		
		for (Pair<Integer,Integer> tone: t){
			sdbos.write(Encode.uint16_LE(tone.first));
			sdbos.write(Encode.uint16_LE(tone.second));
		}
		
		dbos.write(DisplayElementType.WF_DISPLAY_ELEMENT_GLOBAL_SOUND.getCode());
		byte[] bytes = sdbos.toByteArray();
		dbos.write(Encode.uint16_LE(bytes.length));
		dbos.write(bytes);
		
		return dbos.toByteArray();
	}
	
	@Override
	public void populateFromJson(JSONObject jsonObject)
	{
		super.populateFromJson(jsonObject);
		
		try
		{
			this.value = DisplayJsonUtils.getStringOrDefault(jsonObject, "value", "");
		}
		catch (JSONException e)
		{
			log.e("populateFromJson" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	@Override
	public JSONObject toJson()
	{
		JSONObject result = null;
		
		try
		{
			result = super.toJson();
			
			result.put("value", this.value);
		}
		catch (JSONException e)
		{
			log.e("toJson" + e.getMessage());
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("DisplaySound [");
		
		sb.append("value=");
		sb.append(this.value);
		sb.append(", ");
		
		sb.append("getBinaryKey()=");
		sb.append(getBinaryKey());
		sb.append(", ");
		
		sb.append("getKey()=");
		sb.append(getKey());
		
		sb.append("]");
		
		return sb.toString();
	}
	
	private void populateWithJson(JSONObject json)
	{
		super.populateFromJson(json);
		
		try
		{
			this.value = DisplayJsonUtils.getStringOrDefault(json, "value", "");
		}
		catch (JSONException e)
		{
			log.e("populateWithJson " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	//value is a list of note/duration pairs, comma delimited; the old format is space delimited like "C4 500 G4 400 Cs4 300 . . . "
	private List<Pair<Integer, Integer>> parseTones(){
		if (!value.contains(",")){
			log.d("tones need to use tonesOld");
			return parseTonesOld();
		}
		log.d("tones using new method");
		List<Pair<Integer, Integer>> result = new ArrayList<Pair<Integer, Integer>>();
		//"C4 500, G4 400, Cs4 300, . . . "
		String replacedSpaces = value.replaceAll("/s", "0");
		
		String[] split = replacedSpaces.trim().split(",");
		
		for (String tones: split){
			
			String[] split2 = tones.trim().split(" "); 

			// Entries that don't split into exactly two parts are skipped. For example, "C4  500"
			// with a double space gives three parts and adds nothing.
			if (split2.length==2){
				String currentTone = split2[0];
				String currentTime = split2[1];
				
				int toneInt = (int)NoteFrequency.fromNoteName(currentTone).getFrequency();
				
				// Unknown names map to P, whose frequency is 0, so the token is then tried as a
				// plain number: "440" gives 440, while "xyz" or "P" gives 0.
				if (toneInt == 0){
					try {
						toneInt = Integer.valueOf(currentTone);
					} catch (Exception e) {
						toneInt = 0;
					}
				}

				int duration;
				try {
					duration = Integer.valueOf(currentTime);
				} catch (Exception e) {
					duration = 0;
				}

				result.add(new Pair<Integer, Integer>(toneInt, duration));
			}
			
		}
		return result;
	}
	
	private List<Pair<Integer, Integer>> parseTonesOld() {
		List<Pair<Integer, Integer>> result = new ArrayList<Pair<Integer, Integer>>();
		//"C4 500 G4 400 Cs4 300 . . . "
		String replacedSpaces = value.replaceAll("/s", "0");
		
		String[] split = replacedSpaces.split(" ");
		
		// An odd token count drops the whole list; for example, "" splits into one empty token, so
		// the method logs an error and returns an empty list.
		if (split.length%2==0){
			for (int i=0; i<split.length; i+=2){
				String currentTone = split[i];
				String currentTime = split[i+1];
				
				int toneInt = (int)NoteFrequency.fromNoteName(currentTone).getFrequency();
				
				if (toneInt == 0){
					try {
						toneInt = Integer.valueOf(currentTone);
					} catch (Exception e) {
						toneInt = 0;
					}
				}
 
				int duration;
				try {
					duration = Integer.valueOf(currentTime);
				} catch (Exception e) {
					duration = 0;
				}

				result.add(new Pair<Integer, Integer>(toneInt, duration));
			}
			
			
		}else{
			log.e("tonesOld error decoding tones");
		}
		return result;
	}

	public static DisplaySound fromJson(final JSONObject json)
	{
		final DisplaySound result = new DisplaySound();
		result.populateWithJson(json);
		return result;
	}
}
