/*
 * Connects to Google Play Billing, lists two in-app products, runs the purchase flow and turns
 * finished purchases into licence changes in CAppInfo. init builds the BillingClient once and
 * starts the connection. After a successful setup, querySkuDetails asks for product details, which
 * reach the IBillingEvents listener as CProductItemGoogle items, and for purchase history, which
 * restores an unlimited purchase. makePurchase launches the Play dialog, and the outcome arrives
 * in mPurchasesUpdatedListener, which consumes the 100-upload product and acknowledges the
 * unlimited one; only when those calls report OK do the response listeners change CAppInfo and
 * report success.
 */
package com.landeza.stmdfublue;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CBillingManager extends CBillingManagerCustom {

    /**
     * Product item that keeps the SkuDetails, because launching the purchase flow needs them, and
     * fills the inherited display fields from them.
     */
    public class CProductItemGoogle extends CProductItem {
        protected SkuDetails mSkuDetails;


        public CProductItemGoogle(SkuDetails skuDetails) {
            mSkuDetails = skuDetails;
            mSku = skuDetails.getSku();
            // Strips a space plus a bracketed suffix; the greedy pattern removes everything from
            // the first " (" to the last ")", e.g. "Unlimited use (My App)" becomes "Unlimited
            // use".
            mTitle = skuDetails.getTitle().replaceAll(" \\(.*\\)", "");
            mPrice = skuDetails.getPrice();
            mDescription = skuDetails.getDescription();
        }

        public SkuDetails getSkuDetails() {
            return mSkuDetails;
        }
    }

    static final String SKU_ADD_100 = "add100upload";
    static final String SKU_UNLIMITED = "unlimited_use";
    /**
     * Product ids sent to the details query; the purchase listeners compare against the two single
     * constants.
     */
    static final String[] SKU = {SKU_ADD_100, SKU_UNLIMITED};

    private static CBillingManager sBillingManager;
    /**
     * Guards building the client, so repeated init calls reuse it and only restart the connection.
     */
    private boolean mIsInitialized = false;
    private BillingClient mBillingClient;

    private PurchasesUpdatedListener mPurchasesUpdatedListener =
        new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult,
                                           List<Purchase> purchases) {
                Log.d("StmDfuBlue", "onPurchasesUpdated: Code " + Integer.toString(billingResult.getResponseCode()));
                // Any non-OK code, including a user cancelling the dialog, only shows a toast; no
                // licence state changes.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    String mes = "Purchase failed. Code = " + Integer.toString(billingResult.getResponseCode());
                    Toast.makeText(mContext, mes, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (purchases == null)
                    return;
                for (Purchase purchase : purchases) {
                    // Purchases in any other state, such as pending, are skipped here and granted
                    // nothing.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        boolean isConsume = false;
                        boolean isAcknowledge = false;
                        // Grant entitlement to the user, and enable features
                        String sku = purchase.getProducts().size() > 0 ? purchase.getProducts().get(0) : "unknown";
                        if (sku.equals(SKU_ADD_100)) {
                            isConsume = true;
                        } else if (sku.equals(SKU_UNLIMITED)) {
                            isAcknowledge = true;
                        }
                        // Consuming the 100-upload product lets it be bought again, while the
                        // unlimited product is only acknowledged so it stays owned. The upload
                        // grant itself waits for the consume response.
                        if (isConsume) {
                            ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                            builder.setPurchaseToken(purchase.getPurchaseToken());
                            ConsumeParams consumeParams = builder.build();
                            mBillingClient.consumeAsync(consumeParams, mConsumeResponseListener);
                        }
                        else if (isAcknowledge) {
                            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                            builder.setPurchaseToken(purchase.getPurchaseToken());
                            AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
                            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, mAcknowledgePurchaseResponseListener);
                        }
                    }
                }
            }
        };

    private BillingClientStateListener mBillingClientStateListener =
        new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("StmDfuBlue", "onBillingSetupFinished: Code " + Integer.toString(billingResult.getResponseCode()));
                // The product and history queries are sent only after a successful setup; on
                // failure nothing is queried and no product list is reported.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("StmDfuBlue", "success");
                    querySkuDetails();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("StmDfuBlue", "onBillingServiceDisconnected");
            }
        };

    private SkuDetailsResponseListener mSkuDetailsResponseListener =
        new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Log.d("StmDfuBlue", "onSkuDetailsResponse: Code " + Integer.toString(billingResult.getResponseCode()));
                // An empty list is still delivered when the query returns nothing, so the listener
                // is told even on failure.
                ArrayList<CProductItem> productItems = new ArrayList<>();
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        CProductItem productItem = new CProductItemGoogle(skuDetails);
                        productItems.add(productItem);
                    }
                }
                if (mBillingEvents != null) {
                    mBillingEvents.onProductListGot(productItems);
                } else {
                    Log.d("StmDfuBlue", "mBillingEvents is null");
                }
            }
        };

    private ConsumeResponseListener mConsumeResponseListener =
        new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // The 100 uploads are added only after Play confirms the consume; a failed consume
                // grants nothing and reports nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    CAppInfo appInfo = CAppInfo.getInstance();
                    appInfo.add100Uploading();
                    if (mBillingEvents != null) {
                        mBillingEvents.onPaymentSuccess(CGeneral.getResString(R.string.prc_mes_suc_100add));
                    }
                }
            }
        };

    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener =
        new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // The unlimited flag is stored only once the acknowledgement succeeds.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    CAppInfo appInfo = CAppInfo.getInstance();
                    appInfo.setUnlimited();
                    if (mBillingEvents != null) {
                        mBillingEvents.onPaymentSuccess(CGeneral.getResString(R.string.prc_mes_suc_unlimit));
                    }
                }
            }
        };

    private PurchaseHistoryResponseListener mPurchaseHistoryResponseListener =
        new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult,
                                                  List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                Log.d("StmDfuBlue", "onPurchaseHistoryResponse: Code " + Integer.toString(billingResult.getResponseCode()));
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (purchaseHistoryRecordList != null) {
                        for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                            String sku = purchaseHistoryRecord.getProducts().size() > 0 ? purchaseHistoryRecord.getProducts().get(0) : "unknown";
                            // Restores unlimited use after a new install or cleared data;
                            // 100-upload records are ignored because those purchases were consumed
                            // and already counted.
                            if (sku.equals(SKU_UNLIMITED)) {
                                try {
                                    // Rebuilds a Purchase from the record's JSON and signature to
                                    // read its purchase state; a record whose JSON fails to parse
                                    // is skipped.
                                    Purchase p = new Purchase(
                                        purchaseHistoryRecord.getOriginalJson(),
                                        purchaseHistoryRecord.getSignature());
                                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        CAppInfo appInfo = CAppInfo.getInstance();
                                        appInfo.setUnlimited();
                                        if (mBillingEvents != null) {
                                            mBillingEvents.onPaymentHistory(HISTORY_EVENT_UNLIMIT_SET);
                                        }
                                    }
                                } catch (JSONException ex) {
                                }
                            }
                        }
                    }
                }
            }
        };

    /**
     * mContext is used by init to build the client and by the purchase listener to show toasts.
     */
    private CBillingManager(Context context) {
        mContext = context;
    }

    public static CBillingManager getInstance() {
        if (sBillingManager == null) {
            // The singleton takes CGeneral.context on first use, so that context must be set
            // before the first getInstance call.
            sBillingManager = new CBillingManager(CGeneral.context);
        }
        return sBillingManager;
    }

    @Override
    public boolean init(Activity activity) {
        if (!mIsInitialized) {
            BillingClient.Builder builder = BillingClient.newBuilder(mContext);
            builder.enablePendingPurchases();
            builder.setListener(mPurchasesUpdatedListener);
            mBillingClient = builder.build();
            mIsInitialized = true;
        }
        mBillingClient.startConnection(mBillingClientStateListener);
        return true;
    }

    @Override
    public void makePurchase(CProductItem productItem, Activity activity) {
        // Precondition: the item must come from this manager's product list, because any other
        // CProductItem subclass makes this cast throw.
        CProductItemGoogle productItemGoogle = (CProductItemGoogle) productItem;
        Log.d("StmDfuBlue", "makePurchase. Try buy " + productItemGoogle.getTitle());
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(productItemGoogle.getSkuDetails());
        BillingFlowParams flowParams = builder.build();
        // The returned code only says whether the dialog could start; the purchase outcome arrives
        // later in mPurchasesUpdatedListener.
        BillingResult resBillingResult = mBillingClient.launchBillingFlow(activity, flowParams);
        int resCode = resBillingResult.getResponseCode();
        // the result from this function is not the final result of purchase
        Log.d("StmDfuBlue", "makePurchase. resCode = " + Integer.toString(resCode));
    }

    private void querySkuDetails() {
        Log.d("StmDfuBlue", "querySkuDetails");
        ArrayList<String> skuList = new ArrayList<>();
        // Copies the fixed id array into the list type that the details builder takes.
        for (String sku : SKU) {
            skuList.add(sku);
        }
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        SkuDetailsParams skuDetailsParams = builder.build();
        mBillingClient.querySkuDetailsAsync(skuDetailsParams, mSkuDetailsResponseListener);
        // History is queried alongside the details, so an earlier unlimited purchase is restored
        // whenever the connection is set up.
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, mPurchaseHistoryResponseListener);
    }

}
