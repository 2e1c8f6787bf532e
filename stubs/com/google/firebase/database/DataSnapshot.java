/*
 * Stand-in for the Firebase Realtime Database (stubs/): the value of one node as read from the
 * in-memory tree.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public Object getValue() {
        return mValue;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        // Cast only; the Firebase SDK converts to the indicated type.
        return (T) mValue;
    }

    /**
     * Fills the public fields of a new instance from the node's children of the same names;
     * children without a field are ignored. Null when the node does not exist.
     */
    public <T> T getValue(Class<T> valueType) {
        if (mValue == null) {
            return null;
        }
        try {
            T object = valueType.getConstructor().newInstance();
            for (Field field : valueType.getFields()) {
                Object value = child(field.getName()).getValue();
                if (value != null && !Modifier.isStatic(field.getModifiers())) {
                    // Stored Long and Double values go in unconverted, so int or float fields
                    // fail; the Firebase SDK converts.
                    field.set(object, value instanceof List ? new ArrayList<>((List<?>) value) : value);
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot convert " + mKey + " to " + valueType, e);
        }
    }

    public DataSnapshot child(String path) {
        Object node = mValue;
        String key = mKey;
        for (String segment : FirebaseDatabase.segments(path)) {
            node = FirebaseDatabase.childOf(node, segment);
            key = segment;
        }
        return new DataSnapshot(key, node);
    }

    /**
     * The children in key order, as the database gives them.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) mValue).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        } else if (mValue instanceof List) {
            List<?> list = (List<?>) mValue;
            for (int i = 0; i < list.size(); i++) {
                children.add(new DataSnapshot(String.valueOf(i), list.get(i)));
            }
        }
        return children;
    }
}
