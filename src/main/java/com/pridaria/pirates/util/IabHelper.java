/*
 * Binds to the store's billing service, checks support, then lets the caller query owned products
 * and listings, buy, and consume. startSetup must succeed first; until then, and after disposal,
 * notSetUp turns every request into an IABHELPER_NOT_SET_UP result. flagStartAsync and
 * flagEndAsync allow one operation at a time, throwing IabAsyncInProgressException on overlap, and
 * a dispose asked for mid-operation waits until that operation ends. Queries and consumes run on a
 * fresh thread and post their result through the main-looper handler, while a purchase is started
 * by launchPurchaseFlow and finished when the activity passes its result to handleActivityResult.
 */
package com.pridaria.pirates.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3) for one-off products. Queries and
 * consumes run on a background thread; every listener is called on the UI thread. Each purchase
 * is reported only when its signature verifies against the app's public key.
 */
public class IabHelper
{
    private static final String TAG = "IabHelper";
    /**
     * The billing API version sent with every call to the service.
     */
    private static final int API_VERSION = 3;

    /**
     * Store response codes are zero or positive, while the helper's own codes start at -1001, so
     * the two can never collide.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_NOT_SET_UP = -1006;

    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so every posted listener call runs on the UI thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * True only after isBillingSupported has answered OK; dispose clears it again.
     */
    private boolean mSetupDone;
    /**
     * Set by dispose and never cleared, so a disposed helper stays unusable.
     */
    private boolean mDisposed;
    /**
     * Set when disposal is asked for mid-operation; flagEndAsync acts on it.
     */
    private boolean mDisposeAfterAsync;
    /**
     * Read and written only inside synchronized methods; it stays true from the start of a query,
     * consume or purchase until that operation ends.
     */
    private boolean mAsyncInProgress;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Remembered so handleActivityResult can recognise the purchase screen's result.
     */
    private int mRequestCode;
    /**
     * Set only while a purchase is waiting for its result; null otherwise.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation starts while another is still running. */
    public static class IabAsyncInProgressException extends Exception
    {
        public IabAsyncInProgressException(String message) { super(message); }
    }

