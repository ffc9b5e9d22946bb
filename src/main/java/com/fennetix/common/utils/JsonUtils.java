/*
 * Wraps one shared Gson built with default settings. The Type overloads serve generic targets such
 * as a list of strings, which a plain Class cannot describe.
 */
package com.fennetix.common.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class JsonUtils {
    public static Gson gson = (new GsonBuilder()).create();

    public JsonUtils() {
    }

    public static String toJson(Object src, Class clazz) {
        return gson.toJson(src, clazz);
    }

    public static String toJson(Object src, Type typeOfT) {
        return gson.toJson(src, typeOfT);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }
}
