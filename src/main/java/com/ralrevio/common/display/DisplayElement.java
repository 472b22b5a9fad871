/*
 * Abstract base for page elements: it holds a frame, a hidden flag and a link to the parent page,
 * and turns them into JSON or into the byte record sent to the display. The static fromJson picks
 * the concrete subclass from the "type" string and then calls populateFromJson, which runs the
 * DisplayObject parent first and then reads frame and hidden; toJson chains the same way.
 * Subclasses supply getDisplayElementType, whose code leads the binary record, and getType, the
 * JSON type tag. DisplayConfiguration assigns the binary key before it serialises, and it resets
 * the parent page whenever it rebuilds the page order.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DisplayElement extends DisplayObject {

	private final static Logger log = new Logger("DisplayElement");

	//
	// Private members
	//
	
	private DisplayFrame frame;

	private boolean hidden;
	
    private DisplayPage	parentPage		= null;
	
	//
	// DisplayObject methods
	//
	
	public boolean contains(int x, int y) {
		// Goes through getDisplayFrame, which returns null when no frame is set, so an element
		// without a frame contains no point.
		DisplayFrame frame = getDisplayFrame();
		return frame != null && frame.contains(x, y);
	}

	@Override
	public byte[] binaryRepresentationForVersion(int displayApiVersion) throws Exception {
	  ByteArrayOutputStream stream = new ByteArrayOutputStream();
	  	// Record layout is type code, binary key, hidden byte (1 or 0), then one byte per frame
	  	// value. write(int) keeps only the low eight bits, so a value of 300 is written as 44.
	  	stream.write(getDisplayElementType().getCode());
        stream.write(getBinaryKey());
    	stream.write(hidden ? 1 : 0);
    	List<Integer> intFrameList= frame.asList();
    	for (Integer anInt : intFrameList) {
    	  stream.write(anInt.byteValue());
    	}
	    return stream.toByteArray();
	}
	
    public DisplayFrame getDisplayFrame() {
    	// Builds a new DisplayFrame from the list form on each call rather than returning the
    	// stored field.
    	List<Integer> list = getFrame();
		if (list != null) {
			return new DisplayFrame(list);
		}
		return null;
    }

	public List<Integer> getFrame() {
		return frame != null ? frame.asList() : null;
	}


	public DisplayPage getParentPage() {
		return parentPage;
	}


	public boolean isHidden() {
		return hidden;
	}


	@Override
	public void populateFromJson(JSONObject json) {
		super.populateFromJson(json);

		try {
			if (json.has("frame")) {
				// An absent "frame" key leaves the current frame in place, but an absent "hidden"
				// key resets hidden to false.
				frame = DisplayFrame.fromJson(json.getJSONArray("frame"));
			}
			hidden = DisplayJsonUtils.getBooleanOrDefault(json, "hidden", false);
		}
		catch (JSONException e) {
		  log.e("populateFromJson "+ e.getMessage());
			e.printStackTrace();
		}
	}


	public void setFrame(List<Integer> frame) {
		this.frame = new DisplayFrame(frame);
	}

	public void setHidden(boolean inHidden) {
		this.hidden = inHidden;
	}

	@Override
	public JSONObject toJson() {
		try {
			JSONObject json = super.toJson();
			
			if (frame != null) {
				json.put("frame", frame.toJson());
			}
			json.put("hidden", hidden);
			// This tag is what the static fromJson reads to choose the subclass.
			json.put("type", getType());
			
			return json;
		} 
		catch (JSONException e) {
		  log.e("fromJson "+ e.getMessage());
			e.printStackTrace();
		}
		
		return null;
	}

	//
	// DisplayElement methods
	//

    protected abstract DisplayElementType getDisplayElementType();
    
    public abstract String getType();

	
	/**
	 * Protected so that DisplayConfiguration can set the link for every top-level element and
	 * every member of a group when it rebuilds the page order.
	 */
	protected void setParentPage(DisplayPage parentPage) {
		this.parentPage = parentPage;
	}

/**
 * Builds the update command for the given property of this element.
 * @param propertyToUpdate The property that has updated value.
 * @return A stream holding the update command.
 */
	public ByteArrayOutputStream updateDataForProperty(DisplayUpdateType propertyToUpdate) throws Exception {
    	// Will contain the update command with format
    	// [KEY (1 byte)] [PROPERTY CODE (1 byte)] [VALUE (x bytes)]
		ByteArrayOutputStream redefineCode = new ByteArrayOutputStream();
		// The command is the key, then the property code, then the value. A property other than
		// FRAME or HIDDEN matches no case and yields only the key byte.
		redefineCode.write(getBinaryKey());
	    switch (propertyToUpdate)
	    {
	    	case FRAME: {
	    		log.e("updateDataForPropertySuper writing", propertyToUpdate);
	    		redefineCode.write(propertyToUpdate.getCode());
	    		// Uses the same one-byte-per-value frame encoding as the full record.
	    		List<Integer> intFrameList= frame.asList();
	        	for (Integer anInt : intFrameList) {
	        		redefineCode.write(anInt.byteValue());
				}
	    	}
	    	break;
	    	    
	    	case HIDDEN: {
	    		log.e("updateDataForPropertySuper writing", propertyToUpdate);
	    		redefineCode.write(propertyToUpdate.getCode());
	    		redefineCode.write(hidden ? 1 : 0);
	    	}
	    	break;
	    }

	    return redefineCode;
	}

	//
	// Static methods
	//
	
	public static DisplayElement fromJson(JSONObject inJson) {
		
		DisplayElement element = null;
		
		try {
			// If "type" is missing or names no known subclass, a JSONException is logged and null
			// is returned instead of an element.
			String typeStr = inJson.getString("type");
			if (typeStr.equals("bitmap")) {
				element = new DisplayElementBitmap();
			}
			else if (typeStr.equals("group")) {
				element = new DisplayElementGroup();
			}
			else if (typeStr.equals("rect")) {
				element = new DisplayElementRect();
			}
			else if (typeStr.equals("string")) {
				element = new DisplayElementString();
			}
			else {
				throw new JSONException("fromJson unexpected class "+ typeStr);
			}
			
			element.populateFromJson(inJson);
		} 
		catch (JSONException e) {
		  log.e("fromJson "+ e.getMessage());
			e.printStackTrace();
		}
		
		return element;
	}

    /**
     * Codes are stored as bytes, so the 255 of INVALID reads back as -1 from getCode.
     */
    public static enum Type {
    	INVALID(255),
    	PAGE(1),
    	RECT(3),
    	STRING(4),
    	TIMER(5),
    	BITMAP(6);
    	
	    private final byte code;
	    
	    Type(int code) { this.code = (byte)code; }
	    
	    public byte getCode() { return code; }
    	
		/**
		 * Matches only rect, string and bitmap, ignoring case. Null or any other text, including
		 * group, gives INVALID.
		 */
		public static Type fromString(String value) {
			if(value != null) {
				if(value.equalsIgnoreCase("rect")) return RECT;
				else if(value.equalsIgnoreCase("string")) return STRING;
				else if (value.equalsIgnoreCase("bitmap")) return BITMAP;
			}
			return INVALID;
		}
    }
    
}
