// Stand-in for Firebase Realtime Database (not served by any registry here): see FirebaseDatabase.
package com.google.firebase.database;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderChild;
    private final String start, end;
    private final Integer limitLast;

    Query(FirebaseDatabase db, List<String> path) {
        this(db, path, null, null, null, null);
    }

    private Query(FirebaseDatabase db, List<String> path, String orderChild, String start, String end, Integer limitLast) {
        this.db = db;
        this.path = Collections.unmodifiableList(path);
        this.orderChild = orderChild;
        this.start = start;
        this.end = end;
        this.limitLast = limitLast;
    }

    public Query orderByChild(String child) {
        return new Query(db, path, child, start, end, limitLast);
    }

    public Query orderByKey() {
        return new Query(db, path, null, start, end, limitLast);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderChild, value, value, limitLast);
    }

    public Query startAt(String value) {
        return new Query(db, path, orderChild, value, end, limitLast);
    }

    public Query endAt(String value) {
        return new Query(db, path, orderChild, start, value, limitLast);
    }

    public Query limitToLast(int limit) {
        return new Query(db, path, orderChild, start, end, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        listen(new Registration(this, listener, null));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.post(() -> listener.onDataChange(snapshot(value())));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        listen(new Registration(this, null, listener));
        return listener;
    }

    /**
     * The stub unregisters this listener from every query it is attached to, while Firebase
     * removes it only from the query this is called on.
     */
    public void removeEventListener(ValueEventListener listener) {
        db.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(listener);
    }

    /** The listener gets what is there now, then whatever each later write changes. */
    private void listen(Registration registration) {
        db.register(registration);
        db.post(registration::activate);
    }

    private DataSnapshot snapshot(Object value) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
    }

    private boolean isQuery() {
        return orderChild != null || start != null || end != null || limitLast != null;
    }

    /** What a value listener sees: the node itself, or for a query the matching children. */
    Object value() {
        if (!isQuery()) return db.read(path);
        Map<String, Object> children = children();
        return children.isEmpty() ? null : children;
    }

    /** The children that match, in the query's order. */
    Map<String, Object> children() {
        Object node = db.read(path);
        Map<?, ?> all = node instanceof Map ? (Map<?, ?>) node : Collections.emptyMap();
        // Each matching key with the value it is ordered by: the key itself, or its child's value.
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<?, ?> e : all.entrySet()) {
            Object index = orderChild == null ? e.getKey() : new DataSnapshot(null, e.getValue()).child(orderChild).getValue();
            if ((start == null || compare(index, start) >= 0) && (end == null || compare(index, end) <= 0)) {
                entries.add(new AbstractMap.SimpleEntry<>((String) e.getKey(), index));
            }
        }
        if (orderChild != null) {
            entries.sort((a, b) -> {
                int byValue = compare(a.getValue(), b.getValue());
                return byValue != 0 ? byValue : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
            });
        }
        if (limitLast != null && entries.size() > limitLast) {
            entries = entries.subList(entries.size() - limitLast, entries.size());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) out.put(e.getKey(), all.get(e.getKey()));
        return out;
    }

    /** Key order for keys; for child values: missing, booleans, numbers, strings, then nodes. */
    private int compare(Object a, Object b) {
        if (orderChild == null) return FirebaseDatabase.KEY_ORDER.compare((String) a, (String) b);
        int rank = rank(a) - rank(b);
        if (rank != 0) return rank;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }

    /** A live listener: what it last saw, so that each write tells it only what changed. */
    static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        boolean active;
        private Object last;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }

        void activate() {
            synchronized (query.db) {
                if (!query.db.isRegistered(this)) return;
                last = child != null ? query.children() : query.value();
                active = true;
            }
            if (child == null) {
                value.onDataChange(query.snapshot(last));
                return;
            }
            String previous = null;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) last).entrySet()) {
                child.onChildAdded(new DataSnapshot((String) e.getKey(), e.getValue()), previous);
                previous = (String) e.getKey();
            }
        }

        /** Called inside a write: adds the events it causes for this listener. */
        void update(List<Runnable> events) {
            if (child == null) {
                Object now = query.value();
                if (!Objects.equals(now, last)) events.add(() -> value.onDataChange(query.snapshot(now)));
                last = now;
                return;
            }
            Map<?, ?> before = (Map<?, ?>) last;
            Map<String, Object> now = query.children();
            for (Map.Entry<?, ?> e : before.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    DataSnapshot removed = new DataSnapshot((String) e.getKey(), e.getValue());
                    events.add(() -> child.onChildRemoved(removed));
                }
            }
            String previous = null;
            // Here a child whose place in the order changes gets onChildChanged only if its value
            // also changed, and never onChildMoved, which Firebase sends when a child moves.
            for (Map.Entry<String, Object> e : now.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                String after = previous;
                if (!before.containsKey(e.getKey())) {
                    events.add(() -> child.onChildAdded(snapshot, after));
                } else if (!Objects.equals(before.get(e.getKey()), e.getValue())) {
                    events.add(() -> child.onChildChanged(snapshot, after));
                }
                previous = e.getKey();
            }
            last = now;
        }
    }
}
