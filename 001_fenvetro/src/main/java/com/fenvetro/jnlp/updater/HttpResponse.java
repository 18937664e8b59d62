/*
 * Wraps a connection already set up by HttpRequest. The constructor reads the status code and the
 * length, modification-time, type and encoding headers once, so the getters only return stored
 * values. The body stream is opened there too, and close releases only that stream.
 */
package com.fenvetro.jnlp.updater;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * This class provides simple HTTP response.
 */
public class HttpResponse implements Closeable {

  private final HttpRequest request;
  private final int status;
  private final int length;
  private final long last_modified;
  private final String mime_type;
  private final String encoding;
  private final InputStream input_stream;
  private final URLConnection url_connection;

  public HttpResponse(HttpRequest request, URLConnection urlc) throws IOException {
    this.request = request;
    // Read HTTP status.
    status = ((HttpURLConnection) urlc).getResponseCode();
    // Save connection attributes.
    length = urlc.getContentLength();
    last_modified = urlc.getLastModified();
    mime_type = urlc.getContentType();
    encoding = urlc.getHeaderField("Content-Encoding");
    url_connection = urlc;
    // The status is read before the body is opened. When getInputStream fails, as
    // HttpURLConnection does for error replies, the thrown exception can then carry that code.
    try {
      input_stream = urlc.getInputStream();
    } catch (IOException e) {
      throw new HttpResponseException(status, e);
    }
  }

  public HttpRequest getRequest() {
    return request;
  }

  public int getStatusCode() {
    return status;
  }

  public int getContentLength() {
    return length;
  }

  public long getLastModified() {
    return last_modified;
  }

  public String getContentType() {
    return mime_type;
  }

  public InputStream getInputStream() {
    return input_stream;
  }

  public String getContentEncoding() {
    return encoding;
  }

  public URLConnection getConnection() {
    return url_connection;
  }

  @Override
  public void close() throws IOException {
    // The connection is not disconnected here; only the body stream is closed.
    input_stream.close();
  }
}
