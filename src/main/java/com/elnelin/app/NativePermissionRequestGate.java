/*
 * Runs the supplied permission request at most once, and only after a ready signal.
 */
package com.elnelin.app;

final class NativePermissionRequestGate {
   private boolean requested = false;

   void onBridgeReady(boolean bridgeReady, Runnable requestPermissions) {
      if (!bridgeReady || requested) return;
      requested = true;
      requestPermissions.run();
   }
}
