// Stand-in for the middleware host's ConcurrentList: a thread-safe list that hands out snapshots.
package com.calralia.java;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConcurrentList<T> {

    private final CopyOnWriteArrayList<T> list = new CopyOnWriteArrayList<>();

    public boolean add(T element) {
        return list.add(element);
    }

    public boolean remove(Object element) {
        return list.remove(element);
    }

    public List<T> getSnapshot() {
        return new ArrayList<>(list);
    }
}
