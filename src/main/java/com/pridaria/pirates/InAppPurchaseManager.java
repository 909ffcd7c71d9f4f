/*
 * Wraps an IabHelper in static state so the game can query Google Play products, buy them, and
 * pass purchase receipts back for checking. Init builds the helper and starts asynchronous setup.
 * When setup succeeds, an inventory query runs, and the same inventory listener handles later
 * queries from RequestProductInfo or QueryInventory. That listener narrows the requested product
 * names to those the store describes and records any owned purchase, so the indexed getters and
 * RequestPurchaseProduct all read one list. Purchase results set a status that the caller polls
 * and clears. DeInit nulls the helper, and each listener checks for that before acting.
 */
package com.pridaria.pirates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pridaria.pirates.util.IabHelper;
import com.pridaria.pirates.util.IabHelper.IabAsyncInProgressException;
import com.pridaria.pirates.util.IabResult;
import com.pridaria.pirates.util.Inventory;
import com.pridaria.pirates.util.Purchase;
import com.pridaria.pirates.util.SkuDetails;

import java.util.ArrayList;

import org.json.JSONException;

public class InAppPurchaseManager
{
	private static final String TAG = "InAppPurchaseManager";

	private static InAppPurchaseManager instance;
	/**
	 * Cast to Activity by RequestProductInfo, RequestPurchaseProduct and
	 * RemoveTransactionReceiptData, so Init must be given an Activity context or those casts throw
	 * ClassCastException.
	 */
	private static Context mContext;
	private static String mSignatureBase64;
	private static IabHelper mHelper;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	/**
	 * Latest inventory, replaced only when the listener gets a non-null inventory while the query
	 * list exists; every product getter reads its SkuDetails from here.
	 */
	private static Inventory mInventory;

	/**
	 * Product names the caller wants priced, filled by AddQueryProduct and passed to
	 * queryInventoryAsync by RequestProductInfo and QueryInventory.
	 */
	private static ArrayList<String> mQueryProductList;
	/**
	 * The entries of mQueryProductList, in the same order, that the last inventory had details
	 * for; the nIndex argument of every getter indexes this list.
	 */
	private static ArrayList<String> mProductList;
	/**
	 * Set true after the first inventory that passes the listener's guards and not reset anywhere
	 * here, so it stays true across later queries and across DeInit.
	 */
	private static boolean mProductInfoAvailable; 

	static final int PURCHASE_STATUS_NONE = 0;
	static final int PURCHASE_STATUS_SUCCEEDED = 1;
	static final int PURCHASE_STATUS_FAILED = 2;
	static final int PURCHASE_STATUS_CANCELLED = 3;
	static final int PURCHASE_STATUS_PENDING = 4;
	/**
	 * Written when a purchase finishes or an owned item is found, and read through
	 * GetPurchaseStatus; ClearPurchaseStatus sets it back to NONE so the next result can be told
	 * apart.
	 */
	private static int mPurchaseStatus = PURCHASE_STATUS_NONE;

	/**
	 * The single purchase held for receipt retrieval and consumption; RecordTransaction will not
	 * replace it while it is non-null.
	 */
	private static Purchase mTransactionPurchase;

	/**
	 * False before Init, after DeInit, and until the asynchronous setup has finished.
	 */
	public static boolean IsSetupDone()
	{
		if (mHelper == null) return false;
		return mHelper.isSetupDone();
	}

	public static int GetPurchaseStatus() { return mPurchaseStatus; }
	public static void ClearPurchaseStatus() { mPurchaseStatus = PURCHASE_STATUS_NONE; }

	/**
	 * The constructor stores everything in static fields, so the new object need not be kept.
	 */
	public static void Init(Context ctx, String signatureBase64)
	{
		// Create the helper, passing it our context and the public key to verify signatures with
		new InAppPurchaseManager(ctx, signatureBase64);
	}

	/**
	 * Once mHelper is null, pending listener callbacks return early, and the methods that check it
	 * return their defaults until Init runs again.
	 */
	public static void DeInit()
	{
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null)
		{
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}

