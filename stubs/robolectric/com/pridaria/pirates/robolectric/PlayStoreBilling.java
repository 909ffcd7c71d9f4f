/*
 * Stand-in for the Play Store's in-app billing service on the device, which the tests install. It
 * answers from a catalogue of products that a test adds and owns nothing. Every purchase screen
 * is answered unpaid (cancelled), until a test's own call to sellWith lets it sell, signing each
 * sale with that test's private key.
 */
package com.pridaria.pirates.robolectric;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBilling extends IInAppBillingService.Stub
{
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    /** Owned purchases by token: the purchase's JSON and its signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private PrivateKey sellingKey;
    private String pendingSku;
    private String pendingPayload;
    private int orders;

    /** Makes a new store the device's billing service, found and bound as the app asks. */
    public static PlayStoreBilling install()
    {
        Application app = RuntimeEnvironment.getApplication();
        PlayStoreBilling store = new PlayStoreBilling();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
            new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
        return store;
    }

    public void addProduct(String sku, String title, String description, String price, long priceMicros, String currency) throws JSONException
    {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
            .put("description", description).put("price", price).put("price_amount_micros", priceMicros)
            .put("price_currency_code", currency).toString());
    }

    /** From now on purchases are paid, each signed with key (SHA1withRSA). */
    public void sellWith(PrivateKey key)
    {
        sellingKey = key;
    }

    /**
     * A sale, also one made outside the app such as on another device: the player owns sku from
     * now on. Returns the purchase's JSON and signature.
     */
    public synchronized String[] sell(String sku, String payload) throws Exception
    {
        String token = "token-" + (++orders);
        String json = new JSONObject().put("orderId", "GPA.stand-in-" + orders).put("packageName", RuntimeEnvironment.getApplication().getPackageName())
            .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
            .put("developerPayload", payload).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(sellingKey);
        signer.update(json.getBytes("UTF-8"));
        String[] purchase = { json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP) };
        owned.put(token, purchase);
        return purchase;
    }

    public synchronized boolean owns(String sku)
    {
        for (String[] purchase : owned.values())
            if (purchase[0].contains("\"productId\":\"" + sku + "\"")) return true;
        return false;
    }

    /**
     * The player's answer on the last purchase screen, delivered to the activity that opened it:
     * cancelled, or paid once sellWith has been called.
     */
    public void answerPurchaseScreen(Activity activity, int requestCode) throws Exception
    {
        Intent data = new Intent();
        if (sellingKey == null || pendingSku == null)
        {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, data);
            return;
        }
        String[] purchase = sell(pendingSku, pendingPayload);
        data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        pendingSku = null;
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, data);
    }

    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        if (!catalogue.containsKey(sku)) return response(ITEM_UNAVAILABLE);
        if (owns(sku)) return response(ITEM_ALREADY_OWNED);
        pendingSku = sku;
        pendingPayload = developerPayload;
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
            new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] purchase : owned.values())
        {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle response(int code)
    {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
