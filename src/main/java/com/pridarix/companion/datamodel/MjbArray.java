/*
 * Generic JSON shape for a counted list: a size plus an items array.
 */
package com.pridarix.companion.datamodel;

public class MjbArray<T> {
	
	public int size;
	
	public T[] items;
}
