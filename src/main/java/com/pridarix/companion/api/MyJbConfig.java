package com.pridarix.companion.api;

public class MyJbConfig
{
	/**
	 * The scheme used to talk to the app platform host. Options are http / https.
	 */
	public static final String API_SCHEME    = "https";

	/**
	 * The port used for API calls. Leave null to use the scheme default.
	 */
	public static final Integer API_PORT     = null;

	/**
	 * The base path which will be used for API calls
	 */
	public static final String API_PATH		 = "mjb/api";


	public static final boolean LOGGING  = true;


	/**
	 * Index into apiHosts. MyJbUrl.getApiHost returns null when it is out of range.
	 */
	public static final int SELECTEDHOST = 1; // select index from below apiHosts  array

	/* Host options */
	public final static String[] apiHosts =
		{
		 "api-one.example",
		 "api-two.example"
		};

}
