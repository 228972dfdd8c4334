/*
 * Looks up a built-in rate between two codes without any network call. The table is keyed by the
 * first code, and its entries give the second code and the rate. When only the reverse pair is in
 * the table, update swaps the codes and uses that rate. So BYR to BYN comes back as BYN to BYR at
 * 10000.
 */
package com.fenladex.money.data.currency;

import java.util.Collections;
import java.util.List;
import java.util.Map;

class FixedRateStep extends AbstractRateStep {
    private static class RateEntry {
        final String currencyCode;
        public final double rate;
        RateEntry(String code, double rate) {
            this.currencyCode = code;
            this.rate = rate;
        }
    }

    private final Map<String, List<RateEntry>> rates;

    FixedRateStep() {
        rates = new android.support.v4.util.ArrayMap<>();
        rates.put("BYN", Collections.singletonList(new RateEntry("BYR", 10000.0)));
    }

    /**
     * Returns the rate of the first entry for the pair, or null when the from code has no entries
     * or none of them names the to code.
     */
    private Double findRate(String fromCode, String toCode) {
        Double r = null;
        List<RateEntry> entries = rates.get(fromCode);
        if (entries != null)  {
            for (RateEntry re : entries) {
                if (re.currencyCode.equals(toCode)) {
                    r = re.rate;
                    break;
                }
            }
        }
        return r;
    }

    @Override
    public void update() {
        Double rate = findRate(fromCode, toCode);
        if (rate != null) {
            this.rate = rate;
        }
        else {
            rate = findRate(toCode, fromCode);
            if (rate != null) {
                String t = fromCode;
                fromCode = toCode;
                toCode = t;
                this.rate = rate;
            }
        }
    }
}
