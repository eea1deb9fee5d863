/*
 * Runtime-retained field annotation giving where a value sits in a payload: byte offset, bit range
 * lsb..msb, length, text encoding, and swap and read-only flags.
 */
package com.pridarix.jci;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})

@interface BitField {
    int offset() default 0;
    boolean word() default true;
    int lsb() default 0;
    int msb() default 0;
    int len() default 0;
    boolean utf8() default false;
    boolean readonly() default false;
    boolean swap() default false;
    String charset() default "UTF-8";
}
