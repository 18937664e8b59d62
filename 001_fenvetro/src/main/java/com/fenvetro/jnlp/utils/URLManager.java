/*
 * Turns a comma-separated list of host:port servers into a list of HTTPS URLs and hands them out
 * one at a time. The list holds one URL per resolved address of each host and of its "update-"
 * prefixed alias. Callers use getURL or openConnection, then call onError to move to the next
 * candidate or onSuccess to get the server list reordered with the working entry first. The index,
 * need_iterate and initialized fields carry this cursor between calls. When the list runs out, or
 * after setProxy, it is rebuilt with fresh DNS lookups. Connections get the configured HTTP proxy,
 * fixed timeouts and a hostname verifier tied to fixed service names.
 */
package com.fenvetro.jnlp.utils;

import com.fenvetro.jnlp.CurrentModuleUtils;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.updater.ModuleRegistry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import sun.security.util.HostnameChecker;

public class URLManager {
    private static final Logger log = Logger.getInstance();

    /**
     * True only when the system property suit.serverShuffleDisabled is "true"; it is read once at
     * class load.
     */
    private static final boolean SERVER_SHUFFLE_DISABLED = Boolean.getBoolean("suit.serverShuffleDisabled");
    private static final String WHITE_LABEL_PARAMETER_NAME = "whitelabel";

    /**
     * A port of -1 makes the URL use the protocol's default port, 443 for https.
     */
    private static final int DEFAULT_PROTOCOL_PORT = -1;
    private static final List<String> UPDATE_SERVICE_NAMES = List.of("team.service-one.example", "update.service-two.example");
    private static final String UPDATE_PREFIX = "update-";

    /**
     * Milliseconds, applied to both the connect and the read timeout.
     */
    private static final int URL_CONNECTION_TIMEOUT = 20000;

