package com.zalveria.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int chalk = 0x7f05002b;

    public static int pool = 0x7f05004f;

    public static int pool_dark = 0x7f050050;

    public static int tab_tint = 0x7f050065;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_badge = 0x7f07004f;

    public static int bg_fab = 0x7f070050;

    public static int ic_bar_back = 0x7f07006e;

    public static int ic_bar_bell = 0x7f07006f;

    public static int ic_launcher_background = 0x7f070076;

    public static int ic_launcher_foreground = 0x7f070077;

    public static int ic_stat_notify = 0x7f070078;

    public static int ic_stat_run = 0x7f070079;

    public static int ic_tab_activity = 0x7f07007a;

    public static int ic_tab_chat = 0x7f07007b;

    public static int ic_tab_explore = 0x7f07007c;

    public static int ic_tab_home = 0x7f07007d;

    public static int ic_tab_menu = 0x7f07007e;
  }

  public static final class id {
    private id() {}

    public static int bell_dot = 0x7f080043;

    public static int bottombar = 0x7f080046;

    public static int btn_back = 0x7f080047;

    public static int btn_bell = 0x7f080048;

    public static int login_host = 0x7f08007c;

    public static int messages_dot = 0x7f08007e;

    public static int native_host = 0x7f080081;

    public static int progress = 0x7f08008d;

    public static int refresh = 0x7f080091;

    public static int splash = 0x7f0800aa;

    public static int tab_activity = 0x7f0800b3;

    public static int tab_explore = 0x7f0800b4;

    public static int tab_home = 0x7f0800b5;

    public static int tab_menu = 0x7f0800b6;

    public static int tab_messages = 0x7f0800b7;

    public static int title = 0x7f0800ca;

    public static int topbar = 0x7f0800cf;

    public static int webview = 0x7f0800d9;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;

    public static int back = 0x7f0e001d;

    public static int notifications = 0x7f0e0079;

    public static int tab_activity = 0x7f0e0083;

    public static int tab_explore = 0x7f0e0084;

    public static int tab_home = 0x7f0e0085;

    public static int tab_menu = 0x7f0e0086;

    public static int tab_messages = 0x7f0e0087;

    public static int tracking_channel = 0x7f0e008b;

    public static int tracking_title = 0x7f0e008c;
  }

  public static final class style {
    private style() {}

    public static int TabIcon = 0x7f0f00bf;

    public static int TabItem = 0x7f0f00c0;

    public static int TabLabel = 0x7f0f00c1;

    public static int Theme_ZalveRia = 0x7f0f0110;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f110000;
  }
}
