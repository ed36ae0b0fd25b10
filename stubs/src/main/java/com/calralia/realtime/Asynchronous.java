// Stand-in for the middleware host's realtime @Asynchronous: a hook so marked is run on a thread of the dispatcher, not the caller's.
package com.calralia.realtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Asynchronous {
}
