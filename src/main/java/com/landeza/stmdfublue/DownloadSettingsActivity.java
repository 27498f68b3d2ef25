/*
 * Edits the download settings held in the shared CDownloadSettings instance. init copies the
 * stored file location, full-memory flag, address range and file format into the controls, and
 * apply checks them and writes them back before finishing with RESULT_OK. CGeneral.isSafUse picks
 * one of two ways to choose the file. One is a document picker whose URI comes back through
 * onActivityResult and is kept only if it can be opened for writing; the other is an
 * OpenFileDialog that fills a text field. Cancel finishes with RESULT_CANCELED and leaves the
 * settings untouched.
 */
package com.landeza.stmdfublue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.landeza.firmwarelib.Misc;
import com.landeza.hexkeyboardlibrary.CHexKeyboard;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

public class DownloadSettingsActivity extends Activity {
    /**
     * Request code for the storage permission request made in onStart.
     */
    public final static int REQUEST_READWRITE_STORAGE = 100;
    /**
     * Request code that onActivityResult matches to pick up the document chosen in selectFileSaf.
     */
    public final static int REQUEST_SELECT_FILE = 110;

    private Button mBtApply;
    private Button mBtCancel;
    private Button mBtSelectFile;
    private Spinner mSpFileFormat;
    private EditText mEdFilePath;
    private TextView mTvFilePath;
    private EditText mEdAddressFrom;
    private EditText mEdAddressTo;
    private CheckBox mCbFullMemory;

