/*
 * Builds and sends one HTTP call with HttpURLConnection. Chained setters record the URI, method,
 * headers and body options, and execute then opens the connection and returns the response stream
 * or null. createConnection chooses cache headers for GET and adds the custom headers. For POST
 * and PUT it also writes the body through prepareOutputStream before the response code is read.
 * execute sorts failures into retryable or not, and canRetry reports that unless forceNoRetry was
 * called. getResponseCode and disconnect act on what the last execute left behind, so they belong
 * after it.
 */
package com.pridarix.companion.api;

import android.net.http.HttpResponseCache;
import android.os.Build;
import android.util.Log;

import com.pridarix.companion.ConnectionListener;
import com.pridarix.util.JBLog;
import com.pridarix.util.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import junit.framework.Assert;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * @see java.net.HttpURLConnection
 *
 */
public class HttpRequest
{
    private static final String TAG = "Companion";
    /**
     * The connect timeout is 60 000 ms and each read waits at most 20 000 ms. A timeout in either
     * ends in SocketTimeoutException, which execute marks as retryable.
     */
    private static final int SOCKET_CONNECTION_TIMEOUT = 60 * 1000;
    private static final int SOCKET_READ_TIMEOUT = 20 * 1000;
    /**
     * The same boundary goes into both the Content-Type header and the MultipartEntity, so
     * changing one without the other makes multipart bodies unreadable to the server.
     */
    private static final String boundary = "*****";
    private final String mDeviceId;
    private final String mUserAgent;
    private String mFileToUpload = null;
    private String mUserToken;
    private Map<String, String> mMultiparts = null;
    private boolean mUseGzip = false;
    private List<NameValuePair> mPostData = null;
    /**
     * Defaults to POST, so a request without setRequestType writes a body whenever one is
     * configured.
     */
    private String mRequestType = "POST";
    private String mUri = null;
    private String mParamName = null;
    private String mContentType = null;
    private String mRequestId = null;
    /**
     * Set by execute according to the kind of failure, and read only through canRetry.
     */
    private boolean mRetry = false;
    private boolean mForceNoRetry = false;
    private boolean mForceNoCache = false;
    private boolean mCached = false;
    private boolean mSendDeviceLanguage = false;
    /**
     * Seconds used as max-stale for cached GET requests, since 28 × 24 × 3600 = 2419200.
     */
    private int mMaxCacheAge = 2419200; // 28 days
    /**
     * When true, createConnection adds the timezone, Accept, API token, user token, device ID and
     * request ID headers.
     */
    private boolean mUseNudgeHeaders = true;

    private HttpURLConnection mConnection;
    private String mJsonData = null;

    /**
     * Maps a local file path to a number. Each entry becomes a multipart part named photo_ plus
     * that number.
     */
    private HashMap<String, Integer> mLocalImageFilePaths;
    private String mLocalImageFileContentType;

    public HttpRequest()
    {
        mUserToken = null;
        // The device ID is read once per request object and sent on every call that uses the
        // custom headers.
        mDeviceId = Utils.getDeviceUuid();
        this.mUserAgent = null;
    }

    public HttpRequest(String uri, String user_token)
    {
        mUserToken = user_token;
        mDeviceId = Utils.getDeviceUuid();

        mUri = uri;
        this.mUserAgent = null;
    }

    public HttpRequest setUserToken(String user_token)
    {
        mUserToken = user_token;
        return this;
    }

    public HttpRequest setFile(String file, String content_type)
    {
        mFileToUpload = file;
        mContentType = content_type;
        return this;
    }

    public HttpRequest setLocalImageFiles(HashMap<String, Integer> values, String contentType)
    {
        mLocalImageFilePaths = values;
        mLocalImageFileContentType = contentType;
        return this;
    }

    public HttpRequest setFormData(Map<String, String> multiparts)
    {
        mMultiparts = multiparts;
        return this;
    }

    public HttpRequest useGzip()
    {
        mUseGzip = true;
        return this;
    }

    public HttpRequest setPostData(List<NameValuePair> post_data)
    {
        mPostData = post_data;
        return this;
    }

    public HttpRequest setContentType(String content_type)
    {
        mContentType = content_type;
        return this;
    }

    public HttpRequest setRequestType(String request_type)
    {
        mRequestType = request_type;
        return this;
    }

    public HttpRequest setParamName(String param_name)
    {
        mParamName = param_name;
        return this;
    }

