/*
 * Wraps two device API calls on top of JCRequest. GetDevice reads one device record, or the base
 * device resource when no ID is given. PutDevice sends firmware and hardware versions for a device
 * address. In both, setUp configures the inherited request before it is sent and commit turns the
 * reply into the listener's result. GetDevice also saves the returned device before reporting it.
 */
package com.pridarix.companion.api;

import android.content.Context;

import com.pridarix.annotations.Builder;
import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.companion.datamodel.Device;
import com.pridarix.util.JBLog;

import java.io.InputStream;

public class DeviceRequest
{
    public static class GetDevice extends JCRequest<Device.Response>
    {

        private final String device_id;

        public GetDevice(Context context, String device_id, JCTask.OnTaskResultListener<Device.Response> resultListener)
        {
            super(context, NO_DELAY, resultListener);
            this.device_id = device_id;
        }

        @Override
        protected boolean setUp()
        {
            if (!super.setUp()) return false;

            uri = MyJbUrl.getDeviceUrl();
            // A null or empty ID leaves the base device URL unchanged.
            if (device_id != null && device_id.length() > 0) uri += "/" + device_id;
            request.setUri(uri);

            request.setRequestType("GET");
            request.forceNoRetry();
            // cached() lets HttpRequest accept a stored copy up to 28 days stale while online.
            // When offline, it asks for the cached copy only.
            request.cached();

            return true;
        }

        @Override
        protected boolean commit(InputStream in)
        {
            boolean success = false;
            if (in != null)
            {
                String json = getJSONResponse(in);
                if (json != null && json.startsWith("{"))
                {
                    Device.Response response = Device.Response.builder.createFromJson(json);
                    if (response != null)
                    {
                        // saves the device in DB
                        if (response.device != null)
                        {
                            // spp is set only while a device is connected and its Bluetooth
                            // address equals device_id ignoring case, so upper- and lower-case
                            // forms of the same address both match.
                            if (PridarixDevice.instance().isConnected() && device_id != null && device_id.equalsIgnoreCase(PridarixDevice.instance().getBluetoothAddress()))
                            {
                                response.device.spp = true;
                            }
                            // save is called before setResult, so the record has been handed to
                            // storage before the listener hears of it.
                            response.device.save();
                        }
                        setResult(response);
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

    public static class PutDevice extends JCRequest<Boolean>
    {

        private final PutDeviceRequestBody jsonBody;
        private String btAddress;

        public PutDevice(Context context, String btAddress, PutDeviceRequestBody jsonBody, JCTask.OnTaskResultListener<Boolean> resultListener)
        {
            super(context, NO_DELAY, resultListener);
            this.jsonBody = jsonBody;
            this.btAddress = btAddress;
        }

        @Override
        protected boolean setUp()
        {
            // Without a body, or without a non-empty address, setUp returns false and nothing is
            // configured.
            if (! super.setUp() || jsonBody == null || btAddress == null || btAddress.length() == 0) return false;

            uri = MyJbUrl.getDeviceUrl() + "/" + btAddress;
            request.setUri(uri);

            request.setRequestType("PUT");
            // A JSON body with no form or multipart data selects the application/json branch of
            // prepareOutputStream. Unlike GetDevice, this request does not call forceNoRetry.
            request.setJsonData(Builder.generateJson(jsonBody));

            return true;
        }

        @Override
        protected boolean commit(String response)
        {
            // The response text is never inspected, so any call that reaches commit counts as
            // success.
            setResult(true);
            return true;
        }
    }

    public static class PutDeviceRequestBody
    {
        public String firmware_version;
        public String hw_version;
    }
}
