package com.fenladex.money.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the exchange-rate quote server that data/currency/YahooRateStep asks, written from its query:
 * GET &lt;server&gt;?s=&lt;FROM&gt;&lt;TO&gt;=X&amp;f=sl1d1t1ba&amp;e=.csv, answered with the CSV line
 * "FROMTO=X",rate,date,time,bid,ask. It answers from the table of rates it is given ("USDEUR" -&gt; 0.9123); a pair
 * not in the table gets the line the old service gave for unknown symbols ("FROMTO=X",N/A,...). It serves on
 * 127.0.0.1 at a free port and sets the setting money.rateServer, which YahooRateStep reads, to its address.
 */
public final class RateStandIn implements Closeable {

    public static final String SERVER_SETTING = "money.rateServer";
    private static final Pattern SYMBOL = Pattern.compile("s=([A-Z]{3})([A-Z]{3})=X");

    private final HttpServer server;
    /** The symbols asked, in order, e.g. "USDEUR". */
    public final List<String> asked = new ArrayList<>();

    public RateStandIn(Map<String, Double> rates) throws IOException {
        final Map<String, Double> table = new HashMap<>(rates);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/d/quotes.csv", exchange -> {
            Matcher m = SYMBOL.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            String symbol = m.find() ? m.group(1) + m.group(2) : "";
            synchronized (asked) {
                asked.add(symbol);
            }
            Double rate = table.get(symbol);
            String line = "\"" + symbol + "=X\"," + (rate == null ? "N/A,\"N/A\",\"N/A\",N/A,N/A"
                    : rate + ",\"12/16/2026\",\"10:00pm\"," + rate + "," + rate) + "\r\n";
            byte[] body = line.getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().add("Content-Type", "text/csv");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(SERVER_SETTING, "http://127.0.0.1:" + server.getAddress().getPort() + "/d/quotes.csv");
    }

    @Override
    public void close() {
        System.clearProperty(SERVER_SETTING);
        server.stop(0);
    }
}
