/*
 * Wraps one store purchase: the item type, JSON and signature are kept exactly as passed, and the
 * product id and purchase token are parsed from that JSON once, at construction, into final
 * fields.
 */
package com.pridaria.pirates.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reported it: its JSON and the store's signature over that JSON.
 */
public class Purchase
{
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
    {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Malformed JSON throws JSONException, so no object is built; a missing key gives
        // optString's empty-string default.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() { return mItemType; }

    public String getOriginalJson() { return mOriginalJson; }

    public String getSignature() { return mSignature; }

    public String getSku() { return mSku; }

    public String getToken() { return mToken; }

    @Override
    public String toString() { return "Purchase(" + mItemType + "): " + mOriginalJson; }
}
