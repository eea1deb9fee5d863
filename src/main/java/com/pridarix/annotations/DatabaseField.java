package com.pridarix.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DatabaseField {
	
	/**
	 * Column name; if empty, the field's own name is used.
	 */
	String name() default "";
	
	/** Store the annotated fields of this field's type as columns of the parent */
	boolean nested() default false;
	
	/** Whether the column is unique */
	boolean unique() default false;
	
	/**
	 * Only honoured on int, long, Integer and Long fields.
	 */
	boolean key() default false;
	
}
