package com.fenvetro.suit;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Small utility class for proxy list encoding/decoding
 */
public class ProxyListEncoder {
    private static final String PROXY_LIST_SEPARATOR = ";";

    private ProxyListEncoder() {}

    /**
     * Encode proxy list to string
     * @param proxyList proxy server list
     * @return encoded string
     */
    public static String encode(List<String> proxyList) {
        String value;

        if (proxyList != null && !proxyList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < proxyList.size(); i++) {
                sb.append(proxyList.get(i));
                if (i < proxyList.size() - 1 ) {
                    sb.append( PROXY_LIST_SEPARATOR );
                }
            }
            value = sb.toString();
        } else {
            value = "";
        }

        return value;
    }

    /**
     * Decode string to proxy list
     * @param proxyListString encoded string
     * @return proxy list
     */
    public static List<String> decode(String proxyListString) {
        Pattern pattern = Pattern.compile( PROXY_LIST_SEPARATOR );
        List<String> result = new LinkedList<>();
        if (proxyListString != null && proxyListString.length() > 0) {
            String[] strings = pattern.split(proxyListString);
            for (String str : strings) {
                if (str.trim().length() > 0) {
                    result.add(str);
                }
            }
        }

        return result;
    }
}
