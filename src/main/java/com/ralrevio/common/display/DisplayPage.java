/*
 * Holds one screen of display settings: button config, custom string pairs, a hidden flag,
 * comment, page index, sound fields and an ordered list of elements that may include groups. The
 * page is filled by populateFromJson and written back by toJson, and copy round-trips through
 * those two, so only JSON-backed fields survive it. binaryRepresentationForVersion flattens groups
 * through getAllElements, then writes a byte header followed by each element's own bytes.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * a page expresses the settings of a full screen of display information
 */
public class DisplayPage extends DisplayObject 
{
	private static final Logger log = new Logger("DisplayPage");
	
	private DisplayButtonCfg buttonCfg = new DisplayButtonCfg();
	
	private Map<String,String> custom = new HashMap<String,String>();
	
	private Bitmap bitmap;
	/**
	 * soundSource and soundBinaryKey are set only through their setters and are neither read from
	 * nor written to JSON; soundSource is dereferenced for binary versions 3 and above.
	 */
	private DisplayDataSource soundSource;
	private int soundBinaryKey;
	private String soundKey;
	
	private boolean hidden;
	
	private List<DisplayElement> elements = new ArrayList<DisplayElement>();
	private String comment;
	private int pageIndex = 0;
	
	/**
	 * The copy loses bitmap, soundSource and soundBinaryKey, since toJson does not write them.
	 */
	public DisplayPage copy() {
		return DisplayPage.fromJson(this.toJson());
	}
	
	/**
	 * Flattens one level: a group contributes its members but not itself, and a group nested
	 * inside a group is added as a single element.
	 */
	public List<DisplayElement> getAllElements()
	{
		final List<DisplayElement> elementList = new ArrayList<DisplayElement>();
		for (DisplayElement element: elements)
		{
			if (element instanceof DisplayElementGroup)
			{
				final DisplayElementGroup group = (DisplayElementGroup)element;
				final List<DisplayElement> groupElements = group.getElements();
				elementList.addAll(groupElements);
			}
			else
			{
				elementList.add(element);
			}
		}
		return elementList;
	}
	
	/**
	 * Each header value goes through ByteArrayOutputStream.write(int), which keeps only the low 8
	 * bits, so 300 elements would be written as 44. For version 2 with three flat elements the
	 * header is four bytes (type code, key, hidden, count); version 3 adds the sound source code
	 * and sound binary key, making six.
	 */
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		
		final ByteArrayOutputStream dbos = new ByteArrayOutputStream();
		final List<DisplayElement> elementList = getAllElements();
				
		dbos.write(DisplayElementType.WF_DISPLAY_ELEMENT_PAGE.getCode());
		dbos.write(getBinaryKey());
		dbos.write(hidden?1:0);
		int numElements = (int)elementList.size();
		
		dbos.write(numElements);
		if (version>=3){
			dbos.write(soundSource.getCode());
			dbos.write(soundBinaryKey);
		}
		for (DisplayElement ele: elementList)
		{      
			byte[] bytes = ele.binaryRepresentationForVersion(version);
			dbos.write(bytes);
		}
		
		final byte[] byteArray = dbos.toByteArray();
		return byteArray;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public DisplayButtonCfg getButtonCfg() {
		return buttonCfg;
	}
	
	public String getComment() {
		return comment;
	}
	
	public String getCustom(String key) {
		return custom.get(key);
	}
	
	
	/**
	 * Returns a new list, so adding to or removing from it leaves the page's elements unchanged.
	 */
	public List<DisplayElement> getElements() {
		return new ArrayList<DisplayElement>(elements);
	}
	
	/**
	 * Top-level non-group elements match on exact key equality. Group members match when key ends
	 * with groupKey.memberKey, so "x.g1.title" matches member "title" of group "g1". Groups nested
	 * inside groups are logged and skipped.
	 */
	public List<DisplayElement> getElementsForKey(String key){
		
		List<DisplayElement> result = new ArrayList<>();
		
		for (DisplayElement ele: elements){
			
			if (ele instanceof DisplayElementGroup){
				
				DisplayElementGroup group = (DisplayElementGroup)ele;
				
				for (DisplayElement groupele: group.getElements()){
					if (groupele instanceof DisplayElementGroup){
						log.e("getElementsForKey group found within group");
					}else{
						if (key.endsWith(group.getKey()+"."+groupele.getKey()))
							result.add(groupele);
					}
				}
			}else{
				if (key.equals(ele.getKey()))
					result.add(ele);
			}
		}
		return result;
	}
	

