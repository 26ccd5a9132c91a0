package com.elnelin.app.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone's WebView: each page that it loads finishes loading (the client's
 * onPageStarted and onPageFinished run on the main looper), and its progress then reports 100.
 * Robolectric's WebView calls no client and always reports 0, so the bridge would tell no listener
 * of a loaded page.
 */
@Implements(WebView.class)
public class ShadowLoadedWebView extends ShadowWebView {
   public ShadowLoadedWebView() {
      performSuccessfulPageLoadClientCallbacks();
   }

   @Implementation
   protected int getProgress() {
      // Progress here is only 0 or 100, never the values in between that a real WebView reports.
      return getLastLoadedUrl() == null ? 0 : 100;
   }
}
