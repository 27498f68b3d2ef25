/*
 * Shows the products offered for sale in a list, lets the user pick one and start a purchase
 * through a shared billing manager, and reports each billing outcome in a message line. onCreate
 * builds the views and an adapter over mProductList, then initBilling registers this activity as
 * the event listener and starts the manager. The callbacks that change views through the ...UI
 * helpers post that work with runOnUiThread, so those helpers can be called from any thread.
 * Results from started activities are routed by request code: billing codes go to the manager, and
 * the coupon code can close this screen.
 */
package com.landeza.stmdfublue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

//------------------------------------------------------------------------------------------------------
public class PurchaseActivity extends Activity implements CBillingManagerCustom.IBillingEvents
{
    /**
     * Set in initBilling at the end of onCreate; makePurchase and the billing branch of
     * onActivityResult both use it.
     */
    CBillingManager mBillingManager;

    /**
     * Must differ from the billing codes 1001 and 1002 handled in onActivityResult, or coupon
     * results would be forwarded to the billing manager.
     */
    private static final int COUPON_USE_REQUEST = 101;          // Код сообщения для активити использования купона

    /**
     * Backing list of the adapter. onProductListGot refills it in place rather than replacing it,
     * because the adapter holds a reference to this same object.
     */
    private ArrayList<CProductItem> mProductList;
    private CProductListAdapter     mProductListAdapter;
    /**
     * Position of the chosen row in mProductList, or -1 before any row is tapped. makePurchase
     * does nothing while it is negative, and getView highlights the row that matches it.
     */
    private int                     mSelectedIndex = -1;
    private ListView                mLvProducts;
    private Button                  mBtPurchase;
    private Button                  mBtCancel;
    private TextView                mTvLog;
    private TextView                mTvMessage;

    private TextView                mTvCouponInfo;

    // наименования товаров для покупки в app
    static final String SKU_ADD_100 = "add100upload";
    static final String SKU_UNLIMITED = "unlimited_use";

    static final String[] SKU         = {SKU_ADD_100, SKU_UNLIMITED};

    /**
     * These are the reserved Google Play test product ids, which return a fixed purchased or
     * cancelled result without a real payment.
     */
    static final String SKU_TEST_PURCHASED = "android.test.purchased";
    static final String SKU_TEST_CANCELED = "android.test.canceled";

