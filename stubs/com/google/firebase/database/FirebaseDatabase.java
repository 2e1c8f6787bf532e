/*
 * Stand-in for the Firebase Realtime Database (stubs/): the Firebase server can't be had here.
 * One JSON-like tree per process (maps, lists, strings, numbers, booleans) kept in memory. It
 * starts from the database-export JSON file that the system property "firebase.database.json"
 * names, or empty. Listeners are called on the main looper, after the call that adds them returns.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    public static final String JSON_FILE_PROPERTY = "firebase.database.json";

    private static FirebaseDatabase sInstance;

    private Object mRoot;

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
            String jsonFile = System.getProperty(JSON_FILE_PROPERTY);
            if (jsonFile != null) {
                try {
                    String json = new String(Files.readAllBytes(Paths.get(jsonFile)), StandardCharsets.UTF_8);
                    sInstance.write("", new JSONObject(json));
                } catch (IOException | org.json.JSONException e) {
                    throw new IllegalStateException("Cannot load " + jsonFile, e);
                }
            }
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    static List<String> segments(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static Object childOf(Object node, String segment) {
        if (node instanceof Map) {
            return ((Map<?, ?>) node).get(segment);
        }
        if (node instanceof List && segment.matches("\\d+")) {
            List<?> list = (List<?>) node;
            int index = Integer.parseInt(segment);
            return index < list.size() ? list.get(index) : null;
        }
        return null;
    }

    synchronized Object read(String path) {
        Object node = mRoot;
        for (String segment : segments(path)) {
            node = childOf(node, segment);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        List<String> segments = segments(path);
        Object plain = toPlain(value);
        if (segments.isEmpty()) {
            mRoot = plain;
            return;
        }
        if (!(mRoot instanceof Map)) {
            mRoot = new LinkedHashMap<String, Object>();
        }
        Map<String, Object> parent = (Map<String, Object>) mRoot;
        for (String segment : segments.subList(0, segments.size() - 1)) {
            if (!(parent.get(segment) instanceof Map)) {
                parent.put(segment, new LinkedHashMap<String, Object>());
            }
            parent = (Map<String, Object>) parent.get(segment);
        }
        String last = segments.get(segments.size() - 1);
        if (plain == null) {
            parent.remove(last);
        } else {
            // An empty map or list is kept here as an empty node, whereas the Firebase server
            // keeps no node without values, so a read there gives null.
            parent.put(last, plain);
        }
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Turns a value into the tree's own form: strings, booleans, Long and Double numbers, lists
     * and maps of those; any other object becomes a map of its public fields. Nulls are left out.
     */
    static Object toPlain(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof JSONArray || value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            if (value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    list.add(toPlain(((JSONArray) value).opt(i)));
                }
            } else {
                for (Object item : (Collection<?>) value) {
                    list.add(toPlain(item));
                }
            }
            return list;
        }
        Map<String, Object> source = new LinkedHashMap<>();
        if (value instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                source.put(key, ((JSONObject) value).opt(key));
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                source.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            try {
                // Only public fields are read here, whereas Firebase's own class mapper also uses
                // public getters, so a value exposed only through a getter is dropped.
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        source.put(field.getName(), field.get(value));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object plain = toPlain(entry.getValue());
            if (plain != null) {
                map.put(entry.getKey(), plain);
            }
        }
        return map;
    }
}
