/*
 * Stand-in for the Firebase Realtime Database (stubs/): a read of one path, optionally ordered by
 * a child's string value and kept between startAt and endAt, as GeoFire's geohash queries ask.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Query {

    final FirebaseDatabase mDatabase;
    final String mPath;
    private final String mOrderByChild;
    private final String mStartAt;
    private final String mEndAt;
    private final Set<ChildEventListener> mChildEventListeners = new HashSet<>();

    Query(FirebaseDatabase database, String path, String orderByChild, String startAt, String endAt) {
        mDatabase = database;
        mPath = path;
        mOrderByChild = orderByChild;
        mStartAt = startAt;
        mEndAt = endAt;
    }

    public Query startAt(String value) {
        return new Query(mDatabase, mPath, mOrderByChild, value, mEndAt);
    }

    public Query endAt(String value) {
        return new Query(mDatabase, mPath, mOrderByChild, mStartAt, value);
    }

    /**
     * Reports each matching child with onChildAdded, unless the listener is removed first.
     */
    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        synchronized (mChildEventListeners) {
            mChildEventListeners.add(listener);
        }
        // The children are read once, when this post runs, and later writes reach no listener;
        // Firebase instead keeps calling onChildAdded, onChildChanged and onChildRemoved as the
        // data changes.
        mDatabase.post(new Runnable() {
            @Override
            public void run() {
                String previousKey = null;
                for (DataSnapshot child : snapshot().getChildren()) {
                    synchronized (mChildEventListeners) {
                        if (!mChildEventListeners.contains(listener)) {
                            return;
                        }
                    }
                    listener.onChildAdded(child, previousKey);
                    previousKey = child.getKey();
                }
            }
        });
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        synchronized (mChildEventListeners) {
            mChildEventListeners.remove(listener);
        }
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        mDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot());
            }
        });
    }

    private DataSnapshot snapshot() {
        List<String> segments = FirebaseDatabase.segments(mPath);
        String key = segments.isEmpty() ? null : segments.get(segments.size() - 1);
        Object value = mDatabase.read(mPath);
        if (mOrderByChild == null || !(value instanceof Map)) {
            return new DataSnapshot(key, value);
        }
        final Map<String, String> orderValues = new LinkedHashMap<>();
        for (DataSnapshot child : new DataSnapshot(key, value).getChildren()) {
            Object orderValue = child.child(mOrderByChild).getValue();
            // Even without startAt or endAt, a child whose ordered value is missing or not a
            // string is dropped here, whereas Firebase returns such children ordered ahead of the
            // strings.
            if (orderValue instanceof String
                    && (mStartAt == null || mStartAt.compareTo((String) orderValue) <= 0)
                    && (mEndAt == null || mEndAt.compareTo((String) orderValue) >= 0)) {
                orderValues.put(child.getKey(), (String) orderValue);
            }
        }
        List<String> keys = new ArrayList<>(orderValues.keySet());
        Collections.sort(keys, (a, b) -> orderValues.get(a).compareTo(orderValues.get(b)));
        Map<String, Object> matching = new LinkedHashMap<>();
        for (String childKey : keys) {
            matching.put(childKey, ((Map<?, ?>) value).get(childKey));
        }
        return new DataSnapshot(key, matching);
    }
}
