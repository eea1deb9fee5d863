/*
 * Runtime marker for a class stored as a table, with an optional name that defaults to empty.
 */
package com.pridarix.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DatabaseTable {
    
    String name() default "";

}