    public HttpRequest setRequestId(String request_id)
    {
        mRequestId = request_id;
        return this;
    }

    public HttpRequest setUri(String u)
    {
        mUri = u;
        return this;
    }

    public HttpRequest forceNoCache()
    {
        mForceNoCache = true;
        return this;
    }

    public HttpRequest cached()
    {
        mCached = true;
        return this;
    }

    /**
     * maxage is in seconds and replaces the 28 day default used for max-stale.
     */
    public HttpRequest cached(int maxage)
    {
        mCached = true;
        mMaxCacheAge = maxage;
        return this;
    }

    public void useNudgeHeaders(boolean use)
    {
        mUseNudgeHeaders = use;
    }

    /**
     * Returns the code from the last execute. It is 0 before any call, and it stays unchanged if
     * execute failed before the code was read.
     */
    public int getResponseCode()
    {
        return mResponseCode;
    }


    /**
     * Do not retry the current request even if necessary.
     *
     * @return <code>this</code> object
     */
    public HttpRequest forceNoRetry()
    {
        mForceNoRetry = true;
        return this;
    }

    public HttpRequest sendDeviceLocale()
    {
        mSendDeviceLanguage = true;
        return this;
    }


    /**
     * check if this request can be retried
     *
     * @return <code>true</code> if can retry, otherwise <code>false</code>
     */
    public boolean canRetry()
    {
        // forceNoRetry overrides whatever execute decided.
        return mForceNoRetry ? false : mRetry;
    }

    private int mResponseCode;

    /**
     * disconnect the current connection if possible
     */
    public void disconnect()
    {
        // Only the connection from the most recent execute is closed. Before any execute, this
        // does nothing.
        if (mConnection != null)
        {
            mConnection.disconnect();
        }
    }

    public InputStream execute()
    {
        // Cleared first, so a retry decision from an earlier call never carries into this one.
        mRetry = false;
        try
        {
            return useJavaClient();
        }
        catch (FileNotFoundException e)
        {
            // Not marked for retry. The log treats this as a missing cache entry.
            JBLog.w(TAG, "CompanionApiRequest >>> Not cached" + Log.getStackTraceString(e));
        }
        catch (SocketTimeoutException e)
        {
            // SocketTimeoutException extends InterruptedIOException, so this catch has to come
            // before that one or it would never run.
            JBLog.e(TAG, "CompanionApiRequest >>> SocketTimeoutException: " + Log.getStackTraceString(e));
            mRetry = true;
        }
        catch (ConnectTimeoutException e)
        {
            JBLog.e(TAG, "CompanionApiRequest >>> ConnectTimeoutException: " + Log.getStackTraceString(e));
            mRetry = true;
        }
        catch (InterruptedIOException e)
        {
            JBLog.e(TAG, "CompanionApiRequest >>> InterruptedIOException: " + Log.getStackTraceString(e));
            mRetry = true;
        }
        catch (HttpHostConnectException e)
        {
            // HttpHostConnectException is a SocketException subclass, so it must be caught first.
            // A refused host is retried, while other socket errors are not.
            JBLog.e(TAG, "CompanionApiRequest >>> HttpHostConnectException: " + Log.getStackTraceString(e));
            mRetry = true;
        }
        catch (SocketException e)
        {
            JBLog.e(TAG, "CompanionApiRequest >>> SocketException: " + Log.getStackTraceString(e));
            mRetry = false;
        }
        catch (UnknownHostException e)
        {
            JBLog.e(TAG, "CompanionApiRequest >>> UnknownHostException: " + e.getMessage());
            mRetry = true;
        }
        catch (MalformedURLException e)
        {
            JBLog.e(TAG, "CompanionApiRequest >>> MalformedURLException: " + Log.getStackTraceString(e));
            mRetry = false;
        }
        catch (IOException e)
        {
            // Any IOException not matched above is treated as permanent.
            JBLog.e(TAG, "CompanionApiRequest >>> IOException: " + Log.getStackTraceString(e));
            mRetry = false;
        }
        catch (URISyntaxException e)
        {
            JBLog.e(TAG, "CompanionApiRequest >>> URISyntaxException: " + Log.getStackTraceString(e));
            mRetry = false;
        }
        catch (Throwable e)
        {
            // Catching Throwable means execute never throws, and every failure path ends in the
            // null below.
            JBLog.e(TAG, "CompanionApiRequest >>> UNKNOWN error: " + Log.getStackTraceString(e));
            mRetry = false;
        }
        JBLog.e(TAG, "Request aborted: " + mUri);

        // null also comes back from useJavaClient on a -1 code, or when an error reply has no
        // body.
        return null;
    }

