package com.fenvetro.tos.gui.centrals;

import com.fenvetro.tos.chartdata.CorporateAction;

/**
 * Listener that takes LiveList update.
 * @see LiveList
 */
public interface LiveListListener<E extends CorporateAction> {

    /**
     * Called when the list is updated.
     * @param sender Updated list.
     */
    void liveListUpdated(LiveList<E> sender);
}
