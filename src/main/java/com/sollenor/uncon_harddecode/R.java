package com.sollenor.uncon_harddecode;

public final class R {
  private R() {}

  public static final class drawable {
    public static int uncon=0x7f080475;

    private drawable() {}
  }

  public static final class id {
    public static int bottom=0x7f090065;
    public static int content_container=0x7f090093;
    public static int flutter_container=0x7f0900dd;
    public static int left=0x7f090105;
    public static int right=0x7f090183;
    public static int top=0x7f0901fc;

    private id() {}
  }

  public static final class layout {
    public static int flutter_view_wrapper=0x7f0c0037;

    private layout() {}
  }
}
