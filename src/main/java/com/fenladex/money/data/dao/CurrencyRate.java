package com.fenladex.money.data.dao;

/**
 * Exchange rate from sourceCurrencyCode to destCurrencyCode: 1 unit of the source is rate units
 * of the destination.
 */
public class CurrencyRate {

    private Long id;
    private java.util.Date date;
    private String sourceCurrencyCode;
    private String destCurrencyCode;
    private Double rate;

    public CurrencyRate() {
    }

    public CurrencyRate(Long id) {
        this.id = id;
    }

    public CurrencyRate(Long id, java.util.Date date, String sourceCurrencyCode, String destCurrencyCode, Double rate) {
        this.id = id;
        this.date = date;
        this.sourceCurrencyCode = sourceCurrencyCode;
        this.destCurrencyCode = destCurrencyCode;
        this.rate = rate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public String getSourceCurrencyCode() {
        return sourceCurrencyCode;
    }

    public void setSourceCurrencyCode(String sourceCurrencyCode) {
        this.sourceCurrencyCode = sourceCurrencyCode;
    }

    public String getDestCurrencyCode() {
        return destCurrencyCode;
    }

    public void setDestCurrencyCode(String destCurrencyCode) {
        this.destCurrencyCode = destCurrencyCode;
    }

    public Double getRate() {
        return rate;
    }

    public void setRate(Double rate) {
        this.rate = rate;
    }

    /**
     * Converts amount into currencyCode: multiplied by the rate when currencyCode is the
     * destination currency, divided by it otherwise (into the source currency). For example, a
     * USD to EUR rate of 0.5 turns 10 into 5 for "EUR" and into 20 for "USD".
     */
    public double convertTo(double amount, String currencyCode) {
        if (currencyCode.equals(destCurrencyCode)) {
            return amount * rate;
        }
        return amount / rate;
    }

    /** Whether this rate is the one from source to dest (the order counts). */
    public boolean same(String source, String dest) {
        return source.equals(sourceCurrencyCode) && dest.equals(destCurrencyCode);
    }

}