    private InputStream useJavaClient() throws IOException, URISyntaxException
    {
        // 1. open connection
        JBLog.d(TAG, "Requesting : " + mUri);

        // A bad mUri throws MalformedURLException here, which execute treats as not retryable.
        URL url = new URL(mUri);
        // For POST and PUT, the body has already been written by the time this returns.
        mConnection = createConnection(url);

        // 2. DEBUG cache hit/requests
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null)
            {
                // Share of responses served from the cache so far, e.g. 3 hits out of 12 requests
                // gives 25.00%. It is only logged.
                float cache_hit = 100.f * ((float) cache.getHitCount() / cache.getRequestCount());
                JBLog.d(TAG, "HttpResponseCache > " + cache.getHitCount() + " / " + cache.getRequestCount() + " > " + String.format("%.02f%%" + " requests from cache", cache_hit));
            }
        }

        // 3. get response code
        try
        {
            // Reading the code sends the request if it has not gone out yet, then waits for the
            // status line. Any IOException here reaches execute for classification.
            mResponseCode = mConnection.getResponseCode();
        }
        catch (IOException e)
        {
            // let execute classify the failure and decide on a retry
            throw e;
        }

        JBLog.d(TAG, mRequestType + " response > " + mUri + " is - " + mResponseCode);

        // -1 means the reply could not be read as HTTP, so no stream is opened.
        if (mResponseCode == -1)
        {
            // 4. unexpected response
            return null;
        }

        InputStream stream = null;
        // Only 200 and 201 count as success. Every other code returns the error stream, which is
        // null when the server sent no body.
        if (mResponseCode == HttpURLConnection.HTTP_OK || mResponseCode == HttpURLConnection.HTTP_CREATED)
        {
            // 5. get the response stream
            stream = mConnection.getInputStream();
        }
        else
        {
            // get failure stream
            stream = mConnection.getErrorStream();
        }

        // Success and error bodies come back the same way, so callers can tell them apart only
        // through getResponseCode.
        return stream;
    }

    private HttpURLConnection createConnection(URL url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        if (mRequestType.equals("GET"))
        {
            connection.setUseCaches(true);
            // The Cache-Control header is picked in priority order. Sending the locale adds no
            // Cache-Control at all. After that come forceNoCache, then only-if-cached when
            // offline, then max-stale for cached requests, and otherwise max-age=0, which makes
            // the cache revalidate.
            if (mSendDeviceLanguage)
            {
                connection.addRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            }
            else if (mForceNoCache)
            {
                connection.addRequestProperty("Cache-Control", "no-cache");
            }
            else if (! ConnectionListener.isConnected()) connection.addRequestProperty("Cache-Control", "only-if-cached");
            else if (mCached) connection.addRequestProperty("Cache-Control", "max-stale=" + mMaxCacheAge);
            else connection.addRequestProperty("Cache-Control", "max-age=0");
        }
        else
        {
            // Responses to anything other than GET are kept out of the HTTP cache.
            connection.setUseCaches(false);
        }

        // Set the User-Agent
        if (mUserAgent != null)
            connection.addRequestProperty("User-Agent", mUserAgent);

        connection.setDoInput(true);
        connection.setRequestMethod(mRequestType);
        connection.setConnectTimeout(SOCKET_CONNECTION_TIMEOUT); // timeout
        connection.setReadTimeout(SOCKET_READ_TIMEOUT);
        if (mUseNudgeHeaders)
        {
            // Set Timezone
            String timeZone = TimeZone.getDefault().getID();
            connection.setRequestProperty("Client-Timezone", timeZone);
            connection.setRequestProperty("Accept", "application/json");

            // Set API Token
            String api_token = "YOUR_API_TOKEN";
            connection.setRequestProperty("x-mjb-api-token", api_token);

            // Set User token
            if (mUserToken != null)
            {
                connection.setRequestProperty("x-mjb-auth-token", mUserToken);
            }

            // Set device ID
            connection.setRequestProperty("x-mjb-device-id", mDeviceId);

            // Set request ID
            Assert.assertNotNull("Request Id can not be null : " + mUri, mRequestId);
            // The request ID header is sent only when setRequestId was called.
            if (mRequestId != null)
                connection.setRequestProperty("x-mjb-request-id", mRequestId);
        }

        // The body has to be written after all headers are set, because getOutputStream connects,
        // and HttpURLConnection rejects request properties set after connecting.
        if (mRequestType.equals("POST") || mRequestType.equals("PUT"))
        {
            prepareOutputStream(connection);
        }
        return connection;
    }

    private void prepareOutputStream(URLConnection connection) throws IOException
    {
        DataOutputStream output_stream;
        connection.setDoOutput(true);

        // Only one kind of body is written, checked in this order: multipart, then form fields,
        // then JSON. Local image files alone do not select the multipart branch; they are sent
        // only alongside mMultiparts or mFileToUpload. With none of these set, no body is written.
        if (mMultiparts != null || mFileToUpload != null)
        {
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            output_stream = new DataOutputStream(connection.getOutputStream());
            MultipartEntity multipart_entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, boundary, Charset.forName("UTF-8"));
            writeFormData(multipart_entity);
            multipart_entity.writeTo(output_stream);

            output_stream.flush();
            output_stream.close();
        }
        else if (mPostData != null)
        {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Gzip applies only to form data, and the Content-Encoding header tells the server to
            // inflate it. Closing output_stream below also writes the gzip trailer.
            if (mUseGzip)
            {
                connection.setRequestProperty("Content-Encoding", "gzip");
                output_stream = new DataOutputStream(new GZIPOutputStream(connection.getOutputStream()));
            }
            else
            {
                output_stream = new DataOutputStream(connection.getOutputStream());

            }
            UrlEncodedFormEntity url_encoded_form_entity = new UrlEncodedFormEntity(mPostData, "UTF-8");
            url_encoded_form_entity.setContentType("application/x-www-form-urlencoded");
            url_encoded_form_entity.writeTo(output_stream);
            output_stream.flush();
            output_stream.close();
        }
        else if (mJsonData != null)
        {
            // Reached when setJsonData was used and neither form nor multipart data is set, as
            // with DeviceRequest.PutDevice.
            connection.setRequestProperty("Content-Type", "application/json");
            output_stream = new DataOutputStream(connection.getOutputStream());
            StringEntity string_entity = new StringEntity(mJsonData, "UTF-8");
            string_entity.setContentType("application/json");
            string_entity.writeTo(output_stream);
            output_stream.flush();
            output_stream.close();
        }
    }

    private void writeFormData(MultipartEntity multipart_entity) throws IOException
    {


        // Local image paths are added here, but only if the multipart branch was entered.
        if (mFileToUpload != null || mMultiparts != null || mLocalImageFilePaths != null)
        {
            String multipart_key = null;
            String multipart_value = null;

            if (mMultiparts != null)
            {
                for (Map.Entry<String, String> entry : mMultiparts.entrySet())
                {
                    multipart_value = entry.getValue();
                    // Entries with a null value are skipped, so no empty part is sent for them.
                    if (multipart_value != null)
                    {
                        multipart_key = entry.getKey();
                        JBLog.d(TAG, " " + multipart_key + "  " + multipart_value);
                        StringBody string_body = new StringBody(multipart_value, "text/plain", Charset.forName("UTF-8"));
                        multipart_entity.addPart(multipart_key, string_body);
                    }
                }
            }

            // mContentType must be non-null here, as set by setFile, and mParamName supplies the
            // part name.
            if (mFileToUpload != null)
            {
                FileBody file_body;
                if (mContentType.equals("application/vnd.google-earth.kmz"))
                {
                    file_body = new FileBody(new File(mFileToUpload), mContentType);
                }
                else
                {
                    file_body = new FileBody(new File(mFileToUpload), mContentType);
                }
                multipart_entity.addPart(mParamName, file_body);
            }

            if (mLocalImageFilePaths != null && mLocalImageFilePaths.size() > 0)
            { // The keyset is the file path
                String paramName;
                for (String address : mLocalImageFilePaths.keySet())
                {
                    JBLog.d(TAG, "MULTIPART local image path = " + address);
                    FileBody file_body = new FileBody(new File(address), mLocalImageFileContentType);
                    // Example: a path mapped to 2 becomes a part named photo_2 holding that file.
                    paramName = "photo_" + mLocalImageFilePaths.get(address);
                    JBLog.d(TAG, "paramName = " + paramName);

                    multipart_entity.addPart(paramName, file_body);
                }
            }
        }
    }

    public HttpRequest setJsonData(String json)
    {
        mJsonData = json;
        return this;
    }


}
