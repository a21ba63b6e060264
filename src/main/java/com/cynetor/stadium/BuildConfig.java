package com.cynetor.stadium;

/**
 * Build-time constants of this build.
 */
public final class BuildConfig
{
    /** The venue this build's data, strings and art are for. */
    public static final App.AppTarget APP_TARGET = App.AppTarget.LEVIS;

    private BuildConfig()
    {
    }
}
