// Stand-in for Firebase Realtime Database (not served by any registry here): see FirebaseDatabase.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An immutable copy of the data at one place, children in the order they were read. */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    public DataSnapshot child(String path) {
        String childKey = key;
        Object node = value;
        for (String part : FirebaseDatabase.append(new ArrayList<>(), path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
            childKey = part;
        }
        return new DataSnapshot(childKey, node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return value instanceof Map && !((Map<?, ?>) value).isEmpty();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    /** String, Boolean, Long, Double, or a Map of those; null when there is nothing. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    /**
     * Numbers convert among Integer, Long and Double; a String or Boolean must be stored as one.
     * Any other class gets a new instance whose fields named as the keys are set.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(value, type);
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) return null;
        if (type == Object.class) return FirebaseDatabase.copy(value);
        // A Long outside the int range wraps here (4294967297 becomes 1), where Firebase's class
        // mapper throws instead.
        if (type == Integer.class || type == int.class) return ((Number) number(value, type)).intValue();
        if (type == Long.class || type == long.class) return ((Number) number(value, type)).longValue();
        if (type == Double.class || type == double.class) return ((Number) number(value, type)).doubleValue();
        if (type == String.class || type == Boolean.class || type == boolean.class) {
            Class<?> wanted = type == String.class ? String.class : Boolean.class;
            if (!wanted.isInstance(value)) throw mismatch(value, type);
            return value;
        }
        if (!(value instanceof Map)) throw mismatch(value, type);
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // The field is set straight from its exact name, even when private, and no setter
                // is called; Firebase's class mapper fills objects only through setters and public
                // fields.
                Field field = field(type, (String) e.getKey());
                if (field != null) {
                    field.setAccessible(true);
                    field.set(object, convert(e.getValue(), field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make a " + type.getName() + " from " + value, e);
        }
    }

    private static Object number(Object value, Class<?> type) {
        if (!(value instanceof Number)) throw mismatch(value, type);
        return value;
    }

    private static RuntimeException mismatch(Object value, Class<?> type) {
        return new IllegalStateException("Failed to convert value of type " + value.getClass().getName() + " to " + type.getName());
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) return f;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
