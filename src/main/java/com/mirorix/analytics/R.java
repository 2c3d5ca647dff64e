package com.mirorix.analytics;

public final class R {
    private R() {
    }
}
