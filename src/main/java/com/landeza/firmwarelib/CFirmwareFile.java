/*
 * Base for firmware files, adding a source location and error reporting to the inherited page
 * list. A file is named either by a path or by a URI. For a URI the resolver supplies the input
 * and output streams, and the URI's path serves only as the name shown in messages. Subclasses
 * implement reading in open(), and writing as rewrite(), then writeData() calls, then close().
 * Failures are recorded as a last-error code and text that callers read after each step.
 */
package com.landeza.firmwarelib;

import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * abstract class firmware file
 */
public abstract class CFirmwareFile extends CFirmwareData
{
    //enum ErrorCodes
    public final static int ERROR_CODE_NONE              = 0;
    public final static int ERROR_CODE_NO_FILE           = 1;
    public final static int ERROR_CODE_FILE_CORRUPTED    = 2;
    public final static int ERROR_CODE_FILE_EMPTY        = 3;

    protected String mLastErrorStr;
    protected int    mLastErrorCode;

    protected String mFileName;

    /**
     * True between a successful rewrite() and close(); the subclasses' close() acts only while it
     * is set.
     */
    protected boolean mWriteMode = false;
    
    protected String mFormatName;
    
    /**
     * Supplies streams for URIs, which the subclasses use instead of opening a path.
     */
    public interface IFileFromUriResolver
    {
    	InputStream getInputStream(Uri uri);
    	OutputStream getOutputStream(Uri uri);
    }
    
    protected boolean mIsUriScheme = false;
    protected IFileFromUriResolver mUriResolver;
    protected Uri mUri;

    /**
     * Private, so it runs only through the public constructors, each of which calls it first.
     */
    private CFirmwareFile()
    {
    	mLastErrorStr = "NoError";
    }
    
    public CFirmwareFile(String fileName)
    {
    	this();
        mFileName = fileName;
    }
    
    public CFirmwareFile(Uri uri, IFileFromUriResolver uriResolver)
    {
    	this();
    	mIsUriScheme = true;
        mUri = uri;
        mUriResolver = uriResolver;
        if (mUri != null)
        {
        	// With a null URI the name stays null.
        	mFileName = mUri.getPath();
        }
    }

	protected void setLastErrorStr(final String errText)
    {
        mLastErrorStr = errText;

    }

    public String getLastErrorStr()
    {
        return mLastErrorStr;

    }

    protected void setLastErrorCode(final int errCode)
    {
        mLastErrorCode = errCode;
    }

    public int getLastErrorCode()
    {
        return mLastErrorCode;
    }

    protected void clearLastError()
    {
        // Only the code is reset; the text keeps its last message.
        mLastErrorCode = ERROR_CODE_NONE;
    }

    // return true, if error is set
    public boolean isLastErrorSet()
    {
        return mLastErrorCode != ERROR_CODE_NONE;
    }

    public abstract boolean open();

    public abstract void writeData(int address, byte[] data, int length);

    public abstract void close();
    
    public abstract boolean rewrite();

    public String getInfo()
    {
        return "Firmware info:\n" + "path: " + mFileName + "\n" + "format: " + mFormatName;
    }

	public String getFileName() {
		return mFileName;
	}
    
}
