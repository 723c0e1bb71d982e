/*
 * Wraps one Gson instance that turns objects into JSON text and back, by Class or by a generic
 * Type.
 */
package com.privotec.mobile.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Singleton;

import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * One shared Gson that pretty-prints output. Dates use a 24-hour "HH" clock.
 */
@Singleton
public class JsonService {

    Gson	gson = new GsonBuilder().setPrettyPrinting().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Writes through a StringWriter and returns the whole text.
     */
    public String toJson(Object object) {
        StringWriter writer = new StringWriter();
        gson.toJson(object, writer);
        return writer.toString();
    }

    public <T> T fromJson(String contents, Class<T> type) {
        return gson.fromJson(contents, type);
    }

    /**
     * Needed for generic targets such as Map<String, String>, since a Class cannot carry type
     * arguments.
     */
    public <T> T fromJson(String contents, Type type) {
        return gson.fromJson(contents, type);
    }
    
    /**
     * Parses a one-entry map. The value "111:222:333" comes back with its colons intact and is
     * printed only when logging is enabled.
     */
    public static void main(String[] args) {
  	    TypeToken<Map<String, String>> type = new TypeToken<Map<String, String>>() {};
        Map<String,String> map = new JsonService().fromJson("{\"a\":\"111:222:333\"}", type.getType());
        if (Cocos2dxActivity.LOG_ENABLE) System.out.println(map.get("a"));
    }
}
