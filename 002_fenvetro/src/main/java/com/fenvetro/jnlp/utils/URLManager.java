/*
 * Turns a comma-separated server list into resolved HTTPS addresses and hands them out one at a
 * time, optionally through an HTTP proxy. init runs lazily on the first getURL and again after
 * setProxy. getURL moves to the next address only after onError, and re-resolves everything once
 * the list is used up. Every request path gets a whitelabel query parameter, and openConnection
 * adds timeouts and a hostname verifier. onSuccess returns the server list with the entry in use
 * moved first, and errorOnLastURL reports that the failed address was the last one.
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
import java.util.HashSet;
import java.util.List;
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
     * Read once when the class loads from the system property, and true turns off server
     * shuffling.
     */
    private static final boolean SERVER_SHUFFLE_DISABLED = Boolean.getBoolean("suit.serverShuffleDisabled");
    private static final String WHITE_LABEL_PARAMETER_NAME = "whitelabel";
    /**
     * -1 makes URL use the protocol's default port, 443 for https.
     */
    private static final int DEFAULT_PROTOCOL_PORT = -1;

    private static final String UPDATE_SERVICE_NAME = "service.example";
    /**
     * Prefix prepended to a server host name to get the host of its update service.
     */
    private static final String UPDATE_PREFIX = "update-";

    /**
     * 20 seconds in milliseconds, used for both the connect and the read timeout.
     */
    private static final int URL_CONNECTION_TIMEOUT = 20000;

    /**
     * Splits on commas and the whitespace around them, e.g. "a:1 , b:2" gives "a:1" and "b:2".
     */
    private static final Pattern URL_SPLIT_PATTERN = Pattern.compile("\\s*,\\s*");

    /**
     * The host name argument is not consulted. The peer's first certificate is matched against
     * UPDATE_SERVICE_NAME by TLS rules, and a mismatch throws CertificateException, which yields
     * false.
     */
    private static final HostnameVerifier VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            final String host = UPDATE_SERVICE_NAME;
            try {
                Certificate[] certs = sslSession.getPeerCertificates();
                if (certs == null || certs.length == 0) {
                    log.out("Empty server certificates list");
                    return false;
                }
                if (!(certs[0] instanceof X509Certificate)) {
                    log.out("Unexpected certificate class: " + certs[0].getClass().getName());
                    return false;
                }
                HostnameChecker checker = HostnameChecker.getInstance(HostnameChecker.TYPE_TLS);
                checker.match(host, (X509Certificate) certs[0]);
                return true;
            } catch (CertificateException | SSLPeerUnverifiedException ce) {
                log.out("Hostname verification failed", ce);
                return false;
            }
        }
    };

    /**
     * Parallel to ip_list: index i holds the scheme-less server string that produced ip_list entry
     * i, so a server appears once per resolved URL.
     */
    private final List<String> urls_list = new ArrayList<String>();
    private final List<URL> ip_list = new ArrayList<URL>();
    private final UIModule module;
    private final String currentWhiteLabel;
    private ModuleRegistry registry = ModuleRegistry.INSTANCE;

    private String server_urls;
    private String proxy_url;
    private Proxy proxy;
    /**
     * -1 means no address has been handed out since the last init.
     */
    private int current_url_index;
    private URL current_url;
    private boolean initialized;
    /**
     * When true, the next getURL advances to another address, and onError sets it.
     */
    private boolean need_iterate = true;
    private boolean error_occured;

    public URLManager(String server_urls, String proxy_url, UIModule module, String whiteLabel) {
        this.server_urls = server_urls;
        this.proxy_url = proxy_url;
        if (proxy_url != null && !"".equals(proxy_url.trim())) {
            log.out("Using proxy at " + proxy_url);
        }
        this.module = module;
        this.currentWhiteLabel = whiteLabel;
    }

    public String getCurrentURL() {
        return String.valueOf(current_url);
    }

    public String getProxyUrl() {
        return proxy_url;
    }


    public void setProxy(String url) {
        log.out("Using proxy at " + url);
        proxy_url = url;
        // Forces init on the next getURL, which rebuilds the proxy and re-resolves the servers.
        initialized = false;
    }

    public void setModuleRegistry(ModuleRegistry registry) {
        this.registry = registry;
    }

    private void init() {
        initURLs();
        initProxy();

        // Reset to -1 so the next advance in getURL picks index 0.
        current_url_index = -1;
        initialized = true;
        need_iterate = true;
    }

    private void initURLs() {
        urls_list.clear();
        ip_list.clear();
        if (server_urls == null)
            throw new NullPointerException("server_urls");

        List<String> servers = splitUrls(server_urls);
        // Shuffling applies only when the current module is USERGUI and the property does not
        // disable it.
        if (!SERVER_SHUFFLE_DISABLED && CurrentModuleUtils.getCurrentModule() == UIModule.USERGUI) {
            Collections.shuffle(servers);
            log.out("URLManager.initURLs - servers shuffled: " + servers);
        }

        String shuffleProp = SERVER_SHUFFLE_DISABLED ? "disabled" : "enabled";
        log.out("URLManager.initURLs - server_urls=" + server_urls + "; shuffled (if any) servers=" + servers +
                "; shuffle is " + shuffleProp);

        for (int i = 0; i < servers.size(); i++) {
            String server = servers.get(i);
            String url = Utils.removePrefix(server.trim(), "http://");
            url = Utils.removePrefix(url, "https://");

            int host_end = url.indexOf(':');
            final String host;
            final int port;
            // A port counts as missing when there is no colon or fewer than two characters follow
            // it, e.g. "h:8" is missing while "h:80" is parsed. Such entries are skipped, except
            // the last entry when no earlier one produced a URL, which is then used whole as host
            // with port 0.
            if (host_end == -1 || host_end >= url.length() - 2) {
                if (ip_list.isEmpty() && i == servers.size() - 1) {
                    // Take the latest server with unspecified port if the others
                    // are failed
                    host = url;
                    port = 0;
                } else {
                    registry.setCurrentState(module, String.format(
                            "Skipped initialization of the following url of remote server that hosts " +
                                    "module %s - '%s'. Reason: server port is undefined there", module, url));
                    continue;
                }
            } else {
                host = url.substring(0, host_end);
                try {
                    port = Integer.parseInt(url.substring(host_end + 1));
                } catch (NumberFormatException e) {
                    // A non-numeric port skips the entry without recording a state message.
                    continue; /// invalid server url
                }
            }

            List<URL> allResolvedUrls = new ArrayList<>();
            // Three groups in this order, each shuffled within itself: the update- host on the
            // default port, the host on the default port, and the host on its own port. For
            // "srv:8443" that is update-srv:443, srv:443 and srv:8443.
            allResolvedUrls.addAll(resolveNameAndConstructURLs(DEFAULT_PROTOCOL_PORT, "https", UPDATE_PREFIX + host));
            allResolvedUrls.addAll(resolveNameAndConstructURLs(DEFAULT_PROTOCOL_PORT, "https", host));
            allResolvedUrls.addAll(resolveNameAndConstructURLs(port, "https", host));

            for (URL resolvedUrl : allResolvedUrls) {
                // The same server string is added once per URL to keep both lists index-aligned.
                urls_list.add(url.trim());
                ip_list.add(resolvedUrl);
            }
        }
    }

    private List<URL> resolveNameAndConstructURLs(int port, String protocol, String host) {
        List<URL> resolvedUrls = new ArrayList<>();
        try {
            // Each address becomes a URL with the IP literal as host, so a connection goes to that
            // exact address.
            InetAddress[] addresses = InetAddress.getAllByName(host);
            for (InetAddress address : addresses) {
                String ip = address.getHostAddress();
                try {
                    resolvedUrls.add(new URL(protocol, ip, port, ""));
                } catch (MalformedURLException e) {
                    // Should not happen
                    registry.setCurrentState(module, String.format(
                            "Got unexpected exception at the attempt to use remote server %s:%d during '%s' module processing: %s",
                            host, port, module, Utils.getStringPresentation(e)));
                }
            }
            Collections.shuffle(resolvedUrls);
        } catch (UnknownHostException uhe) {
            // When resolution fails, a single URL with the unresolved name is used and the state
            // message records that.
            registry.setCurrentState(module, String.format("Cannot resolve host %s during '%s' module processing, use unresolved",
                    host, module));
            try {
                resolvedUrls.add(new URL(protocol, host, port, ""));
            } catch (MalformedURLException ioe) {
                // Should not happen
                registry.setCurrentState(module, String.format(
                        "Got unexpected exception at the attempt to use remote server %s:%d during '%s' module processing: %s",
                        host, port, module, Utils.getStringPresentation(ioe)));
            }
        }
        return resolvedUrls;
    }

    private void initProxy() {
        proxy = null;
        if (proxy_url != null && proxy_url.length() > 0) {
            int host_end = proxy_url.indexOf(':');
            // The proxy needs "host:port" with a non-empty host and at least two port characters.
            // A bad number or an out-of-range port leaves proxy null, so connections go direct and
            // a state message is recorded.
            if (host_end > 0 && host_end < proxy_url.length() - 2) {
                String host = proxy_url.substring(0, host_end);
                try {
                    int port = Integer.parseInt(proxy_url.substring(host_end + 1));
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
                } catch (NumberFormatException e) {
                    /*ignore*/
                } catch (IllegalArgumentException e) {
                    /*ignore*/
                }
            }
            if (proxy == null)
                registry.setCurrentState(module, "Cannot resolve proxy: " + proxy_url);
        }
    }

    private static List<String> splitUrls(String urls) {
        return Arrays.asList(URL_SPLIT_PATTERN.split(urls));
    }

	/**
	 * Order, duplicates and whitespace around commas are ignored, so "a:1,b:2" equals "b:2, a:1,
	 * a:1".
	 */
	public static boolean isUrlSetEqual(String urls1, String urls2) {
        Set<String> urlSet1 = new HashSet<>(splitUrls(urls1));
        Set<String> urlSet2 = new HashSet<>(splitUrls(urls2));
        return urlSet1.equals(urlSet2);
    }

    public URL getURL(String path) throws MalformedURLException {
        if (!initialized)
            init();
        // Advances when entries remain. Otherwise it re-inits, which resets the index to -1, and
        // loops again. It throws only if a fresh init yields no URL.
        while (need_iterate) {
            if (current_url_index < ip_list.size() - 1) {
                current_url_index++;
                current_url = ip_list.get(current_url_index);
                need_iterate = false;
            } else {
                init();
                if (ip_list.isEmpty())
                    throw new MalformedURLException("No usable server URLs in: " + server_urls);
            }
        }
        // Cleared on every hand-out, so errorOnLastURL reflects only an error reported after this
        // call.
        error_occured = false;
        String instrumentedPath;
        // A '?' after the first character means a query already exists, e.g. "/x?a=1" becomes
        // "/x?a=1&whitelabel=<label>".
        if (path.indexOf('?') > 0) {
            instrumentedPath = path + String.format("&%s=%s", WHITE_LABEL_PARAMETER_NAME, currentWhiteLabel);
        } else {
            instrumentedPath = path + String.format("?%s=%s", WHITE_LABEL_PARAMETER_NAME, currentWhiteLabel);
        }
        // The path is resolved against the current base URL, so a path starting with "/" replaces
        // the base's path.
        return  new URL(current_url, instrumentedPath);
    }

    public URLConnection openConnection(String path) throws IOException {
        URL url = getURL(path);
        URLConnection urlConnection = proxy != null ? url.openConnection(proxy) : url.openConnection();
        // The verifier is set only on HTTPS connections, and every URL built here uses https.
        if (urlConnection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;
            httpsURLConnection.setHostnameVerifier(VERIFIER);
        }
        urlConnection.setConnectTimeout(URL_CONNECTION_TIMEOUT);
        urlConnection.setReadTimeout(URL_CONNECTION_TIMEOUT);
        return urlConnection;
    }

    /**
     * Marks the current address as failed so the next getURL moves past it.
     */
    public void onError(Throwable th) {
        registry.setCurrentState(module, "Problem when connecting to " + current_url);
        registry.setCurrentState(module, Utils.getStringPresentation(th));
        need_iterate = true;
        error_occured = true;
    }

    public String onSuccess() {
        // With no address handed out yet, the original list is returned unchanged.
        if (current_url_index == -1)
            return server_urls;
        // The local variable hides the field. The result starts with the current server, then the
        // others in first-seen order without duplicates, e.g. ["a:1","a:1","b:2"] at index 2 gives
        // "b:2,a:1".
        String current_url = urls_list.get(current_url_index);
        Set<String> tmp = new HashSet<String>();
        StringBuilder sb = new StringBuilder(current_url);
        for (String url : urls_list) {
            if (current_url.equals(url))
                continue;
            if (tmp.add(url))
                sb.append(',').append(url);
        }
        return sb.toString();
    }

    public boolean errorOnLastURL() {
        // True only when an error followed the last hand-out and that address was the final entry,
        // after which the next getURL re-inits.
        return error_occured && (current_url_index == ip_list.size() - 1);
    }
}
