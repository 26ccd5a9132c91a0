package com.elnelin.app.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's WebView provider, which Robolectric lacks: ServiceWorkerController
 * answers with a plain controller that keeps the bridge's service-worker client.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
   private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
      private ServiceWorkerClient client;

      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
         // A real controller returns a settings object, but here callers get null.
         return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {
         this.client = client;
      }
   };

   @Implementation
   protected static ServiceWorkerController getInstance() {
      return CONTROLLER;
   }
}
