package com.sollenor.remote;

public final class R {
  private R() {}

  public static final class color {
    public static int orange=0x7f0600d3;
    public static int transparent=0x7f0600f1;

    private color() {}
  }

  public static final class drawable {
    public static int launch_background=0x7f08044c;

    private drawable() {}
  }

  public static final class id {
    public static int floating_window=0x7f0900dc;
    public static int fragment=0x7f0900df;
    public static int player=0x7f090178;

    private id() {}
  }

  public static final class layout {
    public static int activity_main=0x7f0c001c;
    public static int floating=0x7f0c0036;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0e0000;

    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme=0x7f120008;
    public static int LaunchTheme=0x7f1200f2;
    public static int NormalTheme=0x7f1200fd;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config=0x7f140003;

    private xml() {}
  }
}
