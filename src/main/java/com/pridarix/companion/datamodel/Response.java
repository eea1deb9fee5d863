/*
 * Generic server reply that holds an optional error and a typed payload.
 */
package com.pridarix.companion.datamodel;

import com.pridarix.annotations.Builder;

import org.codehaus.jackson.type.JavaType;

public class Response<T> {
	
    public MyJbError error;
    public T data;
	
	/**
	 * A reply is valid when it has no error object or the error has no error_type; the data field
	 * is not checked.
	 */
	public boolean isValid() {
		return error == null || error.error_type == null;
	}
	
	public boolean isSuccess() {
		return isValid();
	}
	
	public boolean isError() {
		return !isValid();
	}
	
	public boolean isNull() {
		return data == null;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> Builder<Response<T>> getBuilder(Class<T> type) {
		// A parametric Jackson type makes data parse as T instead of a generic map.
		JavaType javaType = Builder.mapper.getTypeFactory().constructParametricType(Response.class, type);
		
		return new Builder<Response<T>>(javaType);
	}
}
