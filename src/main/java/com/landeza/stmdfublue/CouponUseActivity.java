/*
 * Screen where the user enters an 8-character coupon, typed on a custom hex keyboard or pasted
 * from the clipboard, and applies it through CCouponManager. A separate button opens a vendor web
 * page in the browser, passing the app code and id from CAppInfo. The apply button is enabled only
 * while the field holds exactly 8 characters. A successful apply shows the remaining upload count,
 * sets RESULT_OK and closes the screen; failures show a toast mapped from the manager's error
 * code.
 */
package com.landeza.stmdfublue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.landeza.hexkeyboardlibrary.CHexKeyboard;

public class CouponUseActivity extends Activity {
    private CAppInfo mAppInfo;
    private Button mBtGoToSite;
    private Button mBtPaste;
    private Button mBtApply;
    private EditText mEdCoupon;
    CHexKeyboard mHexKeyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_use);
        mBtGoToSite = (Button)this.findViewById(R.id.btGoToSite);
        mBtPaste = (Button)this.findViewById(R.id.btPaste);
        mBtApply = (Button)this.findViewById(R.id.btApply);
        mEdCoupon = (EditText)this.findViewById(R.id.edCoupon);

        mBtGoToSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSite();
            }
        });

        mBtPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pasteCoupon();
            }
        });

        // Starts disabled because the field begins empty; the watcher below enables it once the
        // text is exactly 8 characters.
        mBtApply.setEnabled(false);
        mBtApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyCoupon();
            }
        });

        mEdCoupon.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mBtApply.setEnabled(s.toString().length() == 8);
            }
        });

        mAppInfo = CAppInfo.getInstance();

        // Custom keyboard bound to the keyboard view in the layout and attached to the coupon
        // field.
        mHexKeyboard = new CHexKeyboard(this, R.id.keyboardview);
        // Attach the hex keyboard to our edit control
        mHexKeyboard.registerEditText(R.id.edCoupon);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // Back first hides the custom keyboard if it is showing, and only leaves the screen when
        // it is already hidden.
        if (mHexKeyboard.isCustomKeyboardVisible()) {
            mHexKeyboard.hideCustomKeyboard();
        } else {
            super.onBackPressed();
        }
    }

    private void goToSite() {
        // app_code is decimal and app_id is zero-padded 8-digit uppercase hex, e.g. an id of
        // 0x1A2B is sent as 00001A2B.
        String url = "http://vendor.example/app/coupon.php" + String.format("?app_code=%d&app_id=%08X",
                mAppInfo.getAppCode(), mAppInfo.getAppId());
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Reads only the first clip item and needs plain-text content; the toast appears only on
     * failure.
     */
    private void pasteCoupon() {
        boolean success = false;
        String errorMessage = "Clipboard is empty";
        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard.hasPrimaryClip()) {
            ClipDescription description = clipboard.getPrimaryClipDescription();
            if (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                ClipData data = clipboard.getPrimaryClip();
                ClipData.Item item = data.getItemAt(0);
                CharSequence text = item.getText();
                // A plain-text clip with no text keeps the "Clipboard is empty" message.
                if (text != null) {
                    // Reuses errorMessage to hold the pasted text; setting the field fires the
                    // watcher, which enables apply if the text has 8 characters.
                    errorMessage = item.getText().toString();
                    mEdCoupon.setText(errorMessage);
                    success = true;
                }
            } else {
                errorMessage = "Clipboard has inappropriated type of content";
            }
        }
        if (!success) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    private void applyCoupon() {
        CCouponManager couponManager = CCouponManager.getInstance();
        if (couponManager.applyCoupon(mEdCoupon.getText().toString())) {
            int totalLeft = CAppInfo.getInstance().getPermittedUploadLeft();
            // The remaining count is read after applyCoupon so that it includes the coupon just
            // applied.
            Toast.makeText(this, CGeneral.getResString(R.string.msg_coupon_applied_success) + " " + Integer.toString(totalLeft), Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        } else {
            String errorMessage = CGeneral.getResString(R.string.title_error) + "! ";
            // Codes 1-4 each add a specific reason; any other code shows only the "Error! "
            // prefix.
            switch (couponManager.getErrorCode()) {
                case 4:
                    errorMessage += CGeneral.getResString(R.string.str_error_coupon_applied);
                    break;
                case 3:
                    errorMessage += CGeneral.getResString(R.string.str_error_coupon_expired);
                    break;
                case 1:
                    errorMessage += CGeneral.getResString(R.string.str_error_coupon_incorrect_format);
                    break;
                case 2:
                    errorMessage += CGeneral.getResString(R.string.str_error_coupon_incorrect);
                    break;
            }
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
