/*
 * Parses one product listing from JSON once, in the constructor, into final fields that the
 * getters return unchanged.
 */
package com.pridaria.pirates.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing, parsed from the store's JSON.
 */
public class SkuDetails
{
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    public SkuDetails(String json) throws JSONException
    {
        // Malformed JSON throws JSONException and no object is built; missing string keys read as
        // empty strings rather than null.
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
        // optLong gives 0 when the key is absent or not numeric; the amount is in millionths of
        // the currency unit, so 990000 means 0.99.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() { return mSku; }

    public String getTitle() { return mTitle; }

    public String getDescription() { return mDescription; }

    public String getPrice() { return mPrice; }

    public long getPriceAmountMicros() { return mPriceAmountMicros; }

    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
}