    //------------------------------------------------------------------------------------------------------
    @Override
    public void onProductListGot(ArrayList<CProductItem> list)          // Получен прайс-лист, можно показать пользователю
    {
        // A non-empty list clears the waiting text set in initBilling, and an empty list replaces
        // that text with a notice.
        if (list.size() > 0)
            clearMessageUI();
        else
            showMessageUI(String.valueOf("No available products"));

        // The list is refilled on the calling thread, and only afterwards is the adapter told
        // about the change, on the UI thread.
        mProductList.clear();
        mProductList.addAll(list);
        updateProductListUI();
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onPaymentSuccess(String sku)                            // Платеж совершен успешно
    {
        showGratitudeMessageUI(sku);
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onPaymentHistory(int recoverCode)                       // История платежей
    {
        // Only recover code 1 produces a message, and any other code is ignored here.
        if (recoverCode == 1)                                           // безлимитное использование восстановлено
            showGratitudeMessageUI(CGeneral.getResString(R.string.prc_mes_unlimit_recovered));
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onServiceConnectionError(int message, String additional_info)                    // Подключение к платежному сервису не удалось
    {
        // The numeric code is shown as the billing side gave it, so code 3 ends the text with
        // "Code = 3".
        showErrorMessage("Conection with purchase service is falied. Code = " + Integer.toString(message));
    }
    //------------------------------------------------------------------------------------------------------
    private void logStr(String str)
    {
    }
    //------------------------------------------------------------------------------------------------------
    private void clearLog()
    {
        mTvLog.setText("");
    }
    private void showGratitudeMessage(String sku)                       // Показать сообщение об успешном завершении покупки
    {
        // The SKU is appended after a line break to the thank-you text. From onPaymentHistory a
        // resource text arrives here instead. The Cancel button is relabelled Close but still only
        // finishes the activity.
        mTvMessage.setText(CGeneral.getResString(R.string.msg_gratitude_for_purchase) + "\n\r" + sku);
        mTvMessage.setTextColor(getResources().getColor(android.R.color.holo_green_light));
        mBtCancel.setText(R.string.cap_bt_close);
    }
    //------------------------------------------------------------------------------------------------------
    private void showGratitudeMessageUI(final String sku)               // Показать сообщение о спасибо за ... - для UI потока
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Redraws the rows so getView reads each item's purchase count again before the
                // message appears.
                mProductListAdapter.notifyDataSetChanged();             // перечитаем покупки
                showGratitudeMessage(sku);
            }
        });
    }
    //------------------------------------------------------------------------------------------------------
    private void showErrorMessage(String message)                       // Показать сообщение об ошибке
    {
        mTvMessage.setText(message);
        mTvMessage.setTextColor(getResources().getColor(android.R.color.holo_red_light));
    }
    //------------------------------------------------------------------------------------------------------
    private void showMessage(String message)                            // Показать произвольное сообщение
    {
        mTvMessage.setText(message);
        mTvMessage.setTextColor(Color.WHITE);
    }
    //------------------------------------------------------------------------------------------------------
    private void showMessageUI(final String message)                    // Показать произвольное сообщение - для UI потока
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(message);
            }
        });
    }
    //------------------------------------------------------------------------------------------------------
    private void clearMessage()                                         // Убрать сообщение
    {
        mTvMessage.setText("");
    }
    //------------------------------------------------------------------------------------------------------
    private void clearMessageUI()                                       // Убрать сообщение - для UI потока
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearMessage();
            }
        });
    }
    //------------------------------------------------------------------------------------------------------
    private void updateProductListUI()
    {
        // The adapter notify is posted to the UI thread because ListView adapters must be notified
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProductListAdapter.notifyDataSetChanged();
            }
        });
    }
    //------------------------------------------------------------------------------------------------------
    private void makePurchase()
    {
        // The old message is cleared even when nothing is selected, so a call without a selection
        // only blanks the message line.
        clearMessage();
        if (mSelectedIndex < 0)
            return;

        CProductItem item = mProductList.get(mSelectedIndex);
        mBillingManager.makePurchase(item, this);
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        mTvLog = (TextView) findViewById(R.id.tvLog);
        clearLog();

        mTvMessage = (TextView) findViewById(R.id.tvMessage);
        mTvMessage.setText("");

        mTvCouponInfo = (TextView) findViewById(R.id.tvCouponInfo);     //  show when application has conditions for coupon usage
        // The coupon hint is visible only when isPermittedUploadLeftLow returns true, the same
        // condition that decides whether onCreateOptionsMenu shows the coupon menu.
        if (!CAppInfo.getInstance().isPermittedUploadLeftLow())
            mTvCouponInfo.setVisibility(View.GONE);

        // The list must exist before the adapter wraps it and before initBilling runs, since the
        // billing callbacks fill this list.
        mProductList = new ArrayList<>();
        mProductListAdapter = new CProductListAdapter(mProductList);

        mBtPurchase = (Button) findViewById(R.id.btMakePurchase);
        // The button stays disabled until a row is tapped, so in normal use makePurchase is not
        // reached without a selection.
        mBtPurchase.setEnabled(false);
        mBtPurchase.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                makePurchase();
            }
        });

        mBtCancel = (Button) findViewById(R.id.btCancel);
        mBtCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        mLvProducts = (ListView) findViewById(R.id.lvDonate);
        mLvProducts.setAdapter(mProductListAdapter);

        mLvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id)
            {
                // Selecting a row enables the purchase button and redraws the list, so getView
                // moves the star highlight to the new position.
                mSelectedIndex = position;
                mBtPurchase.setEnabled(true);

                mProductListAdapter.notifyDataSetChanged();
            }
        });

        // Called last, so every view and the adapter already exist when the billing manager starts
        // reporting events back.
        initBilling();
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (CAppInfo.getInstance().isPermittedUploadLeftLow()) {        // show menu when application has conditions for coupon usage
            getMenuInflater().inflate(R.menu.menu_purchase, menu);
            return true;
        }

        // Returning false shows no menu, so the coupon action is reachable only under the same
        // condition that shows the coupon hint.
        return false;
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Every item, the coupon one included, is still passed on to the superclass.
        if (id == R.id.menu_action_use_free_coupon) {
            showCouponUseActivity();
        }

        return super.onOptionsItemSelected(item);
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("StmDfuBlue", "onActivityResult. request: " + Integer.toString(requestCode) + " result: " + Integer.toString(resultCode));

        switch (requestCode) {
            // Codes 1001 and 1002 are handed to the billing manager. A coupon screen returning
            // RESULT_OK closes this screen too, while any other coupon result keeps it open.
            case 1001:   // billing request codes
            case 1002:
                mBillingManager.onActivityResult(requestCode, resultCode, data);
                break;
            case COUPON_USE_REQUEST:
                if (resultCode == RESULT_OK)
                    finish();
                break;
        }
    }
    //------------------------------------------------------------------------------------------------------
    private void showCouponUseActivity()
    {
        Intent           intent = new Intent(this, CouponUseActivity.class);
        // The coupon screen's result comes back to onActivityResult under COUPON_USE_REQUEST.
        startActivityForResult(intent, COUPON_USE_REQUEST);
    }
    //------------------------------------------------------------------------------------------------------
    public class CProductListAdapter extends ArrayAdapter<CProductItem>
    {
        public CProductListAdapter(ArrayList<CProductItem> billItems)
        {
            // Wraps mProductList itself and passes resource id 0, because getView inflates its own
            // row layout instead of using a default view.
            super(PurchaseActivity.this, 0, billItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Проверка на существование view
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.purchase_item, null);

            // Настройка View для текущего Bill
            CProductItem item = getItem(position);
            TextView        tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            tvTitle.setText(item.getTitle());

            TextView        tvCount = (TextView) convertView.findViewById(R.id.tvCount);
            String strCount = "";
            int count = item.getPurchaseCount();

            // The purchase count is drawn as that many bars: a count of 3 gives "|||", and a count
            // of zero or less gives an empty string.
            for (int ind = 0; ind < count; ind++)
                strCount += "|";
            tvCount.setText(strCount);

            TextView        tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            tvPrice.setText(item.getPrice());

            TextView        tvDescr = (TextView) convertView.findViewById(R.id.tvDescripton);
            tvDescr.setText(item.getDescription());

            ImageView       im = (ImageView) convertView.findViewById(R.id.ivSelection);

            // The row at mSelectedIndex gets a filled star and a blue title, and every other row
            // an empty star and a white title. Both branches set both values, which matters for
            // recycled rows.
            if (position == mSelectedIndex) {
                im.setImageResource(android.R.drawable.btn_star_big_on);
                tvTitle.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
            } else {
                im.setImageResource(android.R.drawable.btn_star_big_off);
                tvTitle.setTextColor(getResources().getColor(android.R.color.white));
            }

            return convertView;
        }
    }
    //------------------------------------------------------------------------------------------------------
    private void initBilling()
    {
        mBillingManager = CBillingManager.getInstance();
        // The listener is registered before init, so any event the manager raises from init
        // already has this activity as its target.
        mBillingManager.setBillingEvents(this);
        mBillingManager.init(this);
        // This waiting text stays until onProductListGot clears or replaces it, or until an error
        // message overwrites it.
        showMessage(CGeneral.getResString(R.string.billing_msg_wait_info));
    }
    //------------------------------------------------------------------------------------------------------



}
//------------------------------------------------------------------------------------------------------
