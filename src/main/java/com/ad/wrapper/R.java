package com.ad.wrapper;

public final class R {

  private R() {
  }
}
