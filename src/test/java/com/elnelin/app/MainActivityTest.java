/*
 * Tests MainActivity as a phone starts it, through Launcher.launch(). The checks cover several
 * things: the bridge registers both plugins, the WebView has no scroll bars and no overscroll, and
 * start-up goes on with a logged note when Firebase init is skipped. Runtime permissions are asked
 * for only after the page's JavaScript check reports a ready bridge, only once per activity, and
 * only for those not yet granted. Health Connect's two rationale intents are checked to resolve to
 * HealthPermissionsRationale, which opens the privacy policy in a browser and finishes.
 */
package com.elnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   /**
    * Permissions granted on this application's shadow persist across the launches within one test.
    */
   private final Application app = RuntimeEnvironment.getApplication();

   @Test
   public void launcherStartsTheBridgeWithBothPluginsAndGoesOnWithoutFirebase() {
      MainActivity activity = Launcher.launch();
      assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());

      Bridge bridge = activity.getBridge();
      assertNotNull(bridge.getPlugin("HealthBridge"));
      assertNotNull(bridge.getPlugin("RestTimerAlarm"));
      WebView webView = bridge.getWebView();
      assertFalse(webView.isVerticalScrollBarEnabled());
      assertFalse(webView.isHorizontalScrollBarEnabled());
      assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());
      // The "Elnelin" log tag is searched for any message starting "Firebase init skipped", which
      // shows the launch reached that branch and kept going.
      assertTrue(ShadowLog.getLogsForTag("Elnelin").stream()
         .anyMatch(log -> log.msg.startsWith("Firebase init skipped")));
   }

   @Test
   public void aLoadedPageWithAReadyBridgeAsksForThePermissionsOnce() {
      MainActivity activity = Launcher.launch();
      WebView webView = activity.getBridge().getWebView();
      // The page's readiness check is the last JavaScript the bridge evaluated; its callback is
      // then driven by hand with "true" or "false" to play the page's answer.
      assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.Capacitor.triggerEvent"));

      shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
      // The permission request is made through startActivityForResult, so the shadow records it as
      // an intent with a request code.
      IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(1001, asked.requestCode);
      // Both missing permissions are asked for in one request, in this order.
      assertEquals(Arrays.asList(POST_NOTIFICATIONS, ACTIVITY_RECOGNITION), askedFor(asked));

      // Reloading the same URL and idling makes the bridge evaluate a fresh readiness check;
      // answering it "true" starts no second request, so one activity asks only once.
      webView.loadUrl(shadowOf(webView).getLastLoadedUrl());
      shadowOf(Looper.getMainLooper()).idle();
      shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
      assertNull(shadowOf(activity).getNextStartedActivityForResult());
   }

   @Test
   public void onlyPermissionsNotGrantedAreAskedForAndOnlyWhenTheBridgeIsReady() {
      // POST_NOTIFICATIONS is already granted, so only ACTIVITY_RECOGNITION is left to ask for.
      shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
      MainActivity activity = Launcher.launch();
      ValueCallback<String> check = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback();
      // A "false" answer starts nothing and does not use up the one request, so the later "true"
      // on the same callback still asks.
      check.onReceiveValue("false");
      assertNull(shadowOf(activity).getNextStartedActivityForResult());
      check.onReceiveValue("true");
      assertEquals(Arrays.asList(ACTIVITY_RECOGNITION), askedFor(shadowOf(activity).getNextStartedActivityForResult()));

      // With both permissions granted, a fresh launch whose bridge reports ready asks for nothing.
      shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION);
      activity = Launcher.launch();
      shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
      assertNull(shadowOf(activity).getNextStartedActivityForResult());
   }

   @Test
   public void healthConnectsRationaleIntentOpensThePrivacyPolicyAndFinishes() {
      // Android 14 and later send the second, through the activity-alias.
      Intent rationale = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.getPackageName());
      // The rationale action resolves straight to the activity, so activityInfo.name is that
      // class.
      assertEquals(HealthPermissionsRationale.class.getName(),
         app.getPackageManager().resolveActivity(rationale, 0).activityInfo.name);
      Intent usage = new Intent(Intent.ACTION_VIEW_PERMISSION_USAGE)
         .addCategory("android.intent.category.HEALTH_PERMISSIONS").setPackage(app.getPackageName());
      ResolveInfo resolved = app.getPackageManager().resolveActivity(usage, 0);
      // The permission-usage intent resolves through an activity-alias, so the real class is in
      // targetActivity, not in name.
      assertEquals(HealthPermissionsRationale.class.getName(), resolved.activityInfo.targetActivity);

      HealthPermissionsRationale activity =
         Robolectric.buildActivity(HealthPermissionsRationale.class, rationale).setup().get();
      // The activity starts a VIEW intent on the privacy policy URL as soon as setup() creates it.
      Intent browser = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, browser.getAction());
      assertEquals("https://app.example/privacy", browser.getDataString());
      assertTrue(activity.isFinishing());
   }

   /**
    * Returns the permission names the request intent carries, in the order given.
    */
   private static List<String> askedFor(IntentForResult asked) {
      return Arrays.asList(asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
   }
}
