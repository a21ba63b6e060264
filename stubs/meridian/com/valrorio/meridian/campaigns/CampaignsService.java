// Stand-in for the Meridian SDK's com.valrorio.meridian.campaigns.CampaignsService.
package com.valrorio.meridian.campaigns;

import android.content.Context;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.Backend;
import com.valrorio.meridian.requests.MeridianRequest;

/**
 * Campaign monitoring. Campaigns fire on beacon proximity and this device has no beacons, so
 * starting and stopping monitoring has nothing to do and no campaign fires here; how a fired one
 * reaches the app is told in {@link CampaignBroadcastReceiver}.
 */
public final class CampaignsService {
    private CampaignsService() {}

    public static void startMonitoring(Context context, EditorKey appKey) {
    }

    public static void stopMonitoring(Context context) {
    }

    /**
     * No campaign has fired, so there is nothing to reset; the listener is answered on the main
     * thread.
     */
    public static void resetAllCampaigns(Context context, EditorKey mapKey,
            final MeridianRequest.Listener<Void> listener, MeridianRequest.ErrorListener errorListener) {
        Backend.runOnMainThread(new Runnable() {
            @Override public void run() {
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        });
    }
}
