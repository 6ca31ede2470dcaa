package com.sollenor.ass_plugins;

public final class R {
  private R() {}
}
