package com.pridarix.companion.api;

import android.content.Context;

import com.pridarix.companion.datamodel.Login;
import com.pridarix.companion.datamodel.Response;
import com.pridarix.util.JBLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts credentials to the login, password reset or sign-up URL. When both flags are set, sign-in
 * wins over reset.
 */
public class SignInSignUpRequest extends JCRequest<Response<Login>> {
	private boolean isSignInRequest = true;
	private boolean isPasswordResetRequest = false;

	private List<NameValuePair> postData;

	/**
	 * 
	 * @param context used by jc request
	 * @param listener used by jc request
	 */
	public SignInSignUpRequest(Context context, JCTask.OnTaskResultListener<Response<Login>> listener) {
		super(context, NO_DELAY, listener);
	}

	/**
	 * Set the user credentials in preparation for a sign in, sign up or password reset request.
	 * These will be used in the setUp() method.
	 * 
	 * @param firstName user's first name
	 * @param lastName user's last name
	 * @param email user's identification (email)
	 * @param password user's password
	 * @param makeSignInRequest if true, make a login request, otherwise, make a sign up or password reset request
	 * @param makePasswordRestRequest if true, make a password reset request
	 */
	public void setCredentials(String firstName, String lastName, 
			String email, String password, 
			boolean makeSignInRequest, boolean makePasswordRestRequest) {
		isSignInRequest = makeSignInRequest;
		isPasswordResetRequest = makePasswordRestRequest;
		// add additional values
		postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("email", email));
		// Fields sent: sign-in sends email and password, reset sends email only, and sign-up sends
		// email, password, first and last name.
		if (isSignInRequest) {
			postData.add(new BasicNameValuePair("password", password));
		} else {
			if(!isPasswordResetRequest){
				postData.add(new BasicNameValuePair("password", password));
				postData.add(new BasicNameValuePair("firstname", firstName));
				postData.add(new BasicNameValuePair("lastname", lastName));
			}
		}
	}

	@Override
	protected boolean setUp() {
		if (!super.setUp()) {
			return false;
		}
		if(isSignInRequest){
			uri = MyJbUrl.getLoginUrl();
		}else if(isPasswordResetRequest){
			uri = MyJbUrl.getPasswordResetUrl();
		}else{
			uri = MyJbUrl.getSignUpUrl();
		}
		request.setPostData(postData);	
		request.setUri(uri);
		request.setRequestType("POST");
		request.forceNoRetry();
		return true;
	}

	@Override
	protected boolean commit(InputStream is) {
		if (is == null) {
			return false;
		}
		String json = getJSONResponse(is);
		// Any body not starting with '{' is rejected before parsing, and the task reports failure.
		if (json == null || !json.startsWith("{")) {
			JBLog.e(TAG, "Invalid json response");
			return false;
		}
		// The body is parsed twice, as the Response envelope and as a Login. The Login replaces
		// data only when the envelope reports no error. Reset responses keep the envelope as
		// parsed.
		Response<Login> response = Response.getBuilder(Login.class).createFromJson(json);
		if (response == null) return false;
		if(!isPasswordResetRequest){
			Login responseLoginObject = Login.builder.createFromJson(json);
			if (!response.isError()) {
				response.data = responseLoginObject;
			}
		}
		setResult(response);
		return true;
	}
}
