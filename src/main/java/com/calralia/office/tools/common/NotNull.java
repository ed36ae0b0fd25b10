/*
 * Returns the first non-null argument among two or three, or null when all are null.
 */
package com.calralia.office.tools.common;

public final class NotNull {
	
	public static final <T> T get(T t1, T t2) {
		return ((t1 != null) ? t1 : t2);
		} // get()

	public static final <T> T get(T t1, T t2, T t3) {
		T tmp = get(t1, t2);
		return ((tmp != null) ? tmp : t3);
		} // get()

	} // class NotNull
