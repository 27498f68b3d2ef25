/*
 * Reads and writes one firmware image, located either by a file path or by a Uri whose streams
 * come from a caller-supplied resolver. The constructor picks the source. setFileType sets the
 * format, and setStartAddress sets the load address used for raw binaries. loadData, quickCheck
 * and writeDataToFile then open the stream and hand it to a CFirmwareManager for parsing or
 * saving. Failures show up in return values, and loadData also records an error code that callers
 * read back through getLastErrorCode.
 */
package com.landeza.stmdfublue;

import android.net.Uri;

import com.landeza.firmwarelib.CFirmwareData;
import com.landeza.firmwarelib.CFirmwareManager;
import com.landeza.firmwarelib.CLoadParams;
import com.landeza.firmwarelib.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CFirmwarePack {
    public static final int ERROR_CODE_NONE = 0;
    public static final int ERROR_CODE_NO_FILE = 1;
    public static final int ERROR_CODE_FILE_CORRUPTED = 2;
    public static final int ERROR_CODE_FILE_EMPTY = 3;

    /**
     * Supplies streams for a Uri, so the pack can read or write content it cannot reach as a plain
     * file path.
     */
    public interface IFileFromUriResolver {
        public InputStream getInputStream(Uri uri);
        public OutputStream getOutputStream(Uri uri);
    }

    protected int mMemPageSize = 1024;
    protected boolean mWriteMode = false;
    protected String mFileName;
    protected String mFormatName;
    /**
     * Holds one of the CGeneral.FILE_FORMAT_* values; it starts at 0, which is FILE_FORMAT_HEX,
     * until setFileType is called.
     */
    protected int mFileType;
    protected boolean mIsUriScheme = false;
    protected Uri mUri;
    protected IFileFromUriResolver mUriResolver;
    private CFirmwareManager mLoader = new CFirmwareManager();
    private int mStartAddress;

    protected String mLastErrorStr = "NoError";
    protected int mLastErrorCode;

    private CFirmwarePack() {
    }

    public CFirmwarePack(String fileName) {
        this();
        mFileName = fileName;
    }

    /**
     * When uri is null, mFileName stays null, so getFileName and getInfo report null.
     */
    public CFirmwarePack(Uri uri, IFileFromUriResolver uriResolver) {
        this();
        mIsUriScheme = true;
        mUri = uri;
        mUriResolver = uriResolver;

        if (mUri != null) {
            mFileName = uri.getPath();
        }
    }

    public void setMemPageSize(int pageSize) {
        mMemPageSize = pageSize;
    }

    /**
     * Maps each Alignment constant to its size in bytes; the default branch yields 0.
     */
    private int getAlignSize(Alignment align) {
        switch (align) {
            case ALIGN_2:
                return 2;

            case ALIGN_4:
                return 4;

            case ALIGN_8:
                return 8;

            case ALIGN_32:
                return 32;

            default:
                return 0;
        }
    }

    //===============================================================
    // Error Handling

    protected void setLastErrorStr(String str) {
        mLastErrorStr = str;
    }

    public String getLastErrorStr() {
        return mLastErrorStr;
    }

    protected void setLastErrorCode(int code) {
        mLastErrorCode = code;
    }

    public int getLastErrorCode() {
        return mLastErrorCode;
    }

    protected void clearLastError() {
        mLastErrorCode = ERROR_CODE_NONE;
    }

    public boolean isLastErrorSet() {
        return (mLastErrorCode != ERROR_CODE_NONE);
    }

    // End of Error Handling
    //===============================================================

    public String getInfo() {
        return "Firmware info:\n" +
                "path: " + mFileName +
                "\nformat: " + mFormatName
                ;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Exceptions while opening, including a missing file, are swallowed, so null is the only sign
     * of failure and callers must check for it.
     */
    public InputStream openFile() {
        InputStream is = null;

        try {
            if (mIsUriScheme) {
                is = mUriResolver.getInputStream(mUri);
            } else {
                is = new FileInputStream(mFileName);
            }
        } catch (Exception e) {
            // file not found
        }

        return is;
    }

    /**
     * Returns the data parsed by the manager, or null with ERROR_CODE_NO_FILE recorded when the
     * stream could not be opened.
     */
    public CFirmwareData loadData() {
        InputStream is = openFile();

        if (is == null) {
            setLastErrorCode(ERROR_CODE_NO_FILE);
            return null;
        }

        CLoadParams params = new CLoadParams();
        params.pageSize = mMemPageSize;

        // a raw binary carries no address, so the configured start address is used
        if (mFileType == CGeneral.FILE_FORMAT_BIN) {
            params.startAddress = mStartAddress;
        }

        return mLoader.loadData(is, mFileType, params);
    }

    public boolean quickCheck() {
        return mLoader.quickCheck(openFile(), mFileType);
    }

    /**
     * Also refreshes the format name shown by getInfo, so call this rather than leaving the type
     * at its default.
     */
    public void setFileType(int fileType) {
        mFileType = fileType;

        mFormatName = Misc.getFileFormatString(fileType);
    }
    /**
     * Returns false if opening, saving or closing throws. For a path, missing parent directories
     * are created first so that the output stream can be opened.
     */
    public boolean writeDataToFile(CFirmwareData data) {
        boolean result = false;

        try {
            OutputStream outputStream;

            if (mIsUriScheme) {
                outputStream = mUriResolver.getOutputStream(mUri);
            } else {
                String dir = new File(mFileName).getParent();

                if (dir != null) {
                    new File(dir).mkdirs();
                }

                outputStream = new FileOutputStream(mFileName);
            }

            result = mLoader.saveData(data, outputStream, mFileType);
            outputStream.close();
        } catch (Exception e) {
            // ignore
        }

        return result;
    }

    public void setStartAddress(int startAddr) {
        mStartAddress = startAddr;
    }

    public void close() {

    }

    public void writeData(int offset, byte[] data, int size) {

    }


    public enum Alignment {
        ALIGN_2,
        ALIGN_4,
        ALIGN_8,
        ALIGN_32
    }


}
