package com.ralrevio.common.display;

import android.content.res.Resources;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A display configuration made of pages, global strings, sounds and button settings.
 * 
 */
public class DisplayConfiguration {

	private final static Logger log = new Logger("DisplayConfiguration");

	private String					name;
	private String					id;

	private DisplayButtonCfg		buttonCfg	= new DisplayButtonCfg();
	
	private Map<String, String>		customValues	= new HashMap<String, String>();
	
	private List<DisplayPage>		pages		= new ArrayList<DisplayPage>();
	
	/**
	 * Cached list of the non-hidden pages, rebuilt by updatePageOrder. getVisiblePages returns
	 * this same list object.
	 */
	private List<DisplayPage>		visiblePages	= new ArrayList<DisplayPage>();
	
	private List<DisplayObject>		sounds		= new ArrayList<DisplayObject>();
	private List<DisplayObject>		strings		= new ArrayList<DisplayObject>();


	public DisplayConfiguration() {

	}

	public DisplayConfiguration(String id) {
		this.id = id;
	}

	/**
	 * Adds a page to the display.
	 * @param page
	 */
	public void addPage(DisplayPage page) {
	  log.d("addPage");
	  // Duplicates are found with contains, so DisplayPage equality decides what counts as the
	  // same page.
	  if (pages.contains(page)) { throw new AssertionError("Page already exists. Duplicates not permitted"); }
	  pages.add(page);
	  updatePageOrder();
	 }

	/**
	 * Generates the binary representation that will be transmitted to the ANT
	 * display for the selected
	 * binary format version.
	 * 
	 * @param displayApiVersion version of API used by display
	 * @return
	 */
  public byte[] binaryRepresentationForVersion(int displayApiVersion) throws Exception {
  log.i("binaryRepresentationForVersion", displayApiVersion); 
  // Binary keys are reassigned on every call, so the keys on pages and elements match the version
  // encoded last.
  switch (displayApiVersion) {
    case 1: 
    case 2: {
      // Versions 1 and 2 use the page and element indices as binary keys
      assignPageKeys();
      return(binaryRepresentationForLegacyVersion(displayApiVersion));
    }
    case 3: {
      assignSourceKeys();
      return(binaryRepresentationForVersion3(displayApiVersion));
    }
    default: 
      // An unrecognized version number is still written into the version 3 header byte as given.
      log.e("binaryRepresentationForVersion unrecognized version", displayApiVersion, "Using version3");
      assignSourceKeys();
      // default to version3 if we don't recognize the version
      return(binaryRepresentationForVersion3(displayApiVersion));
  }
}

	public void clearPages() {
	    log.d("clearPages");
	    
	    pages.clear();
	    updatePageOrder();
	}

	/**
	 * Removes all visible pages.
	 */
	public void clearVisiblePages() {
		log.d("clearVisiblePages");
		
		// Removing from pages leaves the visible list being iterated untouched. updatePageOrder
		// rebuilds that list afterwards.
		List<DisplayPage> visible = getVisiblePages();
		for (DisplayPage page : visible) {
			pages.remove(page);
		}

		updatePageOrder();
	}

	public DisplayButtonCfg getButtonCfg() {
		return buttonCfg;
	}
	
	/**
	 * Allows arbitrary strings to be attached to a configuration and
	 * retrieved by key.
	 * @param inKey
	 * @return
	 */
	public String getCustom(String inKey) {
		return customValues.get(inKey);
	}

	public DisplaySound getDisplaySound(String inSoundName) {
		
		// Look in our list of sounds
		DisplaySound sound = null;
		// Configuration sounds are checked before system sounds, so a local sound hides a system
		// sound with the same name.
		for (DisplayObject obj : sounds) {
			if (obj.getKey().equals(inSoundName)) {
				sound = (DisplaySound) obj;
				break;
			}
		}
		
		if (sound == null) {
			// If not found, then assume it's a system sound
			SystemSound systemSound = SystemSound.fromName(inSoundName);
			if (systemSound != SystemSound.UNKNOWN) {
				// The system sound built here is not added to sounds; each lookup makes a new one.
				sound = new DisplaySound();
				sound.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
				sound.setBinaryKey(systemSound.getCode());
			}
		}

		return sound;
	}
	
