/*
 * Sends GET or HEAD requests for one path resolved through a URLManager, carrying a map of headers
 * that the constructor fills with fixed defaults and that callers may add to or override before
 * sending. Each doHeadRequest or doGetRequest call opens a new connection, copies every stored
 * header onto it, adds a Host header, and passes the connection to HttpResponse, which reads the
 * reply.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.utils.URLManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class provides simple HTTP client to download JNLP files.
 */
public class HttpRequest {

  private final Map<String,String> properties = new HashMap<>();
  private final URLManager url_manager;
  private final String path;

  public HttpRequest(URLManager url_manager, String path) {
    this.url_manager = url_manager;
    this.path = path;
    setRequestProperty("User-Agent", "JNLP/1.5 javaws/1.5.0 (b64) J2SE/1.5.0");
    setRequestProperty("Cache-Control", "no-cache");
    setRequestProperty("Pragma", "no-cache");
    setRequestProperty("UA-Java-Version", System.getProperty("java.version"));
    setRequestProperty("accept-encoding", "pack200-gzip,gzip");
    setRequestProperty("Keep-Alive", "timeout=100, max=3");
    setRequestProperty("Connection", "keep-alive");
  }

  /**
   * The upper bound is exclusive while HTTP ranges are inclusive, so setContentRange(0, 100)
   * stores "bytes=0-99".
   */
  public void setContentRange(long first, long last) {
    setRequestProperty("Range", "bytes=" + first + "-" + (last - 1));
  }

  public void setRequestProperty(String key, String value) {
    // A null key or value is silently dropped; a repeated key replaces the earlier value,
    // including the constructor defaults.
    if (key != null && value != null)
      properties.put(key, value);
  }

  public HttpResponse doHeadRequest() throws IOException {
    return doRequest(true);
  }

  public HttpResponse doGetRequest() throws IOException {
    return doRequest(false);
  }

  private HttpResponse doRequest(boolean is_head) throws IOException {
    URLConnection urlc = url_manager.openConnection(path);
    if (urlc instanceof HttpURLConnection)
      ((HttpURLConnection) urlc).setRequestMethod(is_head ? "HEAD" : "GET");
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      urlc.setRequestProperty(entry.getKey(), entry.getValue());
    }
    int port = urlc.getURL().getPort();
    String host = urlc.getURL().getHost();
    // This is set after the stored headers, so it overrides any Host entry from the map. Port -1
    // (no port in the URL) or 80 gives just the host, while port 8080 gives "host:8080".
    urlc.setRequestProperty("Host", port == -1 || port == 80 ? host : host + ":" + port);
    return new HttpResponse(this, urlc);
  }

  @Nullable
  public String getRequestProperty(@NotNull String key) {
    return properties.get(key);
  }
}
