/*
 * Shows an about screen with the version, the hex app id, the upload counters and the licence
 * status, all read from the CAppInfo singleton, plus links that open mail, a web page and a
 * privacy policy. onCreate binds every view and listener, then fillInfo paints the counters. The
 * purchase button opens PurchaseActivity for a result, and onActivityResult repaints through
 * fillInfo, so a purchase made there shows at once.
 */
package com.landeza.stmdfublue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends Activity {

    /**
     * Request code for PurchaseActivity; onActivityResult does not check it and refreshes on any
     * returning result.
     */
    private static final int REQUEST_PURCHASE = 101;

    private TextView mTvVersion;
    private TextView mTvEmail;
    private TextView mTvSite;
    private TextView mTvPrivacyPolicy;
    private TextView mTvStatus;
    private TextView mTvAppId;
    private TextView mTvUploadCount;
    private TextView mTvPermittedCount;
    private ViewGroup mGbPermittedCount;
    private Button mBtClose;
    private Button mBtPurchase;

    /**
     * Started for a result, so the calling activity gets onActivityResult with its own requestCode
     * when this screen closes.
     */
    public static void show(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AboutActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    private void makePurchase() {
        Intent intent = new Intent(this, PurchaseActivity.class);
        startActivityForResult(intent, REQUEST_PURCHASE);
    }

    private void goToMailClient() {
        final String[] to = { CGeneral.getResString(R.string.email) };
        final String subject = CGeneral.APP_NAME;
        final String message = "<You can write your message for developer here>";
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; recipient,
        // subject and body travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void goToSite() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-vendor.example/stmdfublue?appver=1.29G"));
        startActivity(intent);
    }

    private void goToPrivacyPolicy() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-vendor.example/doc/privacy-policy-stmdfublue.htm"));
        startActivity(intent);
    }

    private void fillInfo() {
        CAppInfo appInfo = CAppInfo.getInstance();
        mTvVersion.setText("1.29G");
        // %08X pads to eight upper-case hex digits and prints negatives in two's complement, e.g.
        // 255 gives 000000FF and -1 gives FFFFFFFF.
        mTvAppId.setText(String.format("%08X",appInfo.getAppId()));
        mTvUploadCount.setText(" : " + Integer.toString(appInfo.getUploadCount()));
        if (appInfo.isUnlimited()) {
            mTvStatus.setText(CGeneral.getResString(R.string.txt_app_status_unlimited));
            // INVISIBLE keeps the remaining-count group's space in the layout, while GONE on the
            // purchase button frees its space.
            mGbPermittedCount.setVisibility(View.INVISIBLE);
            mBtPurchase.setVisibility(View.GONE);
        } else {
            mTvStatus.setText(CGeneral.getResString(R.string.txt_app_status_restricted));
            mTvPermittedCount.setText(" : " + Integer.toString(appInfo.getPermittedUploadLeft()));
            int leftBackground = 0;
            // Zero is tested first because zero is also below the low threshold; e.g. 0 left gives
            // opaque red, 3 left gives opaque yellow, and 10 left keeps 0, a fully transparent
            // background.
            if (appInfo.getPermittedUploadLeft() == 0) {
                leftBackground = 0xFFFF0000;
            } else if (appInfo.isPermittedUploadLeftLow()) {
                leftBackground = 0xFFFFFF00;
            }
            // Setting the colour on every call also clears an earlier red or yellow when the count
            // has risen after a purchase.
            mTvPermittedCount.setBackgroundColor(leftBackground);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mBtClose = findViewById(R.id.btClose);
        mBtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mBtPurchase = findViewById(R.id.btPurchase);
        mBtPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makePurchase();
            }
        });
        mTvVersion = findViewById(R.id.tvVersion);
        mTvEmail = findViewById(R.id.tvEmail);
        mTvSite = findViewById(R.id.tvSite);
        mTvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy);
        mTvStatus = findViewById(R.id.tvStatus);
        mTvAppId = findViewById(R.id.tvAppId);
        mTvUploadCount = findViewById(R.id.tvUploadCount);
        mTvPermittedCount = findViewById(R.id.tvPermittedCount);
        mGbPermittedCount = findViewById(R.id.gbPermittedCount);
        // The handler returns false, so the long click is not consumed and normal click handling
        // may still follow.
        mTvEmail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                goToMailClient();
                return false;
            }
        });
        mTvSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSite();
            }
        });
        mTvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPrivacyPolicy();
            }
        });
        // The privacy-policy group is taken out of the layout with GONE, so the click listener set
        // above has nothing visible to receive taps.
        LinearLayout llPrivacyPolicy = findViewById(R.id.gbPrivacyPolicy);
        llPrivacyPolicy.setVisibility(View.GONE);
        // Runs last because it writes to the views looked up above.
        fillInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Called for any request code, so returning from PurchaseActivity redraws the status,
        // counts and colours from the singleton.
        fillInfo();
    }
}
