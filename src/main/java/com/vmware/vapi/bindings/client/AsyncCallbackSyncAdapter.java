package com.vmware.vapi.bindings.client;

import com.vmware.vapi.core.AsyncHandle;

import java.util.concurrent.CountDownLatch;

/**
 * Lets a caller wait for the outcome of an asynchronous call.
 *
 * @param <T> type of the result
 */
public final class AsyncCallbackSyncAdapter<T> extends AsyncHandle<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private T result;
    private RuntimeException error;

    @Override
    public void setResult(T result) {
        this.result = result;
        done.countDown();
    }

    @Override
    public void setError(RuntimeException error) {
        this.error = error;
        done.countDown();
    }

    /**
     * Blocks until the call completes.
     *
     * @return the result
     * @throws RuntimeException the error the call failed with
     */
    public T get() {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the result", e);
        }
        if (error != null) {
            throw error;
        }
        return result;
    }
}
