// Stand-in for the Meridian SDK's com.valrorio.meridian.requests.MeridianRequest.
package com.valrorio.meridian.requests;

import com.valrorio.meridian.internal.Backend;

/**
 * A backend call run in the background. Its outcome reaches the listener or the error listener on
 * the main thread, unless the request was cancelled first.
 */
public abstract class MeridianRequest<T> {
    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onError(Throwable throwable);
    }

    private final Listener<T> listener;
    private final ErrorListener errorListener;
    private volatile boolean cancelled;

    protected MeridianRequest(Listener<T> listener, ErrorListener errorListener) {
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * Runs on a background thread: makes the call and turns the answer into the result.
     */
    protected abstract T execute() throws Exception;

    public void sendRequest() {
        Backend.runInBackground(new Runnable() {
            @Override public void run() {
                try {
                    final T result = execute();
                    Backend.runOnMainThread(new Runnable() {
                        @Override public void run() {
                            if (!cancelled && listener != null) {
                                listener.onResponse(result);
                            }
                        }
                    });
                } catch (final Exception e) {
                    Backend.runOnMainThread(new Runnable() {
                        @Override public void run() {
                            if (!cancelled && errorListener != null) {
                                errorListener.onError(e);
                            }
                        }
                    });
                }
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }
}