	public List<DisplayElementGroup> getGroups(){
		List<DisplayElementGroup> result = new ArrayList<>();
		for (DisplayElement ele: elements){
			if (ele instanceof DisplayElementGroup){
				result.add((DisplayElementGroup) ele);
			}
		}
		return result;
	}
	
	public int getPageIndex() {
		return pageIndex;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	
	/**
	 * A JSONException is logged and swallowed. Fields already assigned keep their new values and
	 * the rest keep their previous ones, and parsed elements are appended to the existing list
	 * rather than replacing it.
	 */
	@Override
	public void populateFromJson(JSONObject json)
	{
		super.populateFromJson(json);
		
		try {

			buttonCfg = DisplayJsonUtils.parseButtonCfg(json);
			
			custom = DisplayJsonUtils.getStringMap(json, "custom");

			hidden = DisplayJsonUtils.getBooleanOrDefault(json, "hidden", false);

			comment = DisplayJsonUtils.getStringOrDefault(json, "comment", "");
			
			pageIndex = DisplayJsonUtils.getIntOrDefault(json, "pageIndex", 0);
			
			soundKey = DisplayJsonUtils.getStringOrDefault(json, "soundKey", "");
			
			if (json.has("elements")) {
				final JSONArray elementsArray = json.getJSONArray("elements");
				for (int ii = 0; ii < elementsArray.length(); ii++)
				{
					final JSONObject elementObject = elementsArray.getJSONObject(ii);
					final DisplayElement element = DisplayElement.fromJson(elementObject);
					// Elements parsed before a failing one stay in the list.
					if (element == null) throw new JSONException("DisplayElement.fromJson FAILED");
					elements.add(element);
				}
			}
		}
		catch (JSONException e)
		{
			log.e("populateFromJson " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	public DisplayPage setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		return this;
	}
	
	public DisplayPage setComment(String comment) {
		this.comment = comment;
		return this;
	}
	
	/**
	 * A null value removes the key instead of storing null.
	 */
	public DisplayPage setCustom(String key, String value) {
		if (value!=null){
			custom.put(key, value);
		}else{
			custom.remove(key);
		}
		return this;
	}
	
	public DisplayPage setHidden(boolean hidden) {
		this.hidden = hidden;
		return this;
	}

	public DisplayPage setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
		return this;
	}
	
	/**
	 * Returns null if any put fails, so copy and other callers can receive null here.
	 */
	@Override
	public JSONObject toJson()
	{
		JSONObject result = null;
		try {
			
			result = super.toJson();
			
			result.put("buttons", buttonCfg.toJson());
			
			JSONObject customJsonObject = new JSONObject();
			
			for (Map.Entry<String, String> entry: custom.entrySet()){
				customJsonObject.put(entry.getKey(), entry.getValue());
			}
			
			result.put("custom", customJsonObject);
			
			JSONArray elementsArray = new JSONArray();
			for (DisplayElement ele: elements){
				elementsArray.put(ele.toJson());
			}
			
			result.put("elements", elementsArray);
			result.put("hidden", hidden);
			result.put("comment", comment);
			result.put("pageIndex", pageIndex);
			result.put("soundKey", soundKey);
			
		}
		catch (JSONException e)
		{
			log.e("toJson " + e.getMessage());
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	public static DisplayPage fromJson(JSONObject json) {
		DisplayPage result = new DisplayPage();
		result.populateFromJson(json);
		return result;
	}
	
	/**
	 * Returns null when jString is not valid JSON; errors inside an otherwise valid object are
	 * only logged by populateFromJson and still yield a page.
	 */
	public static DisplayPage fromJson(String jString) {
		DisplayPage result = null;
		try {
			result = DisplayPage.fromJson(new JSONObject(jString));
		} catch (JSONException e) {
			log.e("fromJson (string) " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	public DisplayPage setSoundSource(DisplayDataSource dataSource) {
		
		
		this.soundSource = dataSource;
		
		return this;
	}

	public DisplayPage setSoundBinaryKey(int binaryKey) {
		
		this.soundBinaryKey = binaryKey;
		
		return this;
	}

	public String getSoundKey() {
		return soundKey;
	}


}
