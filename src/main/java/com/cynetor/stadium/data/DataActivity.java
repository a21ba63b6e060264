/*
 * Base for data components: it tracks an integer status and a weakly held set of listeners, and
 * calls listener methods by name through reflection on getListenerClass. Subclasses extend
 * Listener with their own callbacks and Status with their own codes. They report changes through
 * setStatus or notifyListenersOnUiThread, which deliver on the UI thread. Lifecycle methods are
 * empty hooks except deactivate, which clears.
 */
package com.cynetor.stadium.data;

import android.content.Context;

import com.cynetor.stadium.utils.Utils;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class DataActivity implements AppActivity {
    public static class Status {
        public static final int Unknown       = 0;
    }

    public static class Listener {
        public void onStatusChanged() { }
    }

    // Attributes
    protected Context                m_Context = null;
    /**
     * The listeners are WeakHashMap keys, so a listener is dropped once nothing else references it
     * and callers must keep their own reference; the values are unused.
     */
    protected Map<Listener, Void>    m_Listerners = new WeakHashMap<>();
    protected int                    m_Status = Status.Unknown;

    // Construction
    public DataActivity(final Context context) {
        m_Context = context;
    }

    @Override
    public void activate() {
    }

    @Override
    public void deactivate() {
        // Calls the subclass's clear through dynamic dispatch.
        clear();
    }

    @Override
    public void refresh() {
    }

    @Override
    public void clear() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onLowMemory() {
    }

    public Context getContext() {
        return m_Context;
    }

    /**
     * Checks the raw codes 3 and 4, which subclass Status classes define; Configs.Status.Failed is
     * 3.
     */
    public boolean isStatusFailed() {
        return (m_Status == 3 || m_Status == 4);
    }

    public int getStatus() {
        return m_Status;
    }

    /**
     * Notifies only on an actual change, so repeated calls with Loading send a single
     * onStatusChanged.
     */
    protected void setStatus(int newStatus) {
        if ( m_Status != newStatus ) {
            m_Status = newStatus;
            notifyListenersOnUiThread("onStatusChanged");
        }
    }

    public void addListener(final Listener listener) {
        m_Listerners.put(listener, null);
    }

    public void removeListener(final Listener listener) {
        m_Listerners.remove(listener);
    }

    /**
     * Subclasses return their Listener subclass so that notifyListeners can find their extra
     * callback names.
     */
    protected Class getListenerClass( ) {
        return Listener.class;
    }

    /**
     * Unknown method names are ignored. The key set is copied first so a callback can add or
     * remove listeners without breaking the iteration. An exception from one listener is swallowed
     * and the remaining listeners still run.
     */
    protected void notifyListeners(final String methodName) {
        Method method = null;

        Class listenerClass = getListenerClass();
        if ( listenerClass != null ) {
            try {
                method = listenerClass.getMethod(methodName);
            }
            catch (Exception e) {
            }
        }

        if ( method != null && m_Listerners != null ) {
            Set<Listener> keys = new HashSet<>(m_Listerners.keySet());
            for ( final Listener listener : keys ) {
                try {
                    method.invoke(listener);
                }
                catch ( Exception e ) {
                }
            }
        }
    }

    /**
     * The lookup uses the parameter's exact runtime class, so a callback declared with a supertype
     * parameter is not found. A null param notifies no one.
     */
    protected void notifyListeners(final String methodName, final Object param) {
        Method method = null;

        Class listenerClass = getListenerClass();
        Class paramClass = ( param != null ) ? param.getClass() : null;
        if ( listenerClass != null && paramClass != null  ) {
            try {
                method = listenerClass.getMethod(methodName, paramClass);
            }
            catch (Exception e) {
            }
        }

        if ( method != null && m_Listerners != null ) {
            Set<Listener> keys = new HashSet<>(m_Listerners.keySet());
            for ( final Listener listener : keys ) {
                try {
                    method.invoke(listener, param);
                }
                catch ( Exception e ) {
                }
            }
        }
    }

    /**
     * Runs inline on the UI thread; from any other thread the call is posted through
     * Utils.Thread.runOnUiThread with this object's context.
     */
    protected void notifyListenersOnUiThread(final String methodName) {
        if (Utils.Thread.isUiThread()) {
            notifyListeners(methodName);
        }
        else {
            Utils.Thread.runOnUiThread(getContext(), new Runnable() {
                @Override
                public void run() {
                    notifyListeners(methodName);
                }
            });
        }
    }

    protected void notifyListenersOnUiThread(final String methodName, final Object param) {
        if (Utils.Thread.isUiThread()) {
            notifyListeners(methodName, param);
        }
        else {
            Utils.Thread.runOnUiThread(getContext(), new Runnable() {
                @Override
                public void run() {
                    notifyListeners(methodName, param);
                }
            });
        }
    }

    protected void notifyStatusChange() {
        notifyListenersOnUiThread("onStatusChanged");
    }
}
