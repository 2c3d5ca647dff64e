package com.mirorix.utils;

public final class R
{
    private R()
    {
    }
}