    public IabHelper(Context ctx, String base64PublicKey)
    {
        // Keeps the application context, not the caller's, so the service binding is tied to the
        // app rather than to one activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }

    private void logDebug(String msg)
    {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /**
     * Binds to the store's billing service and checks that it sells in-app products. Without
     * the service on the device, setup fails as billing unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        Intent intent = new Intent(BIND_ACTION);
        // Limits the bind to the store's own package.
        intent.setPackage(STORE_PACKAGE);
        // With no matching service the listener is called at once, on the caller's thread.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty())
        {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // A helper disposed before the connection arrived ignores it and never calls the
                // listener.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try
                {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // Any response other than OK leaves setup undone, and the listener receives
                    // the store's code.
                    mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 not supported.");
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up billing.");
                }
                logDebug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }

            public void onServiceDisconnected(ComponentName name)
            {
                mService = null;
            }
        };
        // Binding is asynchronous; onServiceConnected is called later on the main thread.
        mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public boolean isSetupDone()
    {
        return mSetupDone;
    }

    /**
     * Disposes now, or as soon as the asynchronous operation in progress ends.
     */
    public synchronized void disposeWhenFinished()
    {
        // A dispose asked for during a consume, for example, waits until that consume's
        // flagEndAsync.
        if (mAsyncInProgress) mDisposeAfterAsync = true;
        else dispose();
    }

    private synchronized void dispose()
    {
        logDebug("Disposing.");
        mSetupDone = false;
        // Unbinds only if a connection was set up, which startSetup skips when no billing service
        // is found.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
        mDisposed = true;
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException
    {
        // The check and the set happen inside one synchronized method, so two threads can never
        // both start an operation.
        if (mAsyncInProgress) throw new IabAsyncInProgressException("Can't start " + operation + ": another operation is in progress.");
        mAsyncInProgress = true;
    }

    private synchronized void flagEndAsync()
    {
        mAsyncInProgress = false;
        // Deferred disposal happens here, on whatever thread ends the operation, which for queries
        // and consumes is the background thread.
        if (mDisposeAfterAsync) dispose();
    }

    /** A result for an operation asked of a helper that isn't set up, or null when it is. */
    private IabResult notSetUp(String operation)
    {
        // Ready means setup succeeded and the helper has not been disposed since.
        if (mSetupDone && !mDisposed) return null;
        return new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up; can't " + operation + ".");
    }

    private void runInBackground(final Runnable work)
    {
        // Each operation gets its own new thread, named after TAG.
        new Thread(work, TAG).start();
    }

    private void postToUi(Runnable r)
    {
        mUiHandler.post(r);
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
    {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Finds the products owned and, with querySkuDetails, the listings of moreItemSkus. The game
     * sells no subscriptions, so moreSubsSkus is not asked for.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
        throws IabAsyncInProgressException
    {
        final IabResult notReady = notSetUp("query inventory");
        if (notReady != null)
        {
            // Even the not-ready result is posted, so this listener always runs later, on the UI
            // thread.
            postToUi(new Runnable() { public void run() { listener.onQueryInventoryFinished(notReady, null); } });
            return;
        }
        flagStartAsync("query inventory");
        // The list is copied, so changes the caller makes afterwards cannot reach the background
        // thread.
        final ArrayList<String> skus = moreItemSkus == null ? null : new ArrayList<String>(moreItemSkus);
        runInBackground(new Runnable()
        {
            public void run()
            {
                Inventory inv = new Inventory();
                IabResult result;
                try
                {
                    int response = queryPurchases(inv);
                    // Listings are asked for only when purchases came back OK, querySkuDetails is
                    // true and there is at least one id.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && skus != null && !skus.isEmpty())
                        response = querySkuDetails(inv, skus);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
                }
                catch (JSONException e)
                {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // The operation ends before the result is posted, so the listener may start
                // another operation from inside its callback.
                flagEndAsync();
                final IabResult finalResult = result;
                // The listener receives no inventory on failure, not even a partial one.
                final Inventory finalInv = result.isSuccess() ? inv : null;
                postToUi(new Runnable()
                {
                    public void run()
                    {
                        // A helper disposed between the end of the work and this post skips the
                        // callback.
                        if (!mDisposed) listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        });
    }

    /** Adds each owned purchase whose signature verifies; the others are left out. */
    private int queryPurchases(Inventory inv) throws RemoteException, JSONException
    {
        // The continuation token is null, so only the first page of owned purchases is read.
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // A response of OK without both lists counts as a bad response.
        if (data == null || signatures == null) return IABHELPER_BAD_RESPONSE;
        // Purchase data and signatures are paired by index.
        for (int i = 0; i < data.size(); i++)
        {
            if (verifyPurchase(data.get(i), signatures.get(i)))
                inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
            else
                Log.w(TAG, "Purchase signature verification failed, not adding: " + data.get(i));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, ArrayList<String> skus) throws RemoteException, JSONException
    {
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if (list == null)
        {
            int response = details.getInt("RESPONSE_CODE");
            // A missing list with an OK code means the bundle is malformed; any other code is the
            // store's error and is passed on unchanged.
            return response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response;
        }
        // A JSONException while parsing a listing propagates to queryInventoryAsync, which reports
        // it as IABHELPER_BAD_RESPONSE.
        for (String json : list) inv.addSkuDetails(new SkuDetails(json));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Opens the store's purchase screen; its answer comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
        throws IabAsyncInProgressException
    {
        IabResult notReady = notSetUp("buy");
        if (notReady != null)
        {
            // Unlike queries and consumes, every listener call on this path runs on the caller's
            // thread.
            listener.onIabPurchaseFinished(notReady, null);
            return;
        }
        // The operation stays in progress until handleActivityResult receives the screen's answer;
        // starting another one before then throws.
        flagStartAsync("purchase");
        try
        {
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                // Each failure path ends the operation before calling the listener, so the
                // listener can retry straight away.
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Stored before the screen opens, so handleActivityResult can match its result.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // An empty fill-in intent with no flags: the store's intent is sent unchanged.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (IntentSender.SendIntentException e)
        {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
        catch (RemoteException e)
        {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Takes the purchase screen's answer. Returns false for a result that isn't the purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Also returns false when no purchase is pending, for example for a second result carrying
        // the same request code.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // The listener is cleared and the operation ended before any outcome is reported, so a
        // repeated result is turned away by the check above.
        flagEndAsync();

        if (resultCode == Activity.RESULT_CANCELED)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null);
            return true;
        }
        // With data present, a missing RESPONSE_CODE extra counts as OK; a null intent counts as a
        // bad response.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK)
        {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // A purchase whose signature fails is never handed to the listener.
        if (!verifyPurchase(purchaseData, signature))
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
            return true;
        }
        try
        {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
        }
        catch (JSONException e)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /**
     * Uses up a purchase at the store, so that the product can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
    {
        final IabResult notReady = notSetUp("consume");
        if (notReady != null)
        {
            postToUi(new Runnable() { public void run() { listener.onConsumeFinished(purchase, notReady); } });
            return;
        }
        flagStartAsync("consume");
        runInBackground(new Runnable()
        {
            public void run()
            {
                IabResult result;
                try
                {
                    // The store identifies the purchase to consume by its token.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                // Ends the operation before posting, just as queryInventoryAsync does.
                flagEndAsync();
                final IabResult finalResult = result;
                postToUi(new Runnable()
                {
                    public void run()
                    {
                        if (!mDisposed) listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        });
    }

    /**
     * True when signature is the store's SHA1withRSA signature of signedData under the app's key.
     */
    private boolean verifyPurchase(String signedData, String signature)
    {
        // An empty purchase, signature or key counts as unverified without trying.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) return false;
        try
        {
            // The key is decoded from the base64 X.509 form given to the constructor, once for
            // every verification.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            // Any failure, such as bad base64 or a key that cannot be parsed, counts as
            // unverified.
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
