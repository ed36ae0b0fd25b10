package com.calralia.office.tools.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the class a bundle context creates as bean when the annotated service interface is
 * autowired and neither the context nor the OSGi registry holds one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConcreteService {

    Class<?> clazz();
}