	InAppPurchaseManager(Context ctx, String signatureBase64)
	{
		InAppPurchaseManager.instance = this;
		mContext = ctx;
		mSignatureBase64 = signatureBase64;
		// A second Init resets the status and builds fresh lists, discarding earlier query
		// products and results.
		mPurchaseStatus = PURCHASE_STATUS_NONE;
	
		mQueryProductList = new ArrayList<String>();
		mProductList = new ArrayList<String>();

		// Create the helper, passing it our context and the public key to verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(mContext, mSignatureBase64);

		// enable debug logging
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				Log.d(TAG, "Setup finished.");

				// On failure no inventory query runs, so product info stays unavailable until
				// QueryInventory or RequestProductInfo is called after setup.
				if (!result.isSuccess())
				{
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				try
				{
					// Queries with the listener alone, without the caller's product list; the same
					// listener that handles later queries processes the result.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
				catch (IabAsyncInProgressException e)
				{
					complain("Error querying inventory. Another async operation in progress.");
				}
			}
		});
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d(TAG, "-- Query inventory finished. --");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			if (result.isFailure())
			{
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "-- Query inventory was successful. --");
			
			// make sure the info we want, is in the inventory
			// before we update our local list
			if(inventory != null)
			{
				// If either the inventory or the query list is null, nothing is updated, including
				// mProductInfoAvailable.
				if(mQueryProductList != null)
				{
					// clear all current entries
					mProductList.clear();

					// save the inventory
					mInventory = inventory;

					// create our new working list
					for(int i=0; i < mQueryProductList.size(); i++)
					{
						// Example: a query list of coins, gems, map with details only for coins
						// and map gives mProductList coins, map, so index 1 is map.
						String strProduct = mQueryProductList.get(i);
						SkuDetails details = mInventory.getSkuDetails(strProduct);
						if(details != null)
						{
							mProductList.add(strProduct);
						}
					}

					for(int i=0; i < mProductList.size(); i++)
					{
						String strProduct = mProductList.get(i);
						Purchase transaction = mInventory.getPurchase(strProduct);
						if (transaction != null)
						{
							// An owned item is recorded as if just bought, so an unconsumed
							// earlier purchase sets SUCCEEDED and becomes the held receipt; while
							// one is held, others are dropped by RecordTransaction.
							CompleteTransaction(transaction);
						}
					}

					mProductInfoAvailable = true;
				}
			}
		}
	};

	// Callback for when a purchase is finished
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "== Purchase finished: " + result + ", purchase: " + purchase + " ==");

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			// the user cancelled the purchase
			if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
			{
				// Handle errors
				complain("Error purchasing: " + result);
				// A user cancel is tested before isFailure so it is reported as CANCELLED rather
				// than FAILED; the purchase argument may be null, and neither handler reads it.
				CancelledTransaction(purchase);
				return;
			}
			else if (result.isFailure()) 
			{
				// Handle errors
				complain("Error purchasing: " + result);
				FailedTransaction(purchase);
				return;
			}

			// SUCCEEDED is set even when RecordTransaction keeps an older held purchase instead of
			// this one.
			mPurchaseStatus = PURCHASE_STATUS_SUCCEEDED;
			Log.d(TAG, "== Purchase successful. ==");

			CompleteTransaction(purchase);
		}
	};

	// Called when consumption is complete
	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			Log.d(TAG, "++ Consumption finished. Purchase: " + purchase + ", result: " + result + " ++");

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			// Consumption only logs; neither status nor the held purchase changes, since
			// RemoveTransactionReceiptData cleared the purchase when it started the consume.
			if (result.isSuccess()) 
			{
				Log.d(TAG, "++ Consumption successful. Provisioning. ++");
			}
			else 
			{
				complain("Error while consuming: " + result);
			}

			Log.d(TAG, "++ End consumption flow. ++");
		}
	};

	/**
	 * True when the helper took the result as its purchase flow; false with no helper, so the
	 * activity should handle the result itself.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+ data);
    	
		if (mHelper == null) return false;

    	// Pass on the activity result to the helper for handling
    	return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	static void complain(String message)
	{
		Log.e(TAG, "**** Pirates Error: " + message);
	}

	/**
	 * The purchase is recorded before the status is set, so when SUCCEEDED is seen the receipt
	 * getters already return the held purchase.
	 */
	private static void CompleteTransaction(Purchase purchase)
	{
		Log.d(TAG, "CompleteTransaction");

		RecordTransaction(purchase);

		mPurchaseStatus = PURCHASE_STATUS_SUCCEEDED;
	}

	private static void FailedTransaction(Purchase purchase)
	{
		Log.d(TAG, "FailedTransaction");
	
		mPurchaseStatus = PURCHASE_STATUS_FAILED;
	}

	private static void CancelledTransaction(Purchase purchase)
	{
		Log.d(TAG, "CancelledTransaction");
	
		mPurchaseStatus = PURCHASE_STATUS_CANCELLED;
	}

	public static void ClearQueryProducts()
	{
		if (mHelper == null) return;
		if (mQueryProductList == null) return;

		mQueryProductList.clear();
	}

	/**
	 * Ignored before Init and after DeInit; additions take effect at the next RequestProductInfo
	 * or QueryInventory.
	 */
	public static void AddQueryProduct(String productName)
	{
		if (mHelper == null) return;
		if (productName == null) return;
		if (mQueryProductList == null) return;

		mQueryProductList.add(new String(productName));
	}

	/**
	 * Counts only products the store returned details for, not everything added with
	 * AddQueryProduct.
	 */
	public static int GetNumProducts()
	{
		if (mHelper == null) return 0;
		if (mProductList == null) return 0;

		return mProductList.size();
	}

	/**
	 * Posts the query to the UI thread and returns at once; IsProductInfoAvailable may already be
	 * true from an earlier query, so it does not show that this query finished.
	 */
	public static void RequestProductInfo()
	{
		if (mHelper == null) return;
		if (mQueryProductList == null) return;

		((Activity)mContext).runOnUiThread(new Runnable()
		{
			public void run()
			{
				// run the query on the UI thread
				try
				{
					// The true asks for product details, which the listener needs to build
					// mProductList; the null passes no subscription names.
					mHelper.queryInventoryAsync(true, mQueryProductList, null, mGotInventoryListener);
				}
				catch (IabAsyncInProgressException e)
				{
					complain("Error querying inventory. Another async operation in progress.");
				}
			}
		});
	}

	public static boolean IsProductInfoAvailable()
	{
		if (mHelper == null) return false;

		return mProductInfoAvailable;
	}

	/**
	 * nIndex must be from 0 to GetNumProducts() - 1, or ArrayList.get throws; returns null until
	 * product info is available. The next four getters follow the same lookup.
	 */
	public static String GetProductTitle(int nIndex)
	{
		if (!mProductInfoAvailable) return null;
		if (mInventory == null) return null;
	
		String itemProduct = mProductList.get(nIndex);
		if (itemProduct != null)
		{
			SkuDetails details = mInventory.getSkuDetails(itemProduct);
			if(details != null)
			{
				String strTitle = details.getTitle();
				return strTitle;
			}
		}

		return null;
	}

	public static String GetProductDescription(int nIndex)
	{
		if (!mProductInfoAvailable) return null;
		if (mInventory == null) return null;
	
		String itemProduct = mProductList.get(nIndex);
		if (itemProduct != null)
		{
			SkuDetails details = mInventory.getSkuDetails(itemProduct);
			if(details != null)
			{
				String strDescription = details.getDescription();
				return strDescription;
			}
		}

		return null;
	}

	public static String GetProductPrice(int nIndex)
	{
		if (!mProductInfoAvailable) return null;
		if (mInventory == null) return null;
	
		String itemProduct = mProductList.get(nIndex);
		if (itemProduct != null)
		{
			SkuDetails details = mInventory.getSkuDetails(itemProduct);
			if(details != null)
			{
				String strPrice = details.getPrice();
				return strPrice;
			}
		}

		return null;
	}

	public static int GetProductPriceRaw(int nIndex)
	{
		if (!mProductInfoAvailable) return 0;
		if (mInventory == null) return 0;
	
		String itemProduct = mProductList.get(nIndex);
		if (itemProduct != null)
		{
			SkuDetails details = mInventory.getSkuDetails(itemProduct);
			if(details != null)
			{
				// priceAmountMicros is the price times one million; for example, 0.99 is 990000
				// and is returned as 990000.
				long priceMicros = details.getPriceAmountMicros();
				return (int)priceMicros;
			}
		}

		return 0;
	}

	public static String GetProductCurrencyCode(int nIndex)
	{
		if (!mProductInfoAvailable) return null;
		if (mInventory == null) return null;
	
		String itemProduct = mProductList.get(nIndex);
		if (itemProduct != null)
		{
			SkuDetails details = mInventory.getSkuDetails(itemProduct);
			if(details != null)
			{
				String strPriceCurrencyCode = details.getPriceCurrencyCode();
				return strPriceCurrencyCode;
			}
		}

		return null;
	}

	public static String GetProductIdentifier(int nIndex)
	{
		if (!mProductInfoAvailable) return null;
		if (mInventory == null) return null;

		String itemProduct = mProductList.get(nIndex);
		if (itemProduct != null)
		{
			SkuDetails details = mInventory.getSkuDetails(itemProduct);
			if(details != null)
			{
				String strProductId = details.getSku();
				return strProductId;
			}
		}

		return null;
	}

    /**
     * The item bought is the one at nIndex in mProductList, while strProductId is passed as the
     * flow's extra data; the result arrives through onActivityResult and
     * mPurchaseFinishedListener.
     */
    public static void RequestPurchaseProduct(String strProductId, int nIndex)
    {
        if (!mProductInfoAvailable) return;
        if (mInventory == null) return;

        String productId = mProductList.get(nIndex);

        if (productId != null)
        {
            try
            {
                // launch the purchase UI flow.
                // We will be notified of completion via mPurchaseFinishedListener
                mHelper.launchPurchaseFlow(
                        (Activity) mContext,
                        productId,
                        RC_REQUEST,
                        mPurchaseFinishedListener,
                        strProductId);
            }
            catch (IabAsyncInProgressException e)
            {
                complain("Error querying inventory. Another async operation in progress.");
            }
        }
    }

	/**
	 * Unlike RequestProductInfo, this calls the helper on the caller's thread.
	 */
	public static void QueryInventory()
	{
		if (mHelper == null) return;
		if (mQueryProductList == null) return;

		try
		{
			mHelper.queryInventoryAsync(true, mQueryProductList, null, mGotInventoryListener);
		}
		catch (IabAsyncInProgressException e)
		{
			complain("Error querying inventory. Another async operation in progress.");
		}
	}

	/**
	 * Consumes the held purchase so the item can be bought again and RecordTransaction can accept
	 * the next purchase.
	 */
	public static void RemoveTransactionReceiptData()
	{
		Log.d(TAG, "RemoveTransactionReceiptData");

		if (mHelper == null) return;
        if (mTransactionPurchase == null) return;

		((Activity)mContext).runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Checked again because the field can change between posting the runnable and
					// running it.
					if(mTransactionPurchase != null)
					{
						mHelper.consumeAsync(mTransactionPurchase, mConsumeFinishedListener);
						// Cleared as soon as the consume starts, before it finishes, so the
						// receipt getters return null from here on.
						mTransactionPurchase = null;
					}
					else
					{
						Log.d(TAG, "consumeAsync - Failed to find purchase in mInventory!");
					}
				}
				catch (IabAsyncInProgressException e)
				{
					complain("Error consuming gas. Another async operation in progress.");
				}
			}
		});
	}

	/**
	 * The held purchase's raw JSON and, below, its signature, for checking outside this class;
	 * both are null when nothing is held.
	 */
	public static String GetTransactionJsonData()
	{
        if (mTransactionPurchase == null) return null;

		return mTransactionPurchase.getOriginalJson();
	}

	public static String GetTransactionSignatureData()
	{
        if (mTransactionPurchase == null) return null;

		return mTransactionPurchase.getSignature();
	}

	private static void RecordTransaction(Purchase purchase)
	{
		Log.d(TAG, "RecordTransaction");

		// While a purchase is held, later ones are logged and dropped, so only
		// RemoveTransactionReceiptData makes room.
		if(mTransactionPurchase != null)
		{
			complain("mTransactionPurchase already exists!");
			return;
		}
		mTransactionPurchase = null;

		try
        {
            // attempt to create a Purchase object from the data
            // based on the JSON data and signature
            mTransactionPurchase = new Purchase(
                    purchase.getItemType(),
                    purchase.getOriginalJson(),
                    purchase.getSignature());
        }

        catch (JSONException e)
        {
            complain("Failed to parse purchase data.");
        }
	}
}
