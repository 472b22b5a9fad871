/*
 * Static helpers that read optional fields from a JSONObject, returning a default when the key is
 * absent and letting JSONException escape when a present value can't be read; DisplayPage and
 * DisplaySound call them while populating from JSON.
 */
package com.ralrevio.common.display;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper methods for reading display settings from JSON.
 */
class DisplayJsonUtils
{
	/**
	 * A missing "buttons" key yields a default DisplayButtonCfg, while a present value that
	 * DisplayButtonCfg.fromJson turns into null is reported as a JSONException rather than
	 * returned.
	 */
	public static DisplayButtonCfg parseButtonCfg(final JSONObject json) throws JSONException
	{
		if (json.has("buttons"))
		{
			DisplayButtonCfg result = DisplayButtonCfg.fromJson(json.get("buttons"));
			if (result == null)
			{
				throw new JSONException("buttons FAILED");
			}
			else
			{
				return result;
			}
		}

		return new DisplayButtonCfg();
	}

	public static String getStringOrDefault(final JSONObject json, final String name, String defaultValue) throws JSONException
	{
		String result = defaultValue;
		if (json.has(name))
		{
			final String jValue = json.getString(name);
			if (jValue != null)
			{
				result = jValue;
			}
		}
		return result;
	}

	/**
	 * Always returns a new map, which is empty when the key is absent; a present value must be a
	 * JSON object, and each of its entries is read with getString.
	 */
	public static Map<String, String> getStringMap(final JSONObject json, final String customKey) throws JSONException
	{
		Map<String, String> customMap = new HashMap<String, String>();

		if (json.has(customKey))
		{
			final JSONObject customJson = json.getJSONObject(customKey);
			final Iterator<String> cIt = customJson.keys();
			while (cIt.hasNext())
			{
				final String key = cIt.next();
				customMap.put(key, customJson.getString(key));
			}
		}
		return customMap;
	}

	/**
	 * Accepts a JSON boolean or an Integer, and only positive integers count as true: 1 gives
	 * true, while 0 and -1 give false. Any other type, such as the string "true", throws.
	 */
	public static boolean getBooleanOrDefault(final JSONObject json, final String name, boolean defaultValue) throws JSONException
	{
		boolean result = defaultValue;
		if (json.has(name))
		{
			final Object value = json.get(name);

			if (value instanceof Boolean)
			{
				result = (Boolean) value;
			}
			else if (value instanceof Integer)
			{
				result = (Integer) value > 0;
			}
			else
			{
				throw new JSONException("Unexpected type for " + name + " " + value.getClass().getSimpleName());
			}
		}
		return result;
	}

	public static int getIntOrDefault(JSONObject json, String name, int defaultValue) throws JSONException
	{
		int result = defaultValue;
		if (json.has(name))
		{
			result = json.getInt(name);
		}
		return result;
	}
}
