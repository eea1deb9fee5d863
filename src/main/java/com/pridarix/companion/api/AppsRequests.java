/*
 * Asks the apps endpoint for the apps of one type and one device kind, and hands the parsed array
 * to the listener. setUp fills the inherited request before it is sent, and commit turns the reply
 * stream into the result.
 */
package com.pridarix.companion.api;

import android.content.Context;

import com.pridarix.companion.datamodel.App;
import com.pridarix.util.JBLog;

import java.io.InputStream;

public class AppsRequests
{
    public static class GetVoicesOrDialApp extends JCRequest<App[]>
    {
        private final String type;
        private final String device;

        public GetVoicesOrDialApp(Context context, String type, String device, JCTask.OnTaskResultListener<App[]> resultListener)
        {
            super(context, NO_DELAY, resultListener);
            this.type = type;
            this.device = device;
        }

        @Override
        protected boolean setUp()
        {
            if (!super.setUp()) return false;

            uri = MyJbUrl.getAppsUrl();
            // type and device are appended without URL encoding, so they must already be safe to
            // use in a query string.
            uri += "?type=" + type + "&device_type=" + device;
            request.setUri(uri);

            // Because the locale is sent, HttpRequest adds Accept-Language to this GET and no
            // Cache-Control header at all.
            request.sendDeviceLocale();

            request.setRequestType("GET");
            request.forceNoRetry();
            return true;
        }


        @Override
        protected boolean commit(InputStream in)
        {
            boolean success = false;
            if (in != null)
            {
                String json = getJSONResponse(in);
                // Only a body starting with { is parsed. A parse that returns null gives false
                // without any log line.
                if (json != null && json.startsWith("{"))
                {
                    App.Apps response = App.Apps.builder.createFromJson(json);
                    if (response != null)
                    {
                        setResult(response.apps);
                        success = true;
                    }
                }
                else
                {
                    JBLog.e(TAG, "Invalid json response");
                }
            }
            return success;
        }
    }
}
