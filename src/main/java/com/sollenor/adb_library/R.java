package com.sollenor.adb_library;

public final class R {
  private R() {}
}
