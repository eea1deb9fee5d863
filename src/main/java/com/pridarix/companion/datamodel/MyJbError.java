/*
 * Server error body made of a type code plus detail text.
 */
package com.pridarix.companion.datamodel;

public class MyJbError  {
	public String error_type;
	public String error_detail;
}
