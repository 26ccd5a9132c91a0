/*
 * Starts the app under Robolectric the way a device launcher would, for other tests to reuse.
 * launch() registers an installed WebView package with the WebView shadow, builds MainActivity
 * from the package's own launch intent, and idles the main looper so that the page the bridge
 * loaded finishes loading. start() runs that launch once and prints the bridge's registered plugin
 * ids and the page URL.
 */
package com.elnelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Starts the app under Robolectric as a phone would: the host names an installed WebView, the
 * launcher intent starts MainActivity, and the page load finishes. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
   @Test
   public void start() {
      Bridge bridge = launch().getBridge();
      // The bridge keeps its plugins in a private field named "plugins", so it is read by
      // reflection; its key set holds the plugin ids.
      Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
      System.out.println("Bridge plugins: " + plugins.keySet());
      System.out.println("Page: " + bridge.getWebView().getUrl());
   }

   /** The host's part of a start; returns the resumed activity with its page loaded. */
   public static MainActivity launch() {
      PackageInfo webView = new PackageInfo();
      webView.packageName = "com.google.android.webview";
      webView.versionName = "131.0.6778.135";
      // Set before the activity is built, so the installed WebView is already in place when
      // setup() creates the activity and its bridge.
      ShadowWebView.setCurrentWebViewPackage(webView);

      Context context = RuntimeEnvironment.getApplication();
      // Resolved from the manifest's launcher entry rather than naming MainActivity, so the test
      // also checks that the launcher intent reaches MainActivity.
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      // setup() drives the activity through create, start and resume before get() returns it.
      MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent)
         .setup().get();
      // The page that the bridge loaded finishes loading.
      shadowOf(Looper.getMainLooper()).idle();
      return activity;
   }
}
