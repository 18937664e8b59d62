package com.fenvetro.suit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

/**
 * Proxy list combo box model
 */
public class ProxyListComboBoxModel extends DefaultComboBoxModel {
    private static final long serialVersionUID = 6707930450603712L;
    public static final int MAX_PROXY_VALUES = 5;

    /**
     * Returns defined proxy server list
     *
     * @return defined proxy server list
     */
    public List<String> getProxyList() {
        int currentSize = getSize();
        int numberOfValues = Math.min(currentSize, MAX_PROXY_VALUES);
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < numberOfValues; i++)
            result.add((String)getElementAt(i));
        return result;
    }

    /**
     * Set proxy server list
     *
     * @param proxyList proxy server list
     */
    public void setProxyList(List<String> proxyList) {
        removeAllElements();
        for (String proxyString : proxyList) {
            addElement(proxyString);
            if (getSize() == MAX_PROXY_VALUES)
                break;
        }
    }

    /**
     * Add proxy value
     *
     * @param value proxy value
     */
    public void addProxyValue(String value) {
        if (value == null || (value.length() == 0))
            return;
        for (int i = 0; i < getSize(); i++)
            if (value.equalsIgnoreCase((String)getElementAt(i)))
                return;
        insertElementAt(value, 0);
    }
}
