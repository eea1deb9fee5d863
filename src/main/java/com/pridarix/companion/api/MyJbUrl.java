package com.pridarix.companion.api;

import java.net.MalformedURLException;
import java.net.URL;

public class MyJbUrl
{

	
	/**
	 * Set by the first successful build. It stays null after a MalformedURLException, so getServer
	 * retries on every call.
	 */
	private static String base_url = null;
	
	/**
	 * Get the server url.
	 * 
	 * @return the current server url
	 */
	public static String getServer()
	{
		// Runs on this machine point the API elsewhere with -Dpridarix.api.base=http://127.0.0.1:PORT/mjb/api
		String local = System.getProperty("pridarix.api.base");
		if (local != null)
		{
			return local;
		}

		if (MyJbUrl.base_url != null)
		{
			return MyJbUrl.base_url;
		}

		try
		{
			URL url;
			if (MyJbConfig.API_PORT != null)
			{
				url = new URL(MyJbConfig.API_SCHEME, getApiHost(), MyJbConfig.API_PORT, "/");
			}
			else
			{
				url = new URL(MyJbConfig.API_SCHEME, getApiHost(), "/");
			}
			MyJbUrl.base_url = url.toString() + MyJbConfig.API_PATH;
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		return MyJbUrl.base_url;
	}


	private static String getApiHost()
	{
		if (MyJbConfig.SELECTEDHOST >= MyJbConfig.apiHosts.length)
		{
			return null;
		}
		else
		{
			return MyJbConfig.apiHosts[MyJbConfig.SELECTEDHOST];
		}
	}
	
	
	

	public static String getSignUpUrl()
	{
		return MyJbUrl.getServer() + "/user";
	}

	/**
	 * @return The login URL
	 */
	public static String getLoginUrl()
	{
		return MyJbUrl.getServer() + "/user/login";
	}

	/**
	 * @return The apps list URL
	 */
	public static String getAppsUrl()
	{
		return MyJbUrl.getServer() + "/app/all";
	}

	
	/**
	 * @return The device URL
	 */
	public static String getDeviceUrl()
	{
		return MyJbUrl.getServer() + "/device";
	}
	
	
	public static String getPasswordResetUrl()
	{
		return MyJbUrl.getServer() + "/user/reset";
	}

	/**
	 * @return The system events URL
	 */
	public static String getSystemEventsUrl()
	{
		return MyJbUrl.getServer() + "/analytics/events";
	}

}
