/*
 * Checks that NativePermissionRequestGate runs its request only on the first ready signal: a
 * not-ready signal runs nothing and keeps the request available, and a ready signal after that
 * runs nothing more.
 */
package com.elnelin.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

public class NativePermissionRequestGateTest {
   @Test
   public void aNotReadyBridgeDoesNotUseUpTheOneRequest() {
      NativePermissionRequestGate gate = new NativePermissionRequestGate();
      // Counts how many times the gate ran the request.
      AtomicInteger requests = new AtomicInteger();

      gate.onBridgeReady(false, requests::incrementAndGet);
      assertEquals(0, requests.get());
      gate.onBridgeReady(true, requests::incrementAndGet);
      assertEquals(1, requests.get());
      gate.onBridgeReady(true, requests::incrementAndGet);
      assertEquals(1, requests.get());
   }
}
