package com.fenvetro.tos.gui.centrals;

import com.fenvetro.tos.chartdata.CorporateAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List of elements of the type E used by {@link WatchCentral}.
 * It supports {@link LiveListListener Listener} to catch the updated list.
 */
public abstract class LiveList<E extends CorporateAction> {

    private List<E> list = new ArrayList<>();

    public List<E> getList() {
        return Collections.unmodifiableList(list);
    }

    private final List<LiveListListener<E>> listeners = new ArrayList<>();

    public void addLiveListListener(LiveListListener<E> l) {
        listeners.add(l);
    }

    public void setList(List<E> list) {
        this.list = list;
        for (LiveListListener<E> l: listeners)
            l.liveListUpdated(this);
    }

    /**
     * Reloads the list.
     */
    public abstract void refresh();

    /**
     * Closes the list.
     */
    public abstract void close();
}
