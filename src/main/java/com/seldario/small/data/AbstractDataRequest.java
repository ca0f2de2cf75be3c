package com.seldario.small.data;

import com.seldario.small.IApplication;
import com.squareup.otto.Bus;

import okhttp3.Callback;

/**
 * Base of the request callbacks: hands a result to the caller's bus on the main thread, unless
 * the request was cancelled first.
 */
public abstract class AbstractDataRequest implements Callback, DataRequester.DataRequest {

    private final Bus bus;
    private volatile boolean canceled;

    public AbstractDataRequest(Bus bus) {
        this.bus = bus;
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    /**
     * OkHttp calls back on its own threads; the bus is posted to from the main thread. A null bus
     * means nobody waits for the result.
     */
    protected void setResult(final Object result) {
        if (bus == null || canceled) {
            return;
        }
        IApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!canceled) {
                    bus.post(result);
                }
            }
        });
    }
}
