// Stand-in for the Meridian SDK's com.valrorio.meridian.campaigns.CampaignBroadcastReceiver.
package com.valrorio.meridian.campaigns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a fired campaign's broadcast and hands its title and message to the subclass.
 * The SDK delivers a fired campaign as a broadcast with the action {@link #ACTION}, limited to the
 * app's own package and carrying {@link #EXTRA_TITLE} and {@link #EXTRA_MESSAGE}; the app
 * registers its subclass for that action in its manifest.
 */
public abstract class CampaignBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.valrorio.meridian.campaigns.CAMPAIGN_FIRED";
    public static final String EXTRA_TITLE = "com.valrorio.meridian.campaigns.TITLE";
    public static final String EXTRA_MESSAGE = "com.valrorio.meridian.campaigns.MESSAGE";

    @Override public final void onReceive(Context context, Intent intent) {
        onReceive(context, intent, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_MESSAGE));
    }

    protected abstract void onReceive(Context context, Intent intent, String title, String message);
}
