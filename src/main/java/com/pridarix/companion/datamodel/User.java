/*
 * Signed-in user's name and xid; session_uid is kept out of JSON.
 */
package com.pridarix.companion.datamodel;

import org.codehaus.jackson.annotate.JsonIgnore;

public class User {

	public String first;
	public String last;
	public String xid;
	
	@JsonIgnore public String session_uid;
}