    /**
     * Read by init and written only by apply, so edits on this screen are not stored until Apply
     * succeeds.
     */
    private CDownloadSettings mSettings;
    /**
     * Maps spinner positions to format codes; it stays null until initFileFormat runs.
     */
    private CFileFormatList mFileFormatList;
    /**
     * Format code currently chosen; the spinner listener updates it, and selectFileOriginal also
     * uses it to pick the default extension.
     */
    private int mFileFormat;
    /**
     * Chosen document in SAF mode; null when none is chosen or the write check failed, and apply
     * refuses to save while it is null in that mode.
     */
    private Uri mFileUri;
    /**
     * Hex keyboard shown for the two address fields in place of the system keyboard.
     */
    CHexKeyboard mHexKeyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_settings);

        setTitle(CGeneral.getResString(R.string.app_name)+": "+
                CGeneral.getResString(R.string.title_activity_download_settings));

        mBtApply = findViewById(R.id.btApply);
        mBtCancel = findViewById(R.id.btCancel);
        mBtSelectFile = findViewById(R.id.btSelectFile);
        mSpFileFormat = findViewById(R.id.spFileFormat);

        mBtApply.setOnClickListener(new View.OnClickListener() {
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

        mBtSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFile();
            }
        });

        mEdFilePath = findViewById(R.id.edFilePath);
        mTvFilePath = findViewById(R.id.tvFilePath);
        mEdAddressFrom = findViewById(R.id.edAddressFrom);
        mEdAddressTo = findViewById(R.id.edAddressTo);

        mCbFullMemory = findViewById(R.id.cbIsFullMemory);
        mCbFullMemory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateAddressControls();
            }
        });

        // Must be fetched before init, which reads every field from it.
        mSettings = CDownloadSettings.getInstance();

        //テンキーダイアログのセットアップ
        mHexKeyboard = new CHexKeyboard(this,R.id.keyboardview);
        mHexKeyboard.registerEditText(R.id.edAddressFrom);
        mHexKeyboard.registerEditText(R.id.edAddressTo);

        // Runs last because it writes into the views found and the keyboard registered above.
        init();
    }

    @Override
    public void onBackPressed() {
        // The first Back press only dismisses the hex keyboard; the activity closes only when the
        // keyboard is already hidden.
        if (mHexKeyboard.isCustomKeyboardVisible()) {
            mHexKeyboard.hideCustomKeyboard();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runtime permission checks exist only from API 23; older versions grant the manifest
        // permission at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6, API 23以上でパーミッシンの確認
            if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.os.Process.myPid(), android.os.Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous, and because onStart runs each time the activity
                // becomes visible, it is asked again until granted.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_READWRITE_STORAGE);
            } else {
                Log.d(CGeneral.APP_TAG, "Permissin is granted");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns another result code, so the current file choice stays
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // data.getData() is the URI of the document the user created or picked.
                case REQUEST_SELECT_FILE:
                    //ファイル選択ダイアログ(SAF)から結果を受け取る
                    setLoadFileUri(data.getData());
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Clears the choice and shows the "no file" text where the path would be.
     */
    private void setNoneFileUri() {
        mFileUri = null;
        mTvFilePath.setText(R.string.txt_no_file_selected);
    }

    private void init() {
        //ファイル選択のGUI
        if (CGeneral.isSafUse) {
            Uri uri = mSettings.getFileUri();
            if (uri != null) {
                // Passing the stored URI through setLoadFileUri checks it again, so a document
                // that can no longer be written is shown as no file.
                setLoadFileUri(uri);

            } else {
                setNoneFileUri();
            }
            //テキスト編集コントロールを非表示にする
            mEdFilePath.setVisibility(View.GONE);

        } else {
            // In path mode only the editable text field is used; the stored path is shown as
            // typed.
            mEdFilePath.setText(mSettings.getFilePath());
            //テキスト表示コントロールを非表示にする
            mTvFilePath.setVisibility(View.GONE);
        }

        mCbFullMemory.setChecked(mSettings.isFullMemory());

        String addr;
        // Eight zero-padded upper-case hex digits, so 0x8000000 is shown as 08000000.
        addr = String.format("%1$08X", mSettings.getAddressFrom());
        mEdAddressFrom.setText(addr);
        addr = String.format("%1$08X", mSettings.getAddressTo());
        mEdAddressTo.setText(addr);

        // Called directly because setChecked only notifies the listener when the state actually
        // changes.
        updateAddressControls();

        initFileFormat();
    }

    private void setFileFormat(int format) {
        mFileFormat = format;
    }

    /**
     * Holds the fixed list of format codes that the spinner shows, in display order.
     */
    private class CFileFormatList {
        private int[] mList;
        public CFileFormatList(int[] list) {
            mList = list;
        }
        public ArrayList<String> getFormatNamesList() {
            ArrayList<String> list = new ArrayList<>();
            for (int format:mList) {
                list.add(Misc.getFileFormatString(format));
            }
            return list;
        }

        public int getFileFormat(int position) {
            // An out-of-range position falls back to the HEX format instead of throwing.
            if (position < 0  ||  position >= mList.length) {
                return Misc.FILE_FORMAT_HEX;
            }
            return mList[position];
        }

        /**
         * Returns 0, the first entry, when the format is not in the list.
         */
        public int getPosition(int format) {
            for (int i=0; i<mList.length; i++) {
                if (mList[i] == format) return i;
            }
            return 0;
        }
    }

    AdapterView.OnItemSelectedListener mFileFormatSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            setFileFormat(mFileFormatList.getFileFormat(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private void initFileFormat() {
        // The order of this array is the order of the spinner entries and of their positions.
        int[] list = {Misc.FILE_FORMAT_HEX, Misc.FILE_FORMAT_SREC, Misc.FILE_FORMAT_BIN};
        mFileFormatList = new CFileFormatList(list);

        // Application of the Array to the Spinner
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mFileFormatList.getFormatNamesList());
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpFileFormat.setAdapter(spinnerArrayAdapter);
        mSpFileFormat.setOnItemSelectedListener(mFileFormatSelectListener);

        //初期値の設定
        mFileFormat = mSettings.getFileFormat();
        // mFileFormat is assigned directly instead of waiting for the listener; a stored format
        // not in the list selects position 0.
        mSpFileFormat.setSelection(mFileFormatList.getPosition(mFileFormat));
    }


    private void selectFile() {
        if (CGeneral.isSafUse) {
            selectFileSaf();
        } else {
            selectFileOriginal();
        }
    }

    private void selectFileSaf() {
        Intent intent = new Intent();
        // ACTION_CREATE_DOCUMENT with any MIME type lets the user name a new writable document;
        // the result arrives as REQUEST_SELECT_FILE.
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(intent, REQUEST_SELECT_FILE);
        } catch (Exception e) {
            String errmsg = e.getMessage();
            Toast.makeText(this, errmsg, Toast.LENGTH_SHORT).show();
            Log.d(CGeneral.APP_TAG, errmsg);
        }
    }

    private void selectFileOriginal() {
        String curpath = mEdFilePath.getText().toString();
        String startPath;
        if (curpath != null) {
            // The dialog opens in the folder of the current path: "/sdcard/dl/a.hex" starts in
            // "/sdcard/dl"; a bare file name gives a null parent.
            startPath = new File(curpath).getParent();
        } else {
            startPath = null;
        }
        OpenFileDialog fileDialog = new OpenFileDialog(this);
        fileDialog.setStartPath(startPath);
        fileDialog.setIsEditModeOption();
        fileDialog.setFolderIcon(getResources().getDrawable(R.drawable.folder));
        fileDialog.setFileIcon(getResources().getDrawable(R.drawable.file));
        fileDialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
            @Override
            public void OnSelectedFile(String filepath, int fileFormat) {
                Log.d(getClass().getName(), "selected file " + filepath);
                // 拡張子がなければデフォルトのものを付ける
                if (CTools.getFileExtFromPath(filepath).isEmpty()) {
                    // A name typed without an extension gets the default extension of the format
                    // chosen in the spinner, not of the dialog's fileFormat argument.
                    filepath = filepath + "." + Misc.getFileFormatDefaulExt(mFileFormat);
                }
                mEdFilePath.setText(filepath);
            }

        });
        fileDialog.show();

    }

    /**
     * Proves the URI is writable by opening an output stream and closing it at once. Any exception
     * or a null stream counts as not writable. The "wa" mode keeps an existing document's data.
     */
    private boolean checkFileUriPermission(Uri uri) {
        ContentResolver resolver = getContentResolver();
        boolean result = false;
        try {
            OutputStream os = resolver.openOutputStream(uri, "wa");
            if (os != null) {
                result = true;
                os.close();
            }
        } catch (Exception e) {
            Log.d(CGeneral.APP_TAG, "Opening file is failed. " + e.getMessage());
        }
        return result;
    }

    /**
     * Shared by onActivityResult and init; the path text is set before the write check, which may
     * replace it with the "no file" text.
     */
    public void setLoadFileUri(Uri uri) {
        mFileUri = uri;
        mTvFilePath.setText(mFileUri.getPath());
        // Keeps the write grant across restarts, so init can reuse the URI stored in the settings
        // later.
        getContentResolver().takePersistableUriPermission(mFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // ファイルのアクセス権チェック
        if (!checkFileUriPermission(uri)) {
            setNoneFileUri();
        }
    }


    private void updateAddressControls() {
        // A checked full-memory box means the whole memory is used, so both range fields are
        // disabled.
        boolean enable = !mCbFullMemory.isChecked();
        mEdAddressFrom.setEnabled(enable);
        mEdAddressTo.setEnabled(enable);
    }

    // ファイルパスのチェック
    private boolean checkFilePath() {

        if (CGeneral.isSafUse) {
            // In SAF mode only a URI that passed the write check counts.
            return mFileUri != null;

        } else {
            String path = mEdFilePath.getText().toString();
            // In path mode any non-empty text is accepted; whether the file exists is not checked
            // here.
            return !(path == null || path.length() == 0);
        }
    }

    private void apply() {
        // -1 is the failure value also passed to hexStrToInt, so an unparsable field stays -1.
        long addressFrom = -1;
        long addressTo = -1;

        // ファイルパスのチェック
        if (!checkFilePath()) {
            showErrorParamMsg(getResources().getString(R.string.str_instruction_set_filepath));
            mEdFilePath.requestFocus();
            return;
        }

        //全メモリチェックボックス
        boolean isFullMemory = mCbFullMemory.isChecked();

        //開始アドレス入力のチェック
        addressFrom = CTools.hexStrToInt(mEdAddressFrom.getText().toString(), -1);

        //終了アドレス入力のチェック
        addressTo = CTools.hexStrToInt(mEdAddressTo.getText().toString(), -1);

        //アドレスの入力チェック
        if (!isFullMemory) {
            int messageId = 0;
            boolean valid = true;
            // The checks run in order (start, end, then range), and only the first failure is
            // reported and focused.
            if (addressFrom == -1) {
                messageId = R.string.str_instruction_set_address_from;
                mEdAddressFrom.requestFocus();
                valid = false;

            } else if (addressTo == -1) {
                messageId = R.string.str_instruction_set_address_to;
                mEdAddressTo.requestFocus();
                valid = false;

            } else if (addressTo <= addressFrom) {
                messageId = R.string.str_instruction_set_address_range;
                mEdAddressFrom.requestFocus();
                valid = false;
            }
            if (!valid) {
                showErrorParamMsg(getResources().getString(messageId));
                return;
            }
        }

        // Path and URI are both saved whatever the mode, so the unused one keeps its current
        // value.
        mSettings.setFilePath(mEdFilePath.getText().toString());
        mSettings.setFileUri(mFileUri);
        mSettings.setFileFormat(mFileFormat);
        mSettings.setIsFullMemory(isFullMemory);
        // With full memory on, the addresses stored earlier are kept rather than replaced by the
        // disabled fields' text.
        if (!isFullMemory) {
            mSettings.setAddressFrom(addressFrom);
            mSettings.setAddressTo(addressTo);
        }
        // Stores all the values set above at once; until then only the shared object in memory has
        // changed.
        mSettings.save();

        setResult(RESULT_OK);
        finish();
    }

    private void showErrorParamMsg(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.cap_incorrect_parameter);
        alertDialogBuilder.setMessage(msg);
        // A null listener means OK just closes the dialog, and the user stays on the form.
        alertDialogBuilder.setPositiveButton("OK", null);
        alertDialogBuilder.show();
    }
}
