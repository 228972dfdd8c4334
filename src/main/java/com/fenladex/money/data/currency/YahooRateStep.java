package com.fenladex.money.data.currency;

import com.fenladex.money.data.DataUtils;

import java.net.URL;
import java.net.URLConnection;

class YahooRateStep extends AbstractRateStep {
    /**
     * The rate is the second comma-separated field, rounded to 4 places. With fewer than two
     * fields, or text that is not a number, the rate is left unchanged.
     */
    private void parseQuote(String resp) {
        String[] split = resp.split(",");
        if (split.length >= 2) {
            String sl1 = split[1];
            try {
                rate = Double.parseDouble(sl1);
                rate = DataUtils.INSTANCE.round(rate, 4);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setCodes(String fromCode, String toCode) {
        super.setCodes(fromCode, toCode);
    }

    /**
     * When the retry finds a rate the codes stay swapped, so callers must read them back.
     */
    @Override
    public void update() {
        fetchRate();
        // Retry with the reversed pair when no rate or a rate below 1 was found
        if (rate == null || rate < 1.0) {
            Double first = rate;
            rate = null;
            String code = fromCode;
            fromCode = toCode;
            toCode = code;

            fetchRate();
            // No reversed rate: the first rate stands with its own codes
            if (rate == null) {
                toCode = fromCode;
                fromCode = code;
                rate = first;
            }
        }
    }

    void fetchRate() {
        try {
            // Both codes form one symbol. For example, USD and EUR give "USDEUR=X".
            // The system property money.rateServer points the request at another server.
            String url = String.format("%s?s=%s%s=X&f=sl1d1t1ba&e=.csv", System.getProperty("money.rateServer", "http://finance.yahoo.com/d/quotes.csv"), fromCode, toCode);
            URL cu = new URL(url);
            URLConnection con = cu.openConnection();
            try (java.io.InputStream in = con.getInputStream()) {
                String resp = org.apache.commons.io.IOUtils.toString(in);
                parseQuote(resp);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
