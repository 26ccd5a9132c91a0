/*
 * Adds Health Connect to the services that Robolectric's ServiceManager can look up.
 */
package com.elnelin.app.stubs;

import android.content.Context;
import android.health.connect.aidl.IHealthConnectService;
import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the phone's system services, which under Robolectric lack Health Connect: it
 * publishes the "healthconnect" service, so that the platform builds its real HealthConnectManager
 * (whose calls ShadowHealthConnectManager answers).
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowHealthConnectServiceManager extends ShadowServiceManager {
   static {
      addBinderService(binderServices, Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class);
   }

   /** Re-declared so that Robolectric loads this shadow, and with it the block above. */
   @Implementation
   protected static IBinder getService(String name) {
      return ShadowServiceManager.getService(name);
   }
}
