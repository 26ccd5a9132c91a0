package com.elnelin.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Health permissions rationale activity.
 * Forwards the user to the web privacy policy and closes itself.
 */
public class HealthPermissionsRationale extends AppCompatActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Forward user to the web privacy policy
      Intent browserIntent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://app.example/privacy"));
      startActivity(browserIntent);

      // Finishing right after launching the browser keeps this screen off the back stack, so Back
      // from the policy page does not return here.
      finish();
   }
}
