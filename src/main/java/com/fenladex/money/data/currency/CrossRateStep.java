/*
 * Finds a rate for a currency tied to another at a fixed ratio. It fetches the linked currency's
 * rate through the web step and scales that rate by the ratio. The pairs map links a code to its
 * substitute and to the number of its units per substitute unit. A found rate is turned to lie
 * above 1, and the codes are swapped when that happens.
 */
package com.fenladex.money.data.currency;

import android.util.Pair;

import com.fenladex.money.data.DataUtils;

import java.util.HashMap;
import java.util.Map;

class CrossRateStep extends AbstractRateStep {
    private final Map<String,Pair<String,Double>> pairs;
    private final YahooRateStep webRateStep;

    CrossRateStep() {
        pairs = new HashMap<String, Pair<String, Double>>();
        webRateStep = new YahooRateStep();
        pairs.put("BYR", new Pair<String, Double>("BYN", 10000.0));
    }

    // Swaps the codes so that the rate stays above 1
    private void invert() {
        if (rate < 1 && rate > 0) {
            rate = DataUtils.INSTANCE.round(1.0 / rate, 4);
            String c = toCode;
            toCode = fromCode;
            fromCode = c;
        }
    }

    @Override
    public void update() {
        Pair<String,Double> pair = pairs.get(fromCode);
        if (pair != null) {
            webRateStep.setCodes(pair.first, toCode);
            webRateStep.fetchRate();
            if (webRateStep.hasRate()) {
                // Example: a web rate of 0.5 becomes 0.5 / 10000 = 0.00005, which invert turns
                // into 20000 while swapping the codes.
                rate = webRateStep.getRate() / pair.second;
                invert();
                rate = DataUtils.INSTANCE.round(rate, 4);
            }
        }
        else {
            pair = pairs.get(toCode);
            if (pair != null) {
                webRateStep.setCodes(fromCode, pair.first);
                webRateStep.fetchRate();
                if (webRateStep.hasRate()) {
                    // Here the ratio multiplies instead: a web rate of 2 becomes 2 * 10000 =
                    // 20000, already above 1, so invert leaves the codes alone.
                    rate = DataUtils.INSTANCE.round(webRateStep.getRate() * pair.second, 4);
                    invert();
                }
            }
        }
    }
}
