// Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database), a
// server that no registry serves here. It keeps one in-memory tree per process and does the real
// work the app asks of it: ordered children, queries, writes and live listeners, with every
// callback posted to the main thread. Only the members the app calls exist.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    /** Keys that are 32-bit whole numbers come first, in numeric order, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = intKey(a), y = intKey(b);
        if (x != null && y != null) return Long.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private final TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<Query.Registration> registrations = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private long lastPushTime;

    private FirebaseDatabase() {
        TreeMap<String, Object> info = new TreeMap<>(KEY_ORDER);
        info.put("connected", Boolean.TRUE);
        root.put(".info", info);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static Long intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? v : null;
    }

    static List<String> append(List<String> path, String childPath) {
        List<String> out = new ArrayList<>(path);
        for (String part : childPath.split("/")) {
            if (!part.isEmpty()) out.add(part);
        }
        return out;
    }

    void post(Runnable r) {
        main.post(r);
    }

    synchronized String pushKey() {
        long t = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        lastPushTime = t;
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 8; i++, t /= 64) key.insert(0, PUSH_CHARS.charAt((int) (t % 64)));
        for (int i = 0; i < 12; i++) key.append(PUSH_CHARS.charAt((int) (Math.random() * 64)));
        return key.toString();
    }

    /** A deep copy of what is stored at path, or null. */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    synchronized void register(Query.Registration registration) {
        registrations.add(registration);
    }

    /** Drops the listener: no later write tells it anything, and a first replay still to come is skipped. */
    synchronized void unregister(Object listener) {
        registrations.removeIf(r -> r.value == listener || r.child == listener);
    }

    synchronized boolean isRegistered(Query.Registration registration) {
        return registrations.contains(registration);
    }

    /**
     * Applies every (path, value) pair as one write, then posts the events it causes: child events
     * before value events, and all of them before the returned task completes.
     */
    synchronized Task<Void> write(Map<List<String>, Object> changes) {
        for (Map.Entry<List<String>, Object> change : changes.entrySet()) {
            store(change.getKey(), toTree(change.getValue()));
        }
        List<Runnable> childEvents = new ArrayList<>();
        List<Runnable> valueEvents = new ArrayList<>();
        for (Query.Registration registration : registrations) {
            if (registration.active && touches(registration.query.path, changes.keySet())) {
                registration.update(registration.child != null ? childEvents : valueEvents);
            }
        }
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        post(() -> {
            for (Runnable event : childEvents) event.run();
            for (Runnable event : valueEvents) event.run();
            done.setResult(null);
        });
        return done.getTask();
    }

    private static boolean touches(List<String> listened, Collection<List<String>> written) {
        for (List<String> path : written) {
            int n = Math.min(listened.size(), path.size());
            if (listened.subList(0, n).equals(path.subList(0, n))) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void store(List<String> path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = root;
        for (String key : path.subList(0, path.size() - 1)) {
            parents.add(node);
            Object next = node.get(key);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new TreeMap<String, Object>(KEY_ORDER);
                node.put(key, next);
            }
            node = (Map<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value != null) {
            node.put(last, value);
            return;
        }
        node.remove(last);
        // Empty nodes are not kept: a removal also removes the parents it leaves empty.
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(path.get(i));
            node = parents.get(i);
        }
    }

    /**
     * Turns what the app writes into stored form: Strings and Booleans as they are, whole numbers
     * as Long, other numbers as Double, maps and plain objects as nodes, null and empty as absent.
     */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            boolean whole = !(value instanceof Double || value instanceof Float) || d == Math.rint(d) && !Double.isInfinite(d);
            return whole ? (Object) ((Number) value).longValue() : (Object) d;
        }
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(e.getValue());
                if (child != null) node.put(String.valueOf(e.getKey()), child);
            }
        } else {
            for (Method m : value.getClass().getMethods()) {
                String name = m.getName();
                if (name.startsWith("get") && name.length() > 3 && m.getParameterTypes().length == 0
                        && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class) {
                    try {
                        Object child = toTree(m.invoke(value));
                        if (child != null) node.put(propertyName(name.substring(3)), child);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    /** getID gives "id", getZCap "zcap", getFechaCaptura "fechaCaptura": leading capitals lowered. */
    private static String propertyName(String getter) {
        int i = 0;
        while (i < getter.length() && Character.isUpperCase(getter.charAt(i))) i++;
        return getter.substring(0, i).toLowerCase() + getter.substring(i);
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            out.put((String) e.getKey(), copy(e.getValue()));
        }
        return out;
    }
}
