/*
 * Replacement for the MVC helper library (not served by any registry): the calls the app makes,
 * written from its callers.
 */
package com.shizhefei.mvc;

public interface IAsyncDataSource<DATA> {
    RequestHandle refresh(ResponseSender<DATA> sender) throws Exception;

    RequestHandle loadMore(ResponseSender<DATA> sender) throws Exception;

    boolean hasMore();
}
