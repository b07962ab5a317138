/*
 * Replacement for the MVC helper library (not served by any registry): the calls the app makes,
 * written from its callers.
 */
package com.shizhefei.mvc;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the data source's requests one at a time and hands their data to the adapter on the main
 * thread: refresh replaces the rows, loadMore appends while the source hasMore.
 */
public class MVCHelper<DATA> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IAsyncDataSource<DATA> dataSource;
    private IDataAdapter<DATA> dataAdapter;
    private RequestHandle requestHandle;
    private Object currentRequest;
    private boolean destroyed;

    public void setDataSource(IAsyncDataSource<DATA> dataSource) {
        this.dataSource = dataSource;
    }

    public void setAdapter(IDataAdapter<DATA> dataAdapter) {
        this.dataAdapter = dataAdapter;
    }

    public void refresh() {
        request(true);
    }

    public void loadMore() {
        if (currentRequest == null && dataSource.hasMore()) {
            request(false);
        }
    }

    public boolean isLoading() {
        return currentRequest != null;
    }

    public void destory() {
        destroyed = true;
        cancel();
    }

    /**
     * Called on the main thread when a request has ended, with data or with an error.
     */
    protected void onRequestEnd(boolean isRefresh) {
    }

    private void cancel() {
        if (requestHandle != null) {
            requestHandle.cancle();
        }
        requestHandle = null;
        currentRequest = null;
    }

    private void request(final boolean isRefresh) {
        if (destroyed) return;
        cancel();
        final Object thisRequest = new Object();
        currentRequest = thisRequest;
        ResponseSender<DATA> sender = new ResponseSender<DATA>() {
            @Override
            public void sendData(final DATA data) {
                end(data, false);
            }

            @Override
            public void sendError(Exception exception) {
                end(null, true);
            }

            private void end(final DATA data, final boolean error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A cancelled or replaced request no longer reaches the adapter.
                        if (destroyed || currentRequest != thisRequest) return;
                        currentRequest = null;
                        requestHandle = null;
                        if (!error) dataAdapter.notifyDataChanged(data, isRefresh);
                        onRequestEnd(isRefresh);
                    }
                });
            }
        };
        try {
            RequestHandle handle = isRefresh ? dataSource.refresh(sender) : dataSource.loadMore(sender);
            if (currentRequest == thisRequest) requestHandle = handle;
        } catch (Exception e) {
            sender.sendError(e);
        }
    }
}
