// Stand-in for the middleware host's DispatcherNotes: how the AJAX dispatcher treats an action.
package com.calralia.ajax.requesthandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DispatcherNotes {

    /**
     * The answer's format when the request names none: "json", or "file" for the bytes of a file holder.
     */
    String defaultFormat() default "json";

    boolean allowPublicSession() default false;
}