	/**
	 * Returns the list of all elements in the display configuration that specify the given named key.
	 * @param inElementKey
	 * @return
	 */
	public List<DisplayElement> getElementsForKey(String inElementKey) {
		
		List<DisplayElement> retEltList = new ArrayList<DisplayElement>();
		for (DisplayPage page : pages) {
			retEltList.addAll(page.getElementsForKey(inElementKey));
		}		
		
		return retEltList;
	}	

	/**
	 * Returns the list of all 'hidden' pages
	 * @return
	 */
	public List<DisplayPage> getHiddenPages() {
		
		List<DisplayPage> retPageList = new ArrayList<DisplayPage>();
		for (DisplayPage page : pages) {
			if (page.isHidden()) {
				retPageList.add(page);
			}
		}		
		
		return retPageList;		
	}	

	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	public DisplayPage getPage(int inPage) {
		DisplayPage page = null;
		try {
			page = pages.get(inPage);
		} 
		catch (IndexOutOfBoundsException e) {
		  log.e("getPage", e.getMessage());
			e.printStackTrace();
		}
		return page;
	}
	
	/**
	 * Returns the first page whose key matches, or null.
	 */
	public DisplayPage getPage(String inPageName) {
		for (DisplayPage page : pages) {
			if (page.getKey().equals(inPageName)) {
				return page;
			}
		}		
		
		return null;		
	}

	public int getPageCount() {
		return pages.size();
	}

	/**
	 * This is the live list. Changes made through it skip updatePageOrder, so indices and the
	 * visible list stay stale until the next change made through this class.
	 */
	public List<DisplayPage> getPages() {
		return pages;
	}

	/**
	 * Returns the list of all 'visible' pages
	 * @return
	 */
  public List<DisplayPage> getVisiblePages() {
    return visiblePages;
	}

  public void insertPage(DisplayPage page, int pageIndex) {
      log.d("insertPage", pageIndex);
      
      if (pages.contains(page)) { throw new AssertionError("Page already exists. Duplicates not permitted"); }
            
      // The page stays at pageIndex only if it is visible, because updatePageOrder moves hidden
      // pages to the end.
      pages.add(pageIndex, page);
      updatePageOrder();
  }

	/**
	 * Moves the page to the given index in the configuration
	 * @param page
	 * @param nextPreviousPage
	 * @return
	 */
	public boolean movePage(DisplayPage page, int nextPreviousPage) {
      
       log.d("movePage", page, nextPreviousPage);
       
       if (pages.contains(page)) {
           pages.remove(page);
           // The index counts positions after the removal. Example: moving A to 2 in [A, B, C]
           // gives [B, C] and then [B, C, A].
           pages.add(nextPreviousPage, page);
           updatePageOrder();
           return true;
       }
      log.e("movePage page not found", page);
       return false; 
   }

