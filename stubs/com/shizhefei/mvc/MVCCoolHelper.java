/*
 * Replacement for the MVC helper library (not served by any registry): the calls the app makes,
 * written from its callers.
 */
package com.shizhefei.mvc;

import android.view.View;
import android.widget.AbsListView;

import com.shizhefei.view.coolrefreshview.CoolRefreshView;

/**
 * MVCHelper on a CoolRefreshView: pulling down refreshes, reaching the end of the list inside it
 * loads more.
 */
public class MVCCoolHelper<DATA> extends MVCHelper<DATA> {
    private final CoolRefreshView refreshView;

    public MVCCoolHelper(CoolRefreshView refreshView) {
        this.refreshView = refreshView;
        refreshView.setOnRefreshListener(new CoolRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    @Override
    public void setAdapter(IDataAdapter<DATA> dataAdapter) {
        super.setAdapter(dataAdapter);
        for (int i = 0; i < refreshView.getChildCount(); i++) {
            View child = refreshView.getChildAt(i);
            if (child instanceof AbsListView) {
                ((AbsListView) child).setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                            loadMore();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void refresh() {
        refreshView.setRefreshing(true);
        super.refresh();
    }

    @Override
    protected void onRequestEnd(boolean isRefresh) {
        refreshView.setRefreshing(false);
    }
}
