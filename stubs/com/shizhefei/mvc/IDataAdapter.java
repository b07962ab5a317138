/*
 * Replacement for the MVC helper library (not served by any registry): the calls the app makes,
 * written from its callers.
 */
package com.shizhefei.mvc;

public interface IDataAdapter<DATA> {
    /**
     * isRefresh: the data replaces what is shown; otherwise it is appended.
     */
    void notifyDataChanged(DATA data, boolean isRefresh);

    DATA getData();

    boolean isEmpty();
}
