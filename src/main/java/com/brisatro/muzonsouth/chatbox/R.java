package com.brisatro.muzonsouth.chatbox;

public final class R {
   private R() {}

   public static final class color {
      public static int black = 2131034145;
      public static int colorPrimary = 2131034161;
      public static int colorPrimaryDark = 2131034162;
      public static int colorAccent = 2131034160;
      public static int white = 2131034886;

      private color() {}
   }
   public static final class drawable {
      public static int ic_launcher = 2131165328;
      public static int ic_launcher_background = 2131165329;

      private drawable() {}
   }
   public static final class id {
      public static int progressBar = 2131231038;
      public static int webView = 2131231165;

      private id() {}
   }
   public static final class layout {
      public static int activity_main = 2131427356;

      private layout() {}
   }
   public static final class mipmap {
      public static int ic_launcher = 2131558400;
      public static int ic_launcher_foreground = 2131558401;
      public static int ic_launcher_round = 2131558402;

      private mipmap() {}
   }
   public static final class string {
      public static int app_name = 2131689500;

      private string() {}
   }
   public static final class style {
      public static int AppTheme = 2131755019;

      private style() {}
   }
   public static final class xml {
      public static int file_paths = 2131886080;

      private xml() {}
   }
}
