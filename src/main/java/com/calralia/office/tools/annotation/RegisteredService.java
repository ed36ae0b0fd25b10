package com.calralia.office.tools.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean of a bundle context that is exported to the OSGi registry once the context is
 * refreshed: under registeredClass, or under the bean's own class when it is left out.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RegisteredService {

    Class<?> registeredClass() default void.class;
}
