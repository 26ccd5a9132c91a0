/*
 * Hosts the Capacitor web app: it registers the two native plugins, starts Firebase by reflection
 * when that library is bundled, and turns off WebView scrollbars and overscroll. After each page
 * load it asks the page whether the Capacitor bridge is usable and passes the answer to
 * permissionRequestGate, which lets the runtime permission request run once.
 * requestRequiredPermissions then asks only for those of the notification and activity-recognition
 * permissions not yet granted.
 */
package com.elnelin.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elnelin.app.plugins.healthbridge.HealthBridgePlugin;
import com.elnelin.app.plugins.resttimer.RestTimerAlarmPlugin;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
   private static final int PERMISSION_REQUEST_CODE = 1001;
   /**
    * One gate per activity instance, so a recreated activity can ask again.
    */
   private final NativePermissionRequestGate permissionRequestGate =
      new NativePermissionRequestGate();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Register custom plugins before super.onCreate so they're available
      registerPlugin(HealthBridgePlugin.class);
      registerPlugin(RestTimerAlarmPlugin.class);

      super.onCreate(savedInstanceState);

      // Initialize Firebase reflectively when it is on the classpath and not yet set up.
      try {
         // Throws ClassNotFoundException when Firebase is not bundled; the catch below turns that
         // into a logged warning.
         Class<?> firebaseAppClass = Class.forName("com.google.firebase.FirebaseApp");
         List<?> apps = (List<?>) firebaseAppClass
            .getMethod("getApps", Context.class)
            .invoke(null, this);
         // Initializing only when no app exists avoids a second default app, which
         // FirebaseApp.initializeApp refuses.
         if (apps == null || apps.isEmpty()) {
            firebaseAppClass.getMethod("initializeApp", Context.class).invoke(null, this);
         }
      } catch (Exception e) {
         Log.w("Elnelin", "Firebase init skipped: " + e.getMessage());
      }

      // Request runtime permissions once, after the Capacitor bridge is ready in the page
      getBridge().addWebViewListener(new WebViewListener() {
         // Fires on every page load; the gate ignores calls after the first ready one, while a
         // not-ready load leaves later loads free to try.
         @Override
         public void onPageLoaded(WebView webView) {
            // evaluateJavascript hands back the expression's JSON-encoded result, so a ready
            // bridge arrives as the string true and anything else, including a script error,
            // counts as not ready.
            webView.evaluateJavascript(
               "typeof window.Capacitor !== 'undefined' && typeof window.Capacitor.triggerEvent === 'function'",
               result -> permissionRequestGate.onBridgeReady(
                  "true".equals(result),
                  () -> requestRequiredPermissions()
               )
            );
         }
      });

      // Disable overscroll + hide scrollbars at the native level
      WebView webView = getBridge().getWebView();
      if (webView != null) {
         webView.setVerticalScrollBarEnabled(false);
         webView.setHorizontalScrollBarEnabled(false);
         // OVER_SCROLL_NEVER removes the edge glow and stretch effect at the page's ends.
         webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
      }
   }

   private void requestRequiredPermissions() {
      // Filled from current grant state, so granted permissions are not asked again and an empty
      // list shows no dialog.
      List<String> permissionsToRequest = new ArrayList<>();

      // Android 13+ notification permission.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
         && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
         != PackageManager.PERMISSION_GRANTED) {
         // POST_NOTIFICATIONS exists only from API 33, so older devices skip it.
         permissionsToRequest.add("android.permission.POST_NOTIFICATIONS");
      }

      // Activity recognition ("physical activity") permission.
      if (ContextCompat.checkSelfPermission(this,
            "android.permission.ACTIVITY_RECOGNITION")
         != PackageManager.PERMISSION_GRANTED) {
         permissionsToRequest.add("android.permission.ACTIVITY_RECOGNITION");
      }

      if (!permissionsToRequest.isEmpty()) {
         ActivityCompat.requestPermissions(
            this,
            permissionsToRequest.toArray(new String[0]),
            PERMISSION_REQUEST_CODE
         );
      }
   }
}