	public void populateFromJson(JSONObject json) {
	    try {
		  // Button settings, id, name and custom values are replaced. Pages, strings and sounds
		  // are appended to any already present.
		  buttonCfg = DisplayJsonUtils.parseButtonCfg(json);
		  
          id = DisplayJsonUtils.getStringOrDefault(json, "id", "");
          name = DisplayJsonUtils.getStringOrDefault(json, "name", "");
          customValues = DisplayJsonUtils.getStringMap(json, "custom");
		  
	      if (json.has("pages")) {
	    	  JSONArray pagesJson = json.getJSONArray("pages");
	    	  for (int i = 0; i < pagesJson.length(); i++) {
	    		  JSONObject pageObject = pagesJson.getJSONObject(i);
	    		  
	    		  DisplayPage page = DisplayPage.fromJson(pageObject);
	    		  if (page != null) {
		    		  pages.add(page);
	    		  }
	    		  else {
	    			  // A page that fails to parse ends loading. Pages read before it are kept,
	    			  // strings and sounds are not read, and updatePageOrder is not run.
	    			  throw new JSONException("fromJson DisplayPage.fromJson FAILED");
	    		  }
	    	  }
	      }
	      
	      if (json.has("strings")) {
	    	  JSONArray stringsJson = json.getJSONArray("strings");
	    	  for (int i = 0; i < stringsJson.length(); i++) {
	    		  JSONObject objectJson = stringsJson.getJSONObject(i);
	    		  
	    		  DisplayObject obj = DisplayGlobalString.fromJson(objectJson);
	    		  strings.add(obj);
	    	  }
	      }
	      
	      if (json.has("sounds")) {
	    	  JSONArray soundsJson = json.getJSONArray("sounds");
	    	  for (int i = 0; i < soundsJson.length(); i++) {
	    		  JSONObject objectJson = soundsJson.getJSONObject(i);
	    		  
	    		  DisplayObject obj = DisplaySound.fromJson(objectJson);
	    		  sounds.add(obj);
	    	  }
	      }
	      
	      // Pages arrive in file order; this moves hidden ones last and sets their indices.
	      updatePageOrder();
	    } 
	    catch (JSONException e) {
		  log.e("populateFromJson "+ e.getMessage());
	      e.printStackTrace();
	    }
	}

	/**
	 * Removes page from the configuration
	 * @param page
	 */
	public void removePage(DisplayPage page) {
		log.d("removePage", page.getPageIndex());
		
		pages.remove(page);
		updatePageOrder();
	}

	/**
	 * Removes page at index nextPreviousPage from the configuration.
	 * @param nextPreviousPage
	 */
	public void removePage(int nextPreviousPage) {
		log.d("removePage", nextPreviousPage);
		
		pages.remove(nextPreviousPage);
		updatePageOrder();
	}
	
