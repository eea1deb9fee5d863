/*
 * Parsed sign-in reply that carries the user and a session id; the string constants are error
 * codes for sign-in failures.
 */
package com.pridarix.companion.datamodel;

import com.pridarix.annotations.Builder;
import com.pridarix.util.JSONDef;

public class Login implements JSONDef {
	
	public static final String INVALID_EMAIL    = "invalid_email";
	public static final String INVALID_PASSWORD = "invalid_password";
	public static final String MISSING_EMAIL    = "missing_email";
	public static final String AUTH_FAIL        = "auth_fail";
	public static final String MISSING_PASSWORD = "missing_password";
	public static final Builder<Login> builder = new Builder<Login>(Login.class);
	
	public User   user;
	public String session_uid;
}
