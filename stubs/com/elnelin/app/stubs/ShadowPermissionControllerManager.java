package com.elnelin.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

/**
 * Stand-in for the phone's permission controller, which Robolectric lacks: a self-revoke of
 * permissions denies them, so that checkSelfPermission reports them denied afterwards.
 */
@Implements(className = "android.permission.PermissionControllerManager", isInAndroidSdk = false)
public class ShadowPermissionControllerManager {
   @Implementation
   protected void __constructor__(Context context, Handler handler) {}

   @Implementation
   protected void revokeSelfPermissionsOnKill(String packageName, List<String> permissions) {
      // Permissions are denied at once and packageName is ignored, whereas the real controller
      // revokes them only after the app's process ends.
      shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions.toArray(new String[0]));
   }
}