	public DisplayConfiguration setCustom(String inKey, String inValue) {
		// A null value removes the key instead of storing null.
		if (inValue != null) {
			customValues.put(inKey, inValue);
		}
		else {
			customValues.remove(inKey);
		}
		
		return this;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public DisplayConfiguration setName(String inName) {
		
		this.name = inName;
		
		return this;
	}

	/**
	 * Returns null if any part fails to serialize.
	 */
	public JSONObject toJson() {
	    try {
	        JSONObject json = new JSONObject();
	        
	        json.put("buttons", buttonCfg.toJson());
	        json.put("id", id);
	        json.put("name", name);
	        
	        JSONArray pagesJson = new JSONArray();
	        for (DisplayPage page : pages) {
	          pagesJson.put(page.toJson());
	        }
	        json.put("pages", pagesJson); 

	        JSONArray stringsJson = new JSONArray();
	        for (DisplayObject page : strings) {
	        	stringsJson.put(page.toJson());
	        }
	        json.put("strings", stringsJson); 

	        JSONArray soundsJson = new JSONArray();
	        for (DisplayObject page : sounds) {
	        	soundsJson.put(page.toJson());
	        }
	        json.put("sounds", soundsJson); 
	        
	        JSONObject customJson = new JSONObject();
	        for (Map.Entry<String, String>  custom : customValues.entrySet()) {
	        	String key = custom.getKey();
	        	String value = custom.getValue();
	        	
	        	customJson.put(key, value);
	        }
	        json.put("custom", customJson); 
	        
	        return json;
	    } 
	    catch (JSONException e) {
		  log.e("toJson "+ e.getMessage());
	      e.printStackTrace();
	      return null;
	    }
	  }

	  /**
	  * Returns the JSON representation of the object as a string.
	  * @return
	  */
	public String toJsonStr() {
		return toJson().toString();
	}

  private Map<String, Integer> buildBinaryKeys(DisplaySection section) {
      final List<DisplayObject> objects;
      switch (section) {
        case WF_DISPLAY_SECTION_STRINGS:
          objects = strings;
          break;
        case WF_DISPLAY_SECTION_SOUNDS:
          objects = sounds;
          break;
        case WF_DISPLAY_SECTION_BITMAPS:
        default:
          objects = null; // TODO - how to handle bitmaps?
      }
      // Global keys start at 1 in each section, and a name used twice shares one key. Example:
      // non-system strings a, b, a get 1, 2, 1.
      int currentBinarySourceKey = 1;
      // Assign keys to global strings if they are not system strings
      final Map<String,Integer> keyMap = new HashMap<String,Integer>();
      for (DisplayObject v : objects) {
        final Integer systemKey;
        switch (section) {
          case WF_DISPLAY_SECTION_STRINGS:
            systemKey = (int)SystemString.fromName(v.getKey()).getCode();
            break;
          case WF_DISPLAY_SECTION_SOUNDS:
            systemKey = (int)SystemSound.fromName(v.getKey()).getCode();
            break;
          case WF_DISPLAY_SECTION_BITMAPS:
          default:
            systemKey = null; // TODO - how to handle bitmaps?
        }
        // A nonzero code marks a system name (241 and 242 read back negative from the byte). Such
        // objects keep their system code and are not entered in keyMap.
        if (systemKey != 0) {
           v.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
           v.setBinaryKey(systemKey);
        } else {
           // See if we have already assigned a binary key to this global value
           final Integer existingKey = keyMap.get(v.getKey());
           if (existingKey != null) {
              // We already have assigned a key to this key.
              // Assign the same key to this object.
              v.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
              v.setBinaryKey(existingKey);
           } else {
              // Assign the next global key
              v.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
              v.setBinaryKey(currentBinarySourceKey);
              keyMap.put(v.getKey(), v.getBinaryKey());
              currentBinarySourceKey++;
           }
        }
      }
      // The map holds only global names; assignSourceKeys looks up page sounds and string elements
      // in it.
      return keyMap;
  }

  private void assignPageKeys() {
    // Legacy keys are positions only: pages count from 0, and element keys restart at 0 on each
    // page.
    byte currentPageKey = 0;
    for (DisplayPage page : pages) {
        // Set page key and then increment
        page.setBinaryKey(currentPageKey++);
        byte currentElementKey = 0;
        for (DisplayElement element : page.getAllElements()) {
            // Set element key and then increment
            element.setBinaryKey(currentElementKey++);
        }
    }
  }
  
  private void assignSourceKeys() {
      // assign global and system keys
      final Map<String,Integer> stringKeys = buildBinaryKeys(DisplaySection.WF_DISPLAY_SECTION_STRINGS);
      final Map<String,Integer> soundKeys = buildBinaryKeys(DisplaySection.WF_DISPLAY_SECTION_SOUNDS);
      // TODO - handle bitmaps and timers?
      
      int currentPageKey = 0;
      for (DisplayPage page : pages) {
          // Set page key and then increment for next page
          page.setBinaryKey(currentPageKey++);
          // Assign the page sound binary source and binary key
          SystemSound systemSound = SystemSound.fromName(page.getSoundKey());
          if (systemSound != SystemSound.UNKNOWN) {
              // This key refers to a system sound
              Integer soundBinaryKey = (int) systemSound.getCode();
              page.setSoundSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
              page.setSoundBinaryKey(soundBinaryKey);
          } else {
              Integer soundBinaryKey = soundKeys.get(page.getSoundKey());
              if (soundBinaryKey != null) {
                  page.setSoundSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
                  page.setSoundBinaryKey(soundBinaryKey);
              } else {
                  // No matching sound for the page's sound key
                  page.setSoundSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_INVALID);
                  // 0xFF is sent as the sound key when the page sound has no match.
                  page.setSoundBinaryKey(0xFF);
              }
          }
          // Need to assign keys for all of the display elements on this page
          int currentElementKey = 0;
          for (DisplayElement element : page.getAllElements()) {
              // Check if element key is a system key
              SystemString systemString = SystemString.fromName(element.getKey());
              if (systemString != SystemString.UNKNOWN) {
                  Integer stringBinaryKey = (int) systemString.getCode();
                  element.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
                  element.setBinaryKey(stringBinaryKey);
              } else {
                 // Check if the element key is a global key
                  Integer stringBinaryKey = element instanceof DisplayElementString ? stringKeys.get(element.getKey()) : null;
                  if (stringBinaryKey != null) {
                     // Assign the element source to global using its binary key
                     element.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
                     element.setBinaryKey(stringBinaryKey);
                  } else {
                      element.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_DEFAULT);
                      element.setBinaryKey(currentElementKey++);                               
                  }
              }
          }
      }  
  }

	private byte[] binaryRepresentationForSection(DisplaySection section, int displayApiVersion) throws Exception {
	  final List<DisplayObject> objects;
      switch (section) {
        case WF_DISPLAY_SECTION_STRINGS:
          objects = strings;
          break;
        case WF_DISPLAY_SECTION_SOUNDS:
          objects = sounds;
          break;
        case WF_DISPLAY_SECTION_BITMAPS:
        default:
          objects = null; // TODO - how to handle bitmaps?
      }
      // First write total length of section and then number of objects in section
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      // An empty or null section writes no bytes at all, not even a header.
      if ((objects != null) && (!objects.isEmpty())) {
          int objectCount = 0;
          ByteArrayOutputStream sectionBuffer = new ByteArrayOutputStream();
          for (DisplayObject object : objects) {
              byte[] objectBytes = object.binaryRepresentationForVersion(displayApiVersion);
              // Objects with no binary form are left out of both the count and the length.
              if (objectBytes != null) {
                 objectCount++;
                 sectionBuffer.write(objectBytes);
              } else {
                 // Objects without a binary representation are skipped
              }
          }
          buffer.write(section.getCode());
          buffer.write(Encode.uint16_LE(sectionBuffer.size()));
          buffer.write(Encode.uint16_LE(objectCount)); 
          buffer.write(sectionBuffer.toByteArray());
      
      } else {
        // No objects in section
      }
      return buffer.toByteArray();
	}
	
	private byte[] binaryRepresentationForLegacyVersion(int displayApiVersion) throws Exception {
		// The id length and the page count are each written as one byte, and write(int) keeps only
		// the low 8 bits.
		byte[] nameBytes = id.getBytes();
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    stream.write(1); // Version byte is always 1 here
	    stream.write(nameBytes.length);
	    stream.write(nameBytes);
	    stream.write(4); // Number of buttons
	    stream.write(buttonCfg.getCode(DisplayButtonPosition.NORTH_EAST));
      stream.write(buttonCfg.getCode(DisplayButtonPosition.NORTH_WEST));
      stream.write(buttonCfg.getCode(DisplayButtonPosition.SOUTH_EAST));
      stream.write(buttonCfg.getCode(DisplayButtonPosition.SOUTH_WEST));
	    stream.write(pages.size());
	    
	    for (DisplayPage page : pages) {
	        stream.write(page.binaryRepresentationForVersion(displayApiVersion));
	    }
	    
	    return stream.toByteArray();
	}
	
  private byte[] binaryRepresentationForVersion3(int displayApiVersion) throws Exception {
		log.d("binaryRepresentationForVersion3");
		
		byte[] nameBytes = id.getBytes();
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    // Version 3 writes the requested version here; the legacy header always writes 1.
	    stream.write(displayApiVersion); 
	    stream.write(nameBytes.length);
	    stream.write(nameBytes);
	    
	    // List of buttons for which we have assigned codes
	    byte[] buttons = {
	    		5, // Number of buttons
	    		buttonCfg.getCode(DisplayButtonPosition.NORTH_EAST),
	    		buttonCfg.getCode(DisplayButtonPosition.NORTH_WEST),
	    		buttonCfg.getCode(DisplayButtonPosition.SOUTH_EAST),
	    		buttonCfg.getCode(DisplayButtonPosition.SOUTH_WEST),
	    		buttonCfg.getCode(DisplayButtonPosition.SCREEN)
	    };
	    
	    stream.write(buttons); 
		stream.write(pages.size());
		log.i("binaryRepresentationForVersion3 PAGE#",  toHexByte((byte) pages.size()));
  	    for (DisplayPage page : pages) {
  	    	stream.write(page.binaryRepresentationForVersion(displayApiVersion));
  	    }		
  	    // String, sound and bitmap tables
  	    stream.write(binaryRepresentationForSection(DisplaySection.WF_DISPLAY_SECTION_STRINGS, displayApiVersion));
   	    stream.write(binaryRepresentationForSection(DisplaySection.WF_DISPLAY_SECTION_SOUNDS, displayApiVersion));
   	    // With no bitmap objects, this section adds no bytes.
   	    stream.write(binaryRepresentationForSection(DisplaySection.WF_DISPLAY_SECTION_BITMAPS, displayApiVersion));
	    return stream.toByteArray();
	}

  private void updatePageOrder() {
      
      if (pages == null) { return; }

      // Re-build the visible and hidden lists
      visiblePages.clear();
      List<DisplayPage> hiddenPages = new ArrayList<DisplayPage>();
      
      // Stable split: visible pages and hidden pages each keep their relative order.
      for (DisplayPage page : pages) {
          if (page.isHidden()) { hiddenPages.add(page); }
          else { visiblePages.add(page); }
      }
      
      // Reconstruct the original display page list with all hidden pages at end
      pages.clear();
      pages.addAll(visiblePages);
      pages.addAll(hiddenPages);
    
      //Assign the page indices and fix the back references to the parent page
      for(int i = 0; i < pages.size(); i++) {
          DisplayPage page = pages.get(i);
          // A page's index always equals its position in pages.
          page.setPageIndex(i);
          for (DisplayElement element : page.getElements()) {
              element.setParentPage(page);  
              // Need to fix parent pages of all elements defined in an element group
              if (element instanceof DisplayElementGroup) {
            	  DisplayElementGroup group = (DisplayElementGroup) element;
            	  for (DisplayElement groupElement : group.getElements()) {
                      groupElement.setParentPage(page);  
            	  }
              }
          }
      }
    }

	//
	// Static methods
	//
	
	public static DisplayConfiguration fromFile(File inFile) {
	    log.d("fromFile");
	    
	    try {
	        // fromStream leaves the stream open, so it is closed here.
	        InputStream fis = new FileInputStream(inFile);
	        try {
	            return fromStream(fis);
	        }
	        finally {
	            try {
	                fis.close();
	            }
	            catch (IOException e) {
	                // Ignored
	            }
	        }
	    }
	    catch (FileNotFoundException e) {
		  log.e("fromFile", e.getMessage());
	      e.printStackTrace();
	    }
	    
	    return null;
	}
	
	/**
	 * Always returns an object. Parse errors are only logged, which can leave a partly filled
	 * configuration.
	 */
	public static DisplayConfiguration fromJson(JSONObject inJson) {
		 DisplayConfiguration config = new DisplayConfiguration();
		 config.populateFromJson(inJson);
		 return config;
	}
	
	/**
	 * Returns null when the text is not a JSON object.
	 */
	public static DisplayConfiguration fromJson(String inJsonStr) {
		
		log.d("fromJsonString");

		try {
			JSONObject json = new JSONObject(inJsonStr);
			return fromJson(json);
		} 
		catch (JSONException e) {
		  log.e("fromJsonString " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	public static DisplayConfiguration fromRawResource(Resources resources, int resourceId) {

		InputStream stream = resources.openRawResource(resourceId);
		
		DisplayConfiguration splashScreenCfg = fromStream(stream);
		try {
			// fromStream leaves the stream open, so it is closed here; errors on close are
			// ignored.
			stream.close();
		} 
		catch (IOException e) {
			// Ignored
		}
		
		return splashScreenCfg;
	}

	public static DisplayConfiguration fromStream(InputStream stream) { 

		log.d("fromSteam");
		
		try {
			InputStreamReader is = new InputStreamReader(stream);
			StringBuilder sb = new StringBuilder();
			
			BufferedReader br = new BufferedReader(is);
			String line;
			// readLine drops line breaks and the lines are joined with nothing between them. JSON
			// strings cannot hold raw line breaks, so only whitespace between tokens is lost.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			
			return fromJson(sb.toString());
		} 
		catch (IOException e) {
		  log.e("fromStream " + e.getMessage());
			e.printStackTrace();
		}
		
		return null;
	}
	private static String toHexByte(byte b) {
	   return String.format("%02X", b);
	}
}
