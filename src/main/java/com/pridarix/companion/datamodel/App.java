/*
 * Plain record of an app entry read from and written as JSON, with a nested wrapper whose Builder
 * parses a payload holding an array of such entries.
 */
package com.pridarix.companion.datamodel;

import com.pridarix.annotations.Builder;

import org.codehaus.jackson.annotate.JsonIgnore;

public class App {
	
	public String id;
	public String appId;
	public String region;
	public String title;
	public String app_order;
	public String appOrder;
	public String icon_image_url;
	public String audio_file_url;
	public String device_resources;
	
	/**
	 * These two flags hold local playback state only, and JsonIgnore keeps them out of JSON.
	 */
	@JsonIgnore public boolean is_playing;
	@JsonIgnore public boolean is_loading;
	
	public static class Apps {
		public static final Builder<Apps> builder = new Builder<Apps>(Apps.class);
		
		public App[] apps;
	}
}
