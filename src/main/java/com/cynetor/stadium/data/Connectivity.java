package com.cynetor.stadium.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Response;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;

/**
 * Whether the device is online and the app's backend answers. verify() checks the active network
 * (Failed when there is none), then asks the app config location for environments_list.json
 * (Unreachable when no HTTP answer comes).
 */
public class Connectivity extends DataActivity {
    public static class Status extends DataActivity.Status {
        public static final int Checking = 1;
        public static final int Connected = 2;
        public static final int Failed = 3;
        public static final int Unreachable = 4;
    }

    protected static Connectivity g_Instance = null;

    protected Http.StatusRequest m_Request = null;

    public Connectivity(Context context) {
        super(context);
    }

    public static Connectivity initInstance(Context context) {
        g_Instance = new Connectivity(context);
        return g_Instance;
    }

    public static void clearInstance() {
        g_Instance = null;
    }

    public static Connectivity getInstance() {
        return g_Instance;
    }

    @Override
    public void activate() {
        super.activate();
        verify();
    }

    /**
     * A failed check is tried again when the app comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isStatusFailed())
            verify();
    }

    @Override
    public void clear() {
        super.clear();
        if (m_Request != null) {
            m_Request.cancel();
            m_Request = null;
        }
    }

    /**
     * Does nothing while a check is running.
     */
    public void verify() {
        if (m_Request != null)
            return;

        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        if (network == null || !network.isConnected()) {
            setStatus(Status.Failed);
            return;
        }

        setStatus(Status.Checking);
        m_Request = new Http.StatusRequest(Environments.getAppConfigUrl() + "/environments_list.json", null, null,
                new Response.Listener<Integer>() {
                    @Override
                    public void onResponse(Integer responseCode) {
                        m_Request = null;
                        setStatus(responseCode != Http.NoResponse ? Status.Connected : Status.Unreachable);
                    }
                });
        // Always asks the network, never Volley's cache.
        m_Request.setShouldCache(false);
        Requests.getInstance().getQueue().add(m_Request);
    }
}