    private static final Pattern URL_SPLIT_PATTERN = Pattern.compile("\\s*,\\s*");
    /**
     * Ignores the hostname argument: the session passes if its first peer certificate is an
     * X509Certificate that matches any entry of UPDATE_SERVICE_NAMES. An empty or unverified peer
     * chain fails.
     */
    private static final HostnameVerifier VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            try {
                Certificate[] peerCertificates = sslSession.getPeerCertificates();

                if (peerCertificates == null || peerCertificates.length == 0) {
                    log.out("Empty server certificates list");
                    return false;
                } else if (!(peerCertificates[0] instanceof X509Certificate)) {
                    log.out("Unexpected certificate class: " + peerCertificates[0].getClass().getName());
                    return false;
                } else {
                    // use peerCertificates[0] to check hostname
                    return checkHostNames((X509Certificate) peerCertificates[0]);
                }
            } catch (SSLPeerUnverifiedException e) {
                log.out("Hostname verification failed", e);
                return false;
            }
        }

        // Tries each service name in order and stops at the first match; mismatch causes are
        // logged only when no name matches.
        private boolean checkHostNames(X509Certificate peerCertificate) {
            Map<String, Throwable> failedHostNames = new HashMap<>();
            for (String updateServiceName : UPDATE_SERVICE_NAMES) {
                if (checkHostName(peerCertificate, updateServiceName, failedHostNames))
                    return true;
            }

            failedHostNames.forEach((key, value) -> log.out("Hostname verification failed for " + key, value));
            return false;
        }

        // HostnameChecker.match signals a mismatch by throwing CertificateException, which is
        // stored under the tried name.
        private boolean checkHostName(X509Certificate peerCertificate, String updateServiceName, Map<String, Throwable> failedHostNames) {
            try {
                HostnameChecker.getInstance(HostnameChecker.TYPE_TLS).
                        match(updateServiceName, peerCertificate);
                return true;
            } catch (CertificateException e) {
                failedHostNames.put(updateServiceName, e);
                return false;
            }
        }
    };

    /**
     * Parallel lists: entry i of urls_list is the scheme-less host:port text that produced address
     * URL i of ip_list, repeated once per resolved address.
     */
    private final List<String> urls_list = new ArrayList<String>();
    private final List<URL> ip_list = new ArrayList<URL>();
    private final UIModule module;
    private final String currentWhiteLabel;

    private ModuleRegistry registry = ModuleRegistry.INSTANCE; // default registry

    private String server_urls;
    private String proxy_url;
    private Proxy proxy;

    /**
     * Position of current_url in ip_list; init sets it to -1 so the first getURL picks index 0.
     */
    private int current_url_index;
    private URL current_url;
    private boolean initialized;
    /**
     * True when the next getURL must advance to another address; false keeps reusing current_url.
     */
    private boolean need_iterate = true;
    private boolean error_occured;

    public URLManager(String server_urls, String proxy_url, UIModule module, String whiteLabel) {
        this.server_urls = server_urls;
        this.proxy_url = proxy_url;
        if (proxy_url != null && !"".equals(proxy_url.trim()))
            log.out("Using proxy at " + proxy_url);
        this.module = module;
        this.currentWhiteLabel = whiteLabel;
    }

    public String getCurrentURL() {
        return String.valueOf(current_url);
    }

    public String getProxyUrl() {
        return proxy_url;
    }

    /**
     * Clearing initialized makes the next getURL rebuild the URL lists and proxy and restart from
     * the first address.
     */
    public void setProxy(String url) {
        log.out("Using proxy at " + url);
        proxy_url = url;
        initialized = false;
    }

    public void setModuleRegistry(ModuleRegistry registry) {
        this.registry = registry;
    }

    private void init() {
        initURLs();
        initProxy();
        current_url_index = -1;
        initialized = true;
        need_iterate = true;
    }

    private void initURLs() {
        urls_list.clear();
        ip_list.clear();
        if (server_urls == null) {
            throw new NullPointerException("server_urls");
        }
        List<String> servers = splitUrls(server_urls);
        // Shuffling happens only for the USERGUI module and only when the system property has not
        // disabled it.
        if (!SERVER_SHUFFLE_DISABLED && CurrentModuleUtils.getCurrentModule() == UIModule.USERGUI) {
            Collections.shuffle(servers);
            log.out("URLManager.initURLs - servers shuffled: " + servers);
        }
        String shuffleProp = SERVER_SHUFFLE_DISABLED ? "disabled" : "enabled";
        log.out("URLManager.initURLs - server_urls=" + server_urls + "; shuffled (if any) servers=" + servers + "; shuffle is " + shuffleProp);
        for (int i = 0; i < servers.size(); i++) {
            String server = servers.get(i);
            String url = Utils.removePrefix(server.trim(), "http://");
            url = Utils.removePrefix(url, "https://");
            int pos = url.indexOf(':');
            String host;
            int port;
            // An entry counts as portless when it has no colon or the colon sits within the last
            // two characters, so both "host" and "host:8" qualify. Such an entry is used, with
            // port 0, only if it is the last one and nothing earlier produced an address;
            // otherwise it is skipped with a state message.
            if (pos == -1 || pos >= url.length() - 2) {
                if (ip_list.isEmpty() && i == servers.size() - 1) {
                    host = url;
                    port = 0;
                } else {
                    registry.setCurrentState(module, String.format("Skipped initialization of the following url of remote server that hosts module %s - '%s'. Reason: server port is undefined there", module, url));
                    continue;
                }
            } else {
                host = url.substring(0, pos);
                try {
                    port = Integer.parseInt(url.substring(pos + 1));
                } catch (NumberFormatException ignored) {
                    // A non-numeric port drops the entry without any state message.
                    continue;
                }
            }

            // Candidate order per entry is update-host on the https default port, update-host on
            // the given port, host on the default port, then host on the given port. For
            // "srv:8443" that is update-srv:443, update-srv:8443, srv:443 and srv:8443, each
            // expanded to all resolved addresses.
            List<URL> allResolvedUrls = new ArrayList<>();
            allResolvedUrls.addAll(resolveNameAndConstructURLs(DEFAULT_PROTOCOL_PORT, "https", UPDATE_PREFIX + host));
            allResolvedUrls.addAll(resolveNameAndConstructURLs(port, "https", UPDATE_PREFIX + host));
            allResolvedUrls.addAll(resolveNameAndConstructURLs(DEFAULT_PROTOCOL_PORT, "https", host));
            allResolvedUrls.addAll(resolveNameAndConstructURLs(port, "https", host));
            for (URL resolvedUrl : allResolvedUrls) {
                // urls_list keeps the entry text, not the resolved address, so onSuccess can
                // report server names.
                urls_list.add(url.trim());
                ip_list.add(resolvedUrl);
            }
        }
    }

    /**
     * Builds one URL per address the host resolves to, using the IP literal as host, then shuffles
     * them. An unresolvable host yields a single URL with the name itself. A URL that cannot be
     * built is left out and only reported to the registry.
     */
    private List<URL> resolveNameAndConstructURLs(int port, String protocol, String host) {
        List<URL> resolvedUrls = new ArrayList<>();
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            for (InetAddress address : addresses) {
                String ip = address.getHostAddress();
                try {
                    resolvedUrls.add(new URL(protocol, ip, port, ""));
                } catch (MalformedURLException e) {
                    // should never occur for IP
                    registry.setCurrentState(module, String.format("Got unexpected exception at the attempt to use remote server %s:%d during '%s' module processing: %s", host, port, module, Utils.getStringPresentation(e)));
                }
            }

            // new requests should use different shuffled IP's of update servers
            Collections.shuffle(resolvedUrls);
        } catch (UnknownHostException e) {
            // that is ok, use host address as it is
            registry.setCurrentState(module, String.format("Cannot resolve host %s during '%s' module processing, use unresolved", host, module));
            try {
                resolvedUrls.add(new URL(protocol, host, port, ""));
            } catch (MalformedURLException ioe) {
                registry.setCurrentState(module, String.format("Got unexpected exception at the attempt to use remote server %s:%d during '%s' module processing: %s", host, port, module, Utils.getStringPresentation(ioe)));
            }
        }
        return resolvedUrls;
    }

    private void initProxy() {
        proxy = null;
        if (proxy_url != null && proxy_url.length() > 0) {
            int pos = proxy_url.indexOf(':');
            if (pos > 0 && pos < proxy_url.length() - 2) {
                String host = proxy_url.substring(0, pos);
                try {
                    int port = Integer.parseInt(proxy_url.substring(pos + 1));
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
                } catch (NumberFormatException ignored) {
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (proxy == null)
                registry.setCurrentState(module, "Cannot resolve proxy: " + proxy_url);
        }
    }

    /**
     * Splits a URL given as a String to an url elements with body a host name and port,
     * for example <"host1:11080, host2"> -> <"host1:11080", "host2">
     *
     * @param urls String with <host name>:<port> elements, concatenated through coma
     * @return a list of possible splits to urls.
     */
    private static List<String> splitUrls(String urls) {
        return Arrays.asList(URL_SPLIT_PATTERN.split(urls));
    }

    /**
     * Compares two URL set strings
     *
     * @param urls1 set of host names and ports concatenated through coma.
     * @param urls2 set of host names and ports concatenated through coma.
     * @return true if given set are the same, false otherwise.
     */
    public static boolean isUrlSetEqual(String urls1, String urls2) {
        // Comparing as sets ignores order, duplicates and whitespace around commas, so "a:1, b:2"
        // equals "b:2,a:1,a:1".
        Set<String> urlSet1 = new HashSet<>(splitUrls(urls1));
        Set<String> urlSet2 = new HashSet<>(splitUrls(urls2));
        return urlSet1.equals(urlSet2);
    }

    public URL getURL(String path) throws MalformedURLException {
        if (!initialized)
            init();
        // Advances one slot per call that follows an error. Past the last slot it rebuilds the
        // lists with fresh DNS lookups and loops again, throwing only when the rebuild produces no
        // address.
        while (need_iterate) {
            if (current_url_index < ip_list.size() - 1) {
                current_url_index++;
                current_url = ip_list.get(current_url_index);
                need_iterate = false;
            } else {
                init(); // re-initialize with all latest DNS updates
                if (ip_list.isEmpty())
                    throw new MalformedURLException("No usable server url in: " + server_urls);
            }
        }
        error_occured = false;

        String instrumentedPath;
        // Appends the whitelabel parameter with '&' when path already holds a query, else with
        // '?'. A '?' at index 0 is not counted, and a null white label is written as "null".
        if (path.indexOf('?') > 0) {
            instrumentedPath = path + String.format("&%s=%s", WHITE_LABEL_PARAMETER_NAME, currentWhiteLabel);
        } else {
            instrumentedPath = path + String.format("?%s=%s", WHITE_LABEL_PARAMETER_NAME, currentWhiteLabel);
        }

        // Resolved against the base URL, so an absolute path such as "/files/x" replaces the
        // base's empty path.
        return new URL(current_url, instrumentedPath);
    }

    public URLConnection openConnection(String path) throws IOException {
        URL url = getURL(path);
        // getURL may have just run init and rebuilt the proxy, so proxy is read after it.
        URLConnection urlConnection = proxy != null ? url.openConnection(proxy) : url.openConnection();
        // Only HTTPS connections accept a hostname verifier; every candidate URL built here uses
        // https.
        if (urlConnection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;
            httpsURLConnection.setHostnameVerifier(VERIFIER);
        }
        urlConnection.setConnectTimeout(URL_CONNECTION_TIMEOUT);
        urlConnection.setReadTimeout(URL_CONNECTION_TIMEOUT);
        return urlConnection;
    }

    /**
     * Records the failing address and its cause, then marks the cursor to move on at the next
     * getURL.
     */
    public void onError(Throwable th) {
        registry.setCurrentState(module, "Problem when connecting to " + current_url);
        registry.setCurrentState(module, Utils.getStringPresentation(th));
        need_iterate = true;
        error_occured = true;
    }

    /**
     * Returns the scheme-less entry in use first, then each other distinct entry in list order;
     * before any URL has been chosen it returns server_urls unchanged. With urls_list [a:1, a:1,
     * b:2] and index 2 the result is "b:2,a:1".
     */
    public String onSuccess() {
        if (current_url_index == -1)
            return server_urls;
        String current_url = urls_list.get(current_url_index);
        final Set<String> tmp = new HashSet<String>();
        final StringBuilder sb = new StringBuilder(current_url);
        for (String url : urls_list)
            if (!current_url.equals(url) && tmp.add(url))
                sb.append(',').append(url);
        return sb.toString();
    }

    /**
     * True when the last attempt failed on the final address, so the next getURL will rebuild the
     * list.
     */
    public boolean errorOnLastURL() {
        return error_occured && current_url_index == ip_list.size() - 1;
    }
}
