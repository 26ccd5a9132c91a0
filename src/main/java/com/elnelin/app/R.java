package com.elnelin.app;

public final class R {
   private R() {}

   public static final class drawable {
      public static int ic_stat_notification = 2131230923;
      public static int splash = 2131230999;

      private drawable() {}
   }

   public static final class color {
      public static int ic_launcher_background = 2131099775;
      public static int notification_color = 2131100602;

      private color() {}
   }

   public static final class raw {
      public static int rest_alarm = 2131755009;
      public static int rest_alarm_notification = 2131755010;

      private raw() {}
   }

   public static final class mipmap {
      public static int ic_launcher = 2131623937;
      public static int ic_launcher_foreground = 2131623938;
      public static int ic_launcher_round = 2131623939;

      private mipmap() {}
   }

   public static final class layout {
      public static int activity_main = 2131492895;

      private layout() {}
   }

   public static final class string {
      public static int app_name = 2131820574;
      public static int custom_url_scheme = 2131820635;
      public static int default_web_client_id = 2131820637;
      public static int gcm_defaultSenderId = 2131820654;
      public static int google_api_key = 2131820658;
      public static int google_app_id = 2131820659;
      public static int google_crash_reporting_api_key = 2131820660;
      public static int google_storage_bucket = 2131820661;
      public static int package_name = 2131820776;
      public static int project_id = 2131820782;
      public static int title_activity_main = 2131820791;

      private string() {}
   }

   public static final class style {
      public static int AppTheme = 2131886091;
      public static int AppTheme_NoActionBar = 2131886093;
      public static int AppTheme_NoActionBarLaunch = 2131886094;

      private style() {}
   }

   public static final class xml {
      public static int config = 2132017153;
      public static int file_paths = 2132017154;
      public static int network_security_config = 2132017161;

      private xml() {}
   }
}
