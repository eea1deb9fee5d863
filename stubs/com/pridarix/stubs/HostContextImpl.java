/*
 * Host part (not app code): Android refuses implicit service intents only for apps that target
 * API 21 or later; Robolectric's context refuses them always. This keeps the platform's rule, so
 * the app (target 20) starts and binds its services by action as on a phone.
 */
package com.pridarix.stubs;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class HostContextImpl extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
