package com.fenladex.money.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * A stand-in for the Dropbox API v2, written from the calls the app makes through the Dropbox SDK 2.1.2
 * (sync/dropbox/DropboxClient): files/get_metadata, files/create_folder and files/delete on the API host,
 * files/upload and files/download on the content host. It serves plain HTTP on 127.0.0.1 at a free port and keeps
 * the files in a temporary folder; only the access tokens it is given are accepted (others get Dropbox's 401
 * invalid_access_token).
 * <p>
 * The SDK always asks https://&lt;host&gt;/ on the default port, so start() sets the setting money.dropboxHost (the
 * base host name the app builds its DbxHost from; the SDK names the hosts api-&lt;base&gt;, api-content-&lt;base&gt;,
 * ...) to "&lt;port&gt;.dropbox.localhost", and routes the https URLs of hosts under ".dropbox.localhost" to the
 * loopback port (a URL handler set once per JVM). Every other https URL goes to the JVM's own handler.
 * The server writes its header names in lower case as Dropbox does, which the SDK looks them up by.
 */
public final class DropboxStandIn implements Closeable {

    public static final String HOST_SETTING = "money.dropboxHost";
    private static final String SUFFIX = ".dropbox.localhost";
    private static final String ROUTED = "money.dropboxStandIn.routed";

    private final ObjectMapper mapper = new ObjectMapper();
    /** The access tokens accepted; a test may revoke one by removing it. */
    public final Set<String> tokens;
    private final ServerSocket server;
    public final File folder;

    public DropboxStandIn(String... tokens) throws IOException {
        this.tokens = Collections.synchronizedSet(new HashSet<>(Arrays.asList(tokens)));
        folder = Files.createTempDirectory("dropbox-stand-in").toFile();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        routeLoopback();
        System.setProperty(HOST_SETTING, server.getLocalPort() + SUFFIX);
        Thread thread = new Thread(this::serve, "dropbox-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The file kept at a Dropbox path, e.g. "/money/state.json" (paths are case-insensitive, as in Dropbox). */
    public File file(String path) {
        return new File(folder, path.toLowerCase(Locale.ROOT));
    }

    @Override
    public void close() throws IOException {
        System.clearProperty(HOST_SETTING);
        server.close();
        delete(folder);
    }

    private static void routeLoopback() throws IOException {
        if (Boolean.getBoolean(ROUTED)) {
            return;
        }
        final URL jvmHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return openConnection(u, null);
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                String host = u.getHost();
                if (host.endsWith(SUFFIX)) {
                    int port = Integer.parseInt(host.substring(host.lastIndexOf('-') + 1, host.length() - SUFFIX.length()));
                    return new URL("http", "127.0.0.1", port, u.getFile()).openConnection(Proxy.NO_PROXY);
                }
                URL real = new URL(jvmHttps, u.toExternalForm());
                return proxy == null ? real.openConnection() : real.openConnection(proxy);
            }
        });
        System.setProperty(ROUTED, "true");
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                answer(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    private void answer(InputStream in, OutputStream out) throws IOException {
        String[] head = readHead(in).split("\r\n");
        String path = head[0].split(" ")[1];
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < head.length; i++) {
            int colon = head[i].indexOf(':');
            headers.put(head[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), head[i].substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        Map<String, String> resultHeaders = new HashMap<>();
        byte[] result;
        int status = 200;
        if (!tokens.contains(headers.getOrDefault("authorization", "").replaceFirst("^Bearer ", ""))) {
            status = 401;
            result = error("invalid_access_token", null);
        } else {
            boolean content = path.equals("/2/files/upload") || path.equals("/2/files/download");
            JsonNode arg = mapper.readTree(content ? headers.get("dropbox-api-arg") : new String(body, StandardCharsets.UTF_8));
            String name = arg.path("path").asText();
            File file = file(name);
            switch (path) {
                case "/2/files/get_metadata":
                    result = file.exists() ? json(metadata(name, file)) : error("path", "not_found");
                    break;
                case "/2/files/create_folder":
                    result = file.exists() ? error("path", "conflict") : json(metadata(name, mkdirs(file)));
                    break;
                case "/2/files/delete":
                    result = file.exists() ? json(metadata(name, file)) : error("path_lookup", "not_found");
                    delete(file);
                    break;
                case "/2/files/upload":
                    mkdirs(file.getParentFile());
                    Files.write(file.toPath(), body);
                    result = json(metadata(name, file));
                    break;
                case "/2/files/download":
                    if (file.isFile()) {
                        resultHeaders.put("dropbox-api-result", new String(json(metadata(name, file)), StandardCharsets.UTF_8));
                        result = Files.readAllBytes(file.toPath());
                    } else {
                        result = error("path", "not_found");
                    }
                    break;
                default:
                    status = 400;
                    result = ("Unknown API function: " + path).getBytes(StandardCharsets.UTF_8);
            }
            if (result.length > 0 && result[0] == '{' && mapper.readTree(result).has("error_summary")) {
                status = 409;
            }
        }
        StringBuilder response = new StringBuilder("HTTP/1.1 " + status + " Stand-in\r\n");
        for (Map.Entry<String, String> h : resultHeaders.entrySet()) {
            response.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        response.append("content-type: ").append(resultHeaders.isEmpty() ? "application/json" : "application/octet-stream")
                .append("\r\ncontent-length: ").append(result.length).append("\r\nconnection: close\r\n\r\n");
        out.write(response.toString().getBytes(StandardCharsets.UTF_8));
        out.write(result);
        out.flush();
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            String s = head.toString(StandardCharsets.ISO_8859_1);
            if (s.endsWith("\r\n\r\n")) {
                return s.trim();
            }
        }
        throw new IOException("connection closed");
    }

    private static File mkdirs(File dir) {
        dir.mkdirs();
        return dir;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private ObjectNode metadata(String path, File file) {
        ObjectNode node = mapper.createObjectNode();
        node.put(".tag", file.isDirectory() ? "folder" : "file");
        node.put("name", path.substring(path.lastIndexOf('/') + 1));
        node.put("path_lower", path.toLowerCase(Locale.ROOT));
        node.put("path_display", path);
        node.put("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()));
        if (!file.isDirectory()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = format.format(new Date(file.lastModified()));
            node.put("client_modified", time);
            node.put("server_modified", time);
            node.put("rev", String.format("%016x", file.lastModified()));
            node.put("size", file.length());
        }
        return node;
    }

    /** Dropbox's error body: {"error_summary", "error": {".tag": tag, tag: {".tag": reason}}}. */
    private byte[] error(String tag, String reason) throws IOException {
        ObjectNode node = mapper.createObjectNode();
        node.put("error_summary", tag + "/" + (reason == null ? "" : reason + "/"));
        ObjectNode error = node.putObject("error");
        error.put(".tag", tag);
        if (reason != null) {
            error.putObject(tag).put(".tag", reason);
        }
        return json(node);
    }

    private byte[] json(JsonNode node) throws IOException {
        return mapper.writeValueAsBytes(node);
    }
}
