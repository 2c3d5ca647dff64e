package com.ad.bemetricadapter;

public final class R {
    private R() {
    }
}
