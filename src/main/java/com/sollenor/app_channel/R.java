package com.sollenor.app_channel;

public final class R {
  private R() {}
}
