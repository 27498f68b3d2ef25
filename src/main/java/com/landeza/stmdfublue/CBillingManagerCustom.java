/*
 * Abstract base for a billing backend: subclasses implement init and makePurchase, and results
 * flow back to the screen through the IBillingEvents listener set with setBillingEvents.
 */
package com.landeza.stmdfublue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public abstract class CBillingManagerCustom {

    /**
     * Callbacks are skipped when no listener is set; CBillingManager checks mBillingEvents for
     * null before each call.
     */
    public interface IBillingEvents {
        void onServiceConnectionError(int code, String message);
        void onProductListGot(ArrayList<CProductItem> productItems);
        void onPaymentSuccess(String message);
        void onPaymentHistory(int event);
    }

    public static final int LOGIN_REQUEST = 1001;
    public static final int PURCHASE_INIT_REQUEST = 1002;

    public static final int HISTORY_EVENT_UNLIMIT_SET = 1;

    protected IBillingEvents mBillingEvents;

    protected Context mContext;
    protected Activity mActivity;

    public abstract boolean init(Activity activity);

    public abstract void makePurchase(CProductItem productItem, Activity activity);

    /**
     * Does nothing by default; a backend that needs activity results overrides it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {};

    public void setBillingEvents(IBillingEvents billingEvents) {
        mBillingEvents = billingEvents;
    }
}
