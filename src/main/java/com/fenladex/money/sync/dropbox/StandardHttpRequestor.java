package com.fenladex.money.sync.dropbox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class StandardHttpRequestor extends com.dropbox.core.http.HttpRequestor {

    /**
     * The default requestor, which uses {@link HttpURLConnection} to
     * perform the network requests.
     */
    public static final StandardHttpRequestor INSTANCE = new StandardHttpRequestor(Config.DEFAULT_INSTANCE);

    private static final Logger LOG = Logger.getLogger(StandardHttpRequestor.class.getCanonicalName());
    /**
     * Static, so the warning state is shared by every instance rather than tracked per requestor.
     */
    private static volatile boolean certPinningWarningLogged = false;

    private final Config config;

    public StandardHttpRequestor(Config config) {
        this.config = config;
    }

    /**
     * This runs whenever a connection is not an HttpsURLConnection, so the HTTPS-specific setup
     * below was skipped for it.
     */
    private static void logCertificatePinningWarning() {
        // Only warn once.
        if (!certPinningWarningLogged) {
            certPinningWarningLogged = true;
            LOG.warning("Certificate pinning disabled for HTTPS connections. "
                    + "This is likely because your JRE does not return "
                    + "javax.net.ssl.HttpsURLConnection objects for https network connections. "
                    + "Be aware your app may be prone to man-in-the-middle "
                    + "attacks without proper SSL certificate validation. If you are using "
                    + "Google App Engine, please configure DbxRequestConfig to use "
                    + "GoogleAppEngineRequestor.");
        }
    }

    // Create and configure a new HttpURLConnection.
    private HttpURLConnection prepareConnection(String url, Iterable<com.dropbox.core.http.HttpRequestor.Header> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(config.getProxy());
        // The timeouts are long milliseconds but HttpURLConnection takes an int. Values above
        // Integer.MAX_VALUE (about 24.8 days) do not survive the cast.
        int connectTimeout = (int) config.getConnectTimeoutMillis();
        int readTimeout = (int) config.getReadTimeoutMillis();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        // With caching off and user interaction off, every request goes to the server and never
        // waits on a prompt.
        conn.setUseCaches(false);
        conn.setAllowUserInteraction(false);



        // HTTPS connections go through SSLConfig.apply and then the subclass HTTPS hook. Any other
        // connection type only triggers the warning.
        if (conn instanceof HttpsURLConnection) {
            com.dropbox.core.http.SSLConfig.apply((HttpsURLConnection)conn);
            configureHttpsConnection((HttpsURLConnection)conn);
        } else {
            logCertificatePinningWarning();
        }

        // This generic hook runs after the HTTPS step and before the caller's headers are added.
        configureConnection(conn);

        for (com.dropbox.core.http.HttpRequestor.Header h : headers) {
            // addRequestProperty keeps repeated header names as extra values instead of replacing
            // earlier ones.
            conn.addRequestProperty(h.getKey(), h.getValue());
        }

        return conn;
    }

    // Reads an HTTP response.
    private com.dropbox.core.http.HttpRequestor.Response toResponse(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        InputStream body;
        // A code of 400 or above, or -1 when no valid HTTP status was read, uses the error stream.
        // That stream can be null when the server sent no body.
        if (code < 400 && code != -1) {
            body = conn.getInputStream();
        } else {
            body = conn.getErrorStream();
        }
        // This hook runs after the status code has been read and before the response object is
        // built.
        interceptResponse(conn);
        return new com.dropbox.core.http.HttpRequestor.Response(code, body, conn.getHeaderFields());
    }

    private static OutputStream getOutputStream(HttpURLConnection conn) throws IOException {
        // Output must be enabled before getOutputStream(), which also connects implicitly.
        conn.setDoOutput(true);
        return conn.getOutputStream();
    }

    @Override
    public com.dropbox.core.http.HttpRequestor.Uploader startPost(String url, Iterable headers) throws IOException {
        return startPostRequest(url, headers);
    }

    @Override
    public com.dropbox.core.http.HttpRequestor.Response doGet(String url, Iterable<com.dropbox.core.http.HttpRequestor.Header> headers) throws IOException {
        HttpURLConnection conn = prepareConnection(url, headers);
        conn.setRequestMethod("GET");
        conn.connect();
        return toResponse(conn);
    }

    @Override
    public com.dropbox.core.http.HttpRequestor.Uploader startPut(String url, Iterable<com.dropbox.core.http.HttpRequestor.Header> headers) throws IOException {
        HttpURLConnection conn = prepareConnection(url, headers);
        conn.setRequestMethod("PUT");
        return new StandardHttpRequestor.ConnectionUploader(conn);
    }

    protected void configureConnection(HttpURLConnection conn) {
    }

    protected void interceptResponse(HttpURLConnection conn) {
    }

    // Hook that lets subclasses configure HTTPS connections.
    @Deprecated
    protected void configureHttpsConnection(HttpsURLConnection conn) {
    }


    //
    // Low-level HTTP
    //

    /**
     * Starts a new POST request.
     *
     * @param url the full URL to connect to
     * @param headers HTTP headers to include in the request
     * @return object that lets you supply the request body and then get the response.
     */
    public StandardHttpRequestor.ConnectionUploader startPostRequest(String url, Iterable<com.dropbox.core.http.HttpRequestor.Header> headers) throws IOException {
        HttpURLConnection conn = prepareConnection(url, headers);
        // The method must be set before the uploader is built, because its constructor opens the
        // output stream and so connects.
        conn.setRequestMethod("POST");
        return new StandardHttpRequestor.ConnectionUploader(conn);
    }

    /**
     * Serves one request. Write the body to getBody() and then call finish() for the response, or call close() to
     * abandon it. Either call clears the connection.
     */
    private class ConnectionUploader extends com.dropbox.core.http.HttpRequestor.Uploader {

        private HttpURLConnection conn;
        private final OutputStream out;

        public ConnectionUploader(HttpURLConnection connection) throws IOException {
            this.conn = connection;
            this.out = StandardHttpRequestor.getOutputStream(connection);
            // getOutputStream has already connected, so this call is ignored on an open
            // connection.
            connection.connect();
        }

        @Override
        public OutputStream getBody() {
            return out;
        }

        @Override
        public void close() {
            // Calling this again, or after finish(), does nothing.
            if (conn == null) {
                return;
            }
            if (conn.getDoOutput()) {
                try {
                    // An IOException here is swallowed, so abandoning an upload does not throw it.
                    com.dropbox.core.util.IOUtil.closeQuietly(conn.getOutputStream());
                } catch (IOException e) {
                }
            }
            conn = null;
        }

        @Override
        public void abort() {
            if (conn == null) {
                throw new IllegalStateException("Can't abort().  Uploader already closed.");
            }
            conn.disconnect();
            conn = null;
        }

        @Override
        public com.dropbox.core.http.HttpRequestor.Response finish() throws IOException {
            if (conn == null) {
                throw new IllegalStateException("Can't finish().  Uploader already closed.");
            }
            try {
                return StandardHttpRequestor.this.toResponse(conn);
            } finally {
                // The connection is cleared even if reading fails, so each uploader yields at most
                // one response.
                conn = null;
            }
        }

    }

    /**
     * Request configuration.
     */
    public static final class Config {

        /**
         * The default request configuration.
         */
        public static final Config DEFAULT_INSTANCE = Config.builder().build();

        private final Proxy proxy;
        private final long connectTimeoutMillis;
        private final long readTimeoutMillis;

        /**
         * Both timeouts are in milliseconds.
         */
        private Config(Proxy proxy, long connectTimeout, long readTimeout) {
            this.proxy = proxy;
            this.connectTimeoutMillis = connectTimeout;
            this.readTimeoutMillis = readTimeout;
        }

        /**
         * Returns a {@link Builder} with default values.
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * The {@link Proxy} to use for connections, or {@link Proxy#NO_PROXY} if none should be used.
         * {@code NO_PROXY} by default.
         */
        public Proxy getProxy() {
            return proxy;
        }

        /**
         * Returns the maximum time in milliseconds to wait on connecting to the server.
         */
        public long getConnectTimeoutMillis() {
            return connectTimeoutMillis;
        }

        /**
         * Returns the maximum time in milliseconds to block waiting for input from the server.
         */
        public long getReadTimeoutMillis() {
            return readTimeoutMillis;
        }

        /**
         * {@link Config} builder.
         */
        public static final class Builder {
            private Proxy proxy;
            private long connectTimeoutMillis;
            private long readTimeoutMillis;

            private Builder() {
                // The builder defaults to no proxy, with timeouts taken from the constants
                // DEFAULT_CONNECT_TIMEOUT_MILLIS and DEFAULT_READ_TIMEOUT_MILLIS of HttpRequestor.
                this(Proxy.NO_PROXY, com.dropbox.core.http.HttpRequestor.DEFAULT_CONNECT_TIMEOUT_MILLIS, com.dropbox.core.http.HttpRequestor.DEFAULT_READ_TIMEOUT_MILLIS);
            }

            private Builder(Proxy proxy, long connectTimeout, long readTimeout) {
                this.proxy = proxy;
                this.connectTimeoutMillis = connectTimeout;
                this.readTimeoutMillis = readTimeout;
            }

            /**
             * Returns a {@link Config} with the current values.
             */
            public Config build() {
                // Every field of the config is final, so a built config never changes.
                return new Config(proxy, connectTimeoutMillis, readTimeoutMillis);
            }
        }
    }
}
