/*
 * Asks the user for one hex value and returns it to the calling activity.
 * startInputHexValueActivity stores the label and starting value in static fields before
 * launching, and onCreate reads them back, so the screen must be started through that method. On
 * OK the text is parsed; a negative result shows a toast and keeps the screen open, otherwise the
 * value goes back under EXTRA_RESULT_VALUE with RESULT_OK.
 */
package com.landeza.stmdfublue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landeza.hexkeyboardlibrary.CHexKeyboard;

public class InputHexValueActivity extends Activity {
    /**
     * The value is put as a long, so the caller has to read it with getLongExtra.
     */
    public final static String EXTRA_RESULT_VALUE = "InputHexValueActivity.result_value";

    /**
     * Static, so each launch overwrites the label and value used by the next onCreate.
     */
    private static String mValueName;
    private static int mValue;

    private TextView mTvValueName;
    private EditText mEdValue;

    private Button mBtOk;
    private Button mBtCancel;

    CHexKeyboard mHexKeyboard;

    /**
     * Values are passed through the static fields rather than the intent, so the intent carries no
     * extras.
     */
    public static void startInputHexValueActivity(Activity activity, int requestCode, String name, int value) {

        mValueName = name;
        mValue = value;

        Intent intent = new Intent(activity, InputHexValueActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    protected void apply() {
        // -1 is the failure value, which the negative check below treats as invalid text.
        long result = CTools.hexStrToInt(mEdValue.getText().toString(), -1);
        if (result < 0) {
            Toast.makeText(this, CGeneral.getResString(R.string.msg_incorrect_hex_value), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            // result is a long, so the extra is stored as a long even though the starting value
            // was an int.
            intent.putExtra(EXTRA_RESULT_VALUE, result);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_hex_value);

        mTvValueName = findViewById(R.id.tvValueName);
        mTvValueName.setText(mValueName);
        mEdValue = findViewById(R.id.edValue);
        // Shows the starting value as eight zero-padded hex digits, so 255 appears as 000000FF.
        mEdValue.setText(String.format("%08X", mValue));

        mBtOk = findViewById(R.id.btOk);
        mBtCancel = findViewById(R.id.btCancel);

        mBtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });
        mBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // カスタムキーボードの設定
        mHexKeyboard = new CHexKeyboard(this,R.id.keyboardview);
        // Registered after setContentView, once the edit field and keyboard view exist.
        mHexKeyboard.registerEditText(R.id.edValue);
    }

    @Override
    public void onBackPressed() {
        // カスタムキーボードを隠す処理
        if (mHexKeyboard.isCustomKeyboardVisible()) {
            mHexKeyboard.hideCustomKeyboard();
        } else {
            super.onBackPressed();
        }
    }


}
