package com.elnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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
      assertTrue(ShadowLog.getLogsForTag("Elnelin").stream()
         .anyMatch(log -> log.msg.startsWith("Firebase init skipped")));
   }
}
