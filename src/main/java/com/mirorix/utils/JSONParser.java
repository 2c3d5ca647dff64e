/*
 * Base class for parsers of JSON data, giving subclasses lookup helpers that never throw. Each
 * getter reads one key from a JSONObject or one index from a JSONArray. On any exception it
 * returns a default instead, which covers a missing key, a wrong type, an out-of-range index and a
 * null container. The shorter overloads pass false, 0 or an empty string as that default, and the
 * object and array getters return null. Subclasses implement parse to turn a data string into
 * their own fields.
 */
package com.mirorix.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Basic class for all class that providing parsing of some server json-formated data. 
 * Null-safe.
 */
public abstract class JSONParser
{
	protected boolean getBoolean(final JSONObject jsonObj, final String json_key)
	{
		// Delegates with false as the default, so a missing key and a stored false look the same
		// to the caller.
		return getBoolean(jsonObj, json_key, false);
	}
	
	protected boolean getBoolean(final JSONObject jsonObj, final String json_key, final boolean defaultValue)
	{
		boolean value = defaultValue;
		try
		{
			// Because the catch takes Exception, a null jsonObj raises NullPointerException here
			// and also ends with the default.
			value = jsonObj.getBoolean(json_key); 
		}
		catch (final Exception e) {}
		return value;		
	}
	
	protected int getInt(final JSONObject jsonObj, final String json_key)
	{
		return getInt(jsonObj, json_key, 0);
	}
	
	protected int getInt(final JSONObject jsonObj, final String json_key, final int defaultValue)
	{		
		int value = defaultValue;
		try
		{
			// A value that cannot be coerced to an int, such as "abc", leaves defaultValue
			// unchanged.
			value = jsonObj.getInt(json_key); 
		}
		catch (final Exception e) {}

		return value;		
	}
	
	protected double getDouble(final JSONObject jsonObj, final String json_key)
	{
		return getDouble(jsonObj, json_key, 0);
	}
	
	protected double getDouble(final JSONObject jsonObj, final String json_key, final double defaultValue)
	{
		double value = defaultValue;
		try
		{
			value = jsonObj.getDouble(json_key); 
		}
		catch (final Exception e) {}

		return value;		
	}
	
	protected double getLong(final JSONObject jsonObj, final String json_key)
	{
		return getLong(jsonObj, json_key, 0);
	}
	
	protected double getLong(final JSONObject jsonObj, final String json_key, final long defaultValue)
	{
		long value = defaultValue;
		try
		{
			value = jsonObj.getLong(json_key); 
		}
		catch (final Exception e) {}

		return value;		
	}
	
	protected String getString(final JSONObject jsonObj, final String json_key)
	{
		return getString(jsonObj, json_key, "");
	}
	
	protected String getString(final JSONObject jsonObj, final String json_key, final String defaultValue)
	{
		String value = defaultValue;
		try
		{
			value = jsonObj.getString(json_key); 
		}
		catch (final Exception e) {}

		return value;		
	}
	
	protected JSONObject getJSONObject(final JSONObject jsonObj, final String json_key)
	{
		// Starts as null, so callers must check the result for null when the key is missing or
		// holds something other than an object.
		JSONObject value = null;
		try
		{
			value = jsonObj.getJSONObject(json_key); 
		}
		catch (final Exception e) {}
		return value;
	}
	
	protected JSONArray getJSONArray(final JSONObject jsonObj, final String json_key)
	{
		JSONArray value = null;
		try
		{
			value = jsonObj.getJSONArray(json_key); 
		}
		catch (final Exception e) {}
		return value;
	}

	/**
	 * The array overloads mirror the object ones, with an index in place of a key. An index
	 * outside 0 to length()-1 gives the default.
	 */
	protected boolean getBoolean(final JSONArray jsonArray,final int position)
	{
		return getBoolean(jsonArray, position, false);
	}
	
	protected boolean getBoolean(final JSONArray jsonArray, final int position, final boolean defaultValue)
	{
		boolean value = defaultValue;
		try
		{
			value = jsonArray.getBoolean(position);
		}
		catch (final Exception e) {}
		return value;		
	}
	
	protected int getInt(final JSONArray jsonArray, final int position)
	{
		return getInt(jsonArray, position, 0);
	}
	
	protected int getInt(final JSONArray jsonArray, final int position, final int defaultValue)
	{		
		int value = defaultValue;
		try
		{
			value = jsonArray.getInt(position); 
		}
		catch (final Exception e) {}

		return value;		
	}
	
	protected double getDouble(final JSONArray jsonArray, final int position) 
	{
		return getDouble(jsonArray, position, 0);
	}
	
	protected double getDouble(final JSONArray jsonArray, final int position, final double defaultValue)
	{
		double value = defaultValue;
		try
		{
			value = jsonArray.getDouble(position); 
		}
		catch (final Exception e) {}

		return value;		
	}
	
	protected double getLong(final JSONArray jsonArray, final int position)
	{
		return getLong(jsonArray, position, 0);
	}
	
	protected double getLong(final JSONArray jsonArray, final int position, final long defaultValue)
	{
		long value = defaultValue;
		try
		{
			value = jsonArray.getLong(position); 
		}
		catch (final Exception e) {}

		return value;		
	}
	
	protected String getString(final JSONArray jsonArray, final int position)
	{
		return getString(jsonArray, position, "");
	}
	
	protected String getString(final JSONArray jsonArray, final int position, final String defaultValue)
	{
		String value = defaultValue;
		try
		{
			value = jsonArray.getString(position); 
		}
		catch (final Exception e) {}

		return value;		
	}
	
	protected JSONObject getJSONObject(final JSONArray jsonArray, final int position)
	{
		JSONObject value = null;
		try
		{
			value = jsonArray.getJSONObject(position); 
		}
		catch (final Exception e) {}
		return value;
	}
	
	protected JSONArray getJSONArray(final JSONArray jsonArray, final int position)
	{
		JSONArray value = null;
		try
		{
			value = jsonArray.getJSONArray(position); 
		}
		catch (final Exception e) {}
		return value;
	}

    /**
     * Parse data string.
     * @param data string json data.
     * @return false if parsing failed
     */
	public abstract boolean parse(final String data) throws Exception;
}
