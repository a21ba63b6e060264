package com.cynetor.stadium;

import android.app.Application;

import com.cynetor.stadium.flavors.FlavorServiceImpl;

/**
 * The application object (named in the manifest). The flavor services receive it on start.
 */
public class App extends Application
{
    /** The venue/customer a build is made for; BuildConfig.APP_TARGET picks one. */
    public enum AppTarget
    {
        LEVIS,
        DISNEY,
        LIVE_NATION,
        LIVE_NATION_LABS
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        FlavorServiceImpl.getInstance().liveNationStart(this);
        FlavorServiceImpl.getInstance().appetizeStart(this);
    }
}
