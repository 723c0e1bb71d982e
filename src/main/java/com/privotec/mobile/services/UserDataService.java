/*
 * Keeps user data in an in-memory map that is saved to userData.json in the app's private
 * directory. internalInit loads the file after injection, get/put/remove read and change the map,
 * and save writes the whole map back as JSON. Nothing reaches disk until save is called. A value
 * is either a plain string under a key or a map of strings under a set key; the three-argument get
 * and put work on the second shape.
 */
package com.privotec.mobile.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.core.error.ErrorCode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

@Singleton
public class UserDataService {
	
	@Inject
 	private ApplicationService applicationService;
	
	/**
	 * internalInit replaces this with whatever Gson returns, and that is null for an empty file.
	 * Every accessor checks for null and then does nothing or returns null.
	 */
	private Map<String,Object> data = new HashMap<String, Object>();
	
	String filename = "userData.json";

	public String get(String key) {
		String result=null;
		if (data != null) {
			Object o = data.get(key);
			// A set key holds a map, not a string, so get(key) returns null for it.
			if (o instanceof String) {
				result = (String) o;
			}
		} 
		return result;
	}
	
	public String get(String key,String setKey) {
		String result=null;
		if (data != null) {
			Object o = data.get(setKey);
			// If setKey holds a plain string instead of a map, the result is null.
			if (o!=null && o instanceof Map)
			{
				Map<String, String> m = (Map<String, String>) o ;
				result = m.get(key) ;
			}
		} 
		return result;
	}
	
	public void put(String key,String value) {
		
		if (data != null) {
			data.put(key,value);
		} 
	}
	
	public void put(String key,String value,String setKey) {
		if (data != null) {
			Object o = data.get(setKey);
			// The set's map is created on first use, so put(key, value, setKey) works on a new set
			// key.
			if ( o==null) {
			o = new HashMap<String,String>();
			data.put(setKey, o);
			}
			// If setKey already holds a string, the value is dropped without any error.
			if (o!=null && o instanceof Map)
			{
				Map<String, String> m = (Map<String, String>) o ;
				m.put(key,value) ;
			}
		} 
	}
	
	
	/**
	 * Removes a plain key, or a whole set key together with all of its entries.
	 */
	public void remove(String key) {
		if (data != null) {
			data.remove(key) ;
		}
	}
	
	/**
	 * Guice calls this after applicationService is injected. If the file is missing, the empty map
	 * stays in place. A read or parse error is printed and leaves data unchanged.
	 */
	@Inject
    public void internalInit() {
		try {
	        File parentDir  = applicationService.getPrivateDir("privateDir");

	        
		ErrorCode.Trace.print("UserDataService:parentDir : "+parentDir.getAbsolutePath());
				
		File dataFile = new File(parentDir, filename);
		
		String fileContent;

		if( (dataFile.exists())) {

			fileContent=FileUtils.readFileToString(dataFile);

			// The adapter is registered for String values, so a nested JSON object is read back as
			// a map. For example, {"a":"1","s":{"k":"v"}} loads as a to "1" and s to a map {k to
			// v}, which get("k","s") can then find.
			Gson gson = new GsonBuilder().registerTypeAdapter(String.class,new MapTypeAdapter()).create();
			Type toStringMapType = new TypeToken<Map<String, String>>() { }.getType();
			data = gson.fromJson(fileContent, toStringMapType);
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the file with the full map. A null map skips the write, and errors are only
	 * printed.
	 */
	public void save() {
		
		try {
	        if (data!=null) {
		        File parentDir  = applicationService.getPrivateDir("privateDir");
		        
		        File userDataFile = new File(parentDir,filename);
		        
				Gson gson = new GsonBuilder().create();
				String jsonData = gson.toJson(data) ;
				BufferedWriter out = new BufferedWriter(new FileWriter(userDataFile));
				out.write(jsonData);
				if (out!=null)
					out.close();
	        }
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	static class MapTypeAdapter implements  JsonDeserializer<Object> { 
	    @Override 
	    public Object deserialize(JsonElement json, Type  typeOfT, JsonDeserializationContext context) throws JsonParseException { 

	        Object o = null;
	    	// Numbers and booleans also become strings, so a saved 5 reads back as "5".
	    	if (json instanceof JsonPrimitive) 
	    	{
	    		o = ((JsonPrimitive) json).getAsString();
	    	} else
	    	if (json instanceof JsonObject) { 
	            JsonObject jsonObject = (JsonObject) json;
	            Map<String, String> map= new HashMap<String, String>();
	            o = map;
	            Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
	            for (Map.Entry<String, JsonElement> entry : entrySet) { 
	                // Values inside a set are converted with getAsString, so a set only ever holds
	                // strings.
	                map.put(entry.getKey(), entry.getValue().getAsString()); 
	            } 
	        }
	        // JSON arrays and JSON null match neither branch and produce null.
	        return o; 
	    } 
	}; 	
}
