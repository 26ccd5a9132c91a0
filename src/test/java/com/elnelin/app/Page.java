/*
 * Plays the page's side of the Capacitor bridge in tests. post() builds the same JSON message the
 * page's JavaScript sends and hands it to the bridge's private MessageHandler, returning a fresh
 * callback id. answer() then polls the WebView shadow's last evaluated script for a
 * window.Capacitor.fromNative(...) call that carries that id. await() joins the two by idling the
 * main looper and sleeping between checks, because plugin methods may answer from their own
 * threads. onlyAppDetailsScreen() sets up a device on which every screen but one fails to open,
 * for testing fallbacks.
 */
package com.elnelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * Plays the web page's side of the bridge: posts a plugin call as the page's JavaScript does and
 * reads the answer that comes back through window.Capacitor.fromNative.
 */
public final class Page {
   private static final String ANSWER = "window.Capacitor.fromNative(";
   /**
    * Static and never reset, so callback ids stay unique across all bridges and tests in one JVM.
    */
   private static int lastCallbackId = 0;

   private Page() {}

   /** Calls a plugin method and waits for its answer. */
   public static JSONObject call(Bridge bridge, String pluginId, String method, String options) throws Exception {
      return answer(bridge, post(bridge, pluginId, method, options));
   }

   /** Posts a call, as the page does, and returns its callback id. */
   public static String post(Bridge bridge, String pluginId, String method, String options) throws Exception {
      // Pre-increment, so the first call gets "1", the next "2", and so on.
      String callbackId = String.valueOf(++lastCallbackId);
      // The bridge keeps its handler in the private field "msgHandler", reached by reflection.
      MessageHandler handler = ReflectionHelpers.getField(bridge, "msgHandler");
      // options must be a JSON object string such as "{}"; anything else makes the JSONObject
      // constructor throw before anything is posted.
      handler.postMessage(new JSONObject()
         .put("type", "message")
         .put("callbackId", callbackId)
         .put("pluginId", pluginId)
         .put("methodName", method)
         .put("options", new JSONObject(options))
         .toString());
      return callbackId;
   }

   /** Waits for the next screen that the activity starts, e.g. from a plugin method's thread. */
   public static Intent startedActivity(Activity activity) throws Exception {
      return await(() -> shadowOf(activity).getNextStartedActivity(), "no screen started");
   }

   /**
    * The host's part: a phone whose only screen for an intent is the settings app's app-details
    * screen, so that every other screen fails to open.
    */
   public static void onlyAppDetailsScreen() {
      // A single component standing for the settings app's app-details screen, which is the only
      // screen the device can open.
      ComponentName details = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
      IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // The filter matches intents with ACTION_APPLICATION_DETAILS_SETTINGS, the default category
      // and "package:" data, which is the form of the app-details fallback intents checked by the
      // plugin tests.
      filter.addDataScheme("package");
      Application app = RuntimeEnvironment.getApplication();
      shadowOf(app.getPackageManager()).addActivityIfNotPresent(details);
      shadowOf(app.getPackageManager()).addIntentFilterForActivity(details, filter);
      // With activity checking on, startActivity throws ActivityNotFoundException for any intent
      // that resolves to no activity, so the plugin takes its fallback path.
      shadowOf(app).checkActivities(true);
   }

   /** Waits for the next answer (or event) to the call with this callback id. */
   public static JSONObject answer(Bridge bridge, String callbackId) throws Exception {
      WebView webView = bridge.getWebView();
      return await(() -> {
         String script = shadowOf(webView).getLastEvaluatedJavascript();
         // Only the last evaluated script is visible, so an answer that a later script replaces
         // before the next check is never seen.
         if (script == null || !script.startsWith(ANSWER)) return null;
         // Cuts off the prefix and the closing parenthesis to leave the JSON argument:
         // "window.Capacitor.fromNative({...})" gives "{...}".
         JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
         // Answers meant for other callback ids are skipped, and polling goes on.
         if (!callbackId.equals(answer.optString("callbackId"))) return null;
         // Evaluating an empty script replaces the stored last script, so a later answer() for the
         // same id waits for a new answer or event instead of returning this one again.
         webView.evaluateJavascript("", null);
         return answer;
      }, "no answer to call " + callbackId);
   }

   /** Runs the main looper until the check finds something; plugin methods run on their own thread. */
   private static <T> T await(Callable<T> check, String failure) throws Exception {
      // Up to 1000 rounds with a 10 ms sleep each gives about ten seconds, plus the time the
      // checks take, before the AssertionError.
      for (int i = 0; i < 1000; i++) {
         shadowOf(Looper.getMainLooper()).idle();
         T found = check.call();
         if (found != null) return found;
         Thread.sleep(10);
      }
      throw new AssertionError(failure);
   }
}
