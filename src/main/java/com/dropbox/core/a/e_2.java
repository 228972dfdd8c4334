package com.dropbox.core.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class e_2 extends com.dropbox.core.http.HttpRequestor {

    /**
     * The default requestor, which uses {@link HttpURLConnection} to
     * perform the network requests.
     */
    public static final e_2 c = new e_2(a_2.a);

    private static final Logger d = Logger.getLogger(e_2.class.getCanonicalName());
    /**
     * Static, so the warning state is shared by every instance rather than tracked per requestor.
     */
    private static volatile boolean e = false;

    private final a_2 f;

    public e_2(a_2 config) {
        this.f = config;
    }

    /**
     * This runs whenever a connection is not an HttpsURLConnection, so the HTTPS-specific setup
     * below was skipped for it.
     */
    private static void a() {
        // Only warn once.
        if (!e) {
            e = true;
            d.warning("Certificate pinning disabled for HTTPS connections. "
                    + "This is likely because your JRE does not return "
                    + "javax.net.ssl.HttpsURLConnection objects for https network connections. "
                    + "Be aware your app may be prone to man-in-the-middle "
                    + "attacks without proper SSL certificate validation. If you are using "
                    + "Google App Engine, please configure DbxRequestConfig to use "
                    + "GoogleAppEngineRequestor.");
        }
    }

    // Create and configure a new HttpURLConnection.
    private HttpURLConnection c(String url, Iterable<com.dropbox.core.http.HttpRequestor.Header> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(f.a());
        // The timeouts are long milliseconds but HttpURLConnection takes an int. Values above
        // Integer.MAX_VALUE (about 24.8 days) do not survive the cast.
        int connectTimeout = (int) f.b();
        int readTimeout = (int) f.c();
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
            a((HttpsURLConnection)conn);
        } else {
            a();
        }

        // This generic hook runs after the HTTPS step and before the caller's headers are added.
        a(conn);

        for (com.dropbox.core.http.HttpRequestor.Header h : headers) {
            // addRequestProperty keeps repeated header names as extra values instead of replacing
            // earlier ones.
            conn.addRequestProperty(h.getKey(), h.getValue());
        }

        return conn;
    }

    // Reads an HTTP response.
    private com.dropbox.core.http.HttpRequestor.Response d(HttpURLConnection conn) throws IOException {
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
        b(conn);
        return new com.dropbox.core.http.HttpRequestor.Response(code, body, conn.getHeaderFields());
    }

    private static OutputStream e(HttpURLConnection conn) throws IOException {
        // Output must be enabled before getOutputStream(), which also connects implicitly.
        conn.setDoOutput(true);
        return conn.getOutputStream();
    }

    @Override
    public com.dropbox.core.http.HttpRequestor.Uploader startPost(String paramString, Iterable paramIterable) throws IOException {
        return b(paramString, paramIterable);
    }

    @Override
    public com.dropbox.core.http.HttpRequestor.Response doGet(String url, Iterable<com.dropbox.core.http.HttpRequestor.Header> headers) throws IOException {
        HttpURLConnection conn = c(url, headers);
        conn.setRequestMethod("GET");
        conn.connect();
        return d(conn);
    }

    @Override
    public com.dropbox.core.http.HttpRequestor.Uploader startPut(String url, Iterable<com.dropbox.core.http.HttpRequestor.Header> headers) throws IOException {
        HttpURLConnection conn = c(url, headers);
        conn.setRequestMethod("PUT");
        return new e_2.b_2(conn);
    }

    protected void a(HttpURLConnection conn) {
    }

    protected void b(HttpURLConnection conn) {
    }

    // Hook that lets subclasses configure HTTPS connections.
    @Deprecated
    protected void a(HttpsURLConnection conn) {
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
    public e_2.b_2 b(String url, Iterable<com.dropbox.core.http.HttpRequestor.Header> headers) throws IOException {
        HttpURLConnection conn = c(url, headers);
        // The method must be set before the uploader is built, because its constructor opens the
        // output stream and so connects.
        conn.setRequestMethod("POST");
        return new e_2.b_2(conn);
    }

    /**
     * Serves one request. Write the body to getBody() and then call finish() for the response, or call close() to
     * abandon it. Either call clears the connection.
     */
    private class b_2 extends com.dropbox.core.http.HttpRequestor.Uploader {

        private HttpURLConnection c;
        private final OutputStream b;

        public b_2(HttpURLConnection connection) throws IOException {
            this.c = connection;
            this.b = e_2.e(connection);
            // getOutputStream has already connected, so this call is ignored on an open
            // connection.
            connection.connect();
        }

        @Override
        public OutputStream getBody() {
            return b;
        }

        @Override
        public void close() {
            // Calling this again, or after finish(), does nothing.
            if (c == null) {
                return;
            }
            if (c.getDoOutput()) {
                try {
                    // An IOException here is swallowed, so abandoning an upload does not throw it.
                    com.dropbox.core.util.IOUtil.closeQuietly(c.getOutputStream());
                } catch (IOException e) {
                }
            }
            c = null;
        }

        @Override
        public void abort() {
            if (c == null) {
                throw new IllegalStateException("Can't abort().  Uploader already closed.");
            }
            c.disconnect();
            c = null;
        }

        @Override
        public com.dropbox.core.http.HttpRequestor.Response finish() throws IOException {
            if (c == null) {
                throw new IllegalStateException("Can't finish().  Uploader already closed.");
            }
            try {
                return e_2.this.d(c);
            } finally {
                // The connection is cleared even if reading fails, so each uploader yields at most
                // one response.
                c = null;
            }
        }

    }

    /**
     * Request configuration.
     */
    public static final class a_2 {

        /**
         * The default request configuration.
         */
        public static final a_2 a = a_2.d().a();

        private final Proxy b;
        private final long c;
        private final long d;

        /**
         * Both timeouts are in milliseconds.
         */
        private a_2(Proxy proxy, long connectTimeout, long readTimeout) {
            this.b = proxy;
            this.c = connectTimeout;
            this.d = readTimeout;
        }

        /**
         * Returns a {@link a_3} with default values.
         */
        public static a_3 d() {
            return new a_3();
        }

        /**
         * The {@link Proxy} to use for connections, or {@link Proxy#NO_PROXY} if none should be used.
         * {@code NO_PROXY} by default.
         */
        public Proxy a() {
            return b;
        }

        /**
         * Returns the maximum time in milliseconds to wait on connecting to the server.
         */
        public long b() {
            return c;
        }

        /**
         * Returns the maximum time in milliseconds to block waiting for input from the server.
         */
        public long c() {
            return d;
        }

        /**
         * {@link a_2} builder.
         */
        public static final class a_3 {
            private Proxy a;
            private long b;
            private long c;

            private a_3() {
                // The builder defaults to no proxy, with timeouts taken from the constants
                // DEFAULT_CONNECT_TIMEOUT_MILLIS and DEFAULT_READ_TIMEOUT_MILLIS of HttpRequestor.
                this(Proxy.NO_PROXY, com.dropbox.core.http.HttpRequestor.DEFAULT_CONNECT_TIMEOUT_MILLIS, com.dropbox.core.http.HttpRequestor.DEFAULT_READ_TIMEOUT_MILLIS);
            }

            private a_3(Proxy proxy, long connectTimeout, long readTimeout) {
                this.a = proxy;
                this.b = connectTimeout;
                this.c = readTimeout;
            }

            /**
             * Returns a {@link a_2} with the current values.
             */
            public a_2 a() {
                // Every field of the config is final, so a built config never changes.
                return new a_2(a, b, c);
            }
        }
    }
}
