/*
 * Host part (not app code): Android refuses implicit service intents only for apps that target
 * API 21 or later; Robolectric's context refuses them always. This keeps the platform's rule, so
 * the app (target 20) starts and binds its services by action as on a phone. A bind is kept as on
 * a phone: it connects once its service runs (AppHost connects it), also when it came first.
 */
package com.pridarix.stubs;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(className = "android.app.ContextImpl")
public class HostContextImpl extends ShadowContextImpl {

    /** Binds not yet connected nor unbound: the intent by connection, in order. */
    static final Map<ServiceConnection, Intent> binds = Collections.synchronizedMap(new LinkedHashMap<ServiceConnection, Intent>());

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }

    @Override
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        validateServiceIntent(service);
        if (RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0) == null) {
            return false;
        }
        binds.put(conn, service);
        return true;
    }

    @Override
    @Implementation
    protected void unbindService(ServiceConnection conn) {
        binds.remove(conn);
        super.unbindService(conn);
    }
}
