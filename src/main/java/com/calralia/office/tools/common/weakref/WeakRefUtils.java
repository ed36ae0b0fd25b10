/*
 * Dereferences a weak reference, returning null when the reference itself is null or its referent
 * was cleared.
 */
package com.calralia.office.tools.common.weakref;

import java.lang.ref.WeakReference;

public class WeakRefUtils {

    private WeakRefUtils() {

    }

    public static<T> T getHardRef(WeakReference<T> aWeakRef) {
        T aHardRef = null;

        if (null != aWeakRef) {
            aHardRef = aWeakRef.get();
        }

        return aHardRef;
    }
}
