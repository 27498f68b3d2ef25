/*
 * Reads and writes a firmware image stored as plain bytes with no addresses of its own, where each
 * byte's address is the start address given to the constructor plus its offset in the file. open()
 * reads the source in chunks of the inherited page size and appends one CMemPage per chunk, each
 * addressed right after the previous one. The source is either a file path or a URI whose stream
 * comes from the resolver. For writing, rewrite() must come first to open the output stream and
 * reset the running address; writeData() then appends blocks, padding any gaps, and close()
 * releases the stream. Failures are reported through the inherited last-error code and text, not
 * by exceptions.
 */
package com.landeza.firmwarelib;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Raw binary file
 */
public class CBinFile extends CFirmwareFile
{
	private final static String FORMAT_NAME  =  "Raw binary";
	
    /**
     * Address given to the first byte of the file; it is the origin for padding in writeData and
     * the value printed by getInfo.
     */
    private int mStartAddress;
    /**
     * Set by rewrite(); writeData and close use it, so rewrite() has to be called before them.
     */
    private OutputStream mOutputStream;
    /**
     * Address the next written byte lands at; rewrite() sets it to the start address and writeData
     * moves it past each block.
     */
    private int mNextAddress;

    public CBinFile(String fileName, int startAddress)
    {
        super(fileName);
        this.mStartAddress = startAddress;
        mFormatName = FORMAT_NAME;
    }

    public CBinFile(Uri uri, int startAddress, IFileFromUriResolver uriResolver)
    {
        super(uri, uriResolver);
        this.mStartAddress = startAddress;
        mFormatName = FORMAT_NAME;
    }

    @Override
    public boolean open()
    {
        // Clearing first means a repeated open() does not keep pages from an earlier read.
        mPageList.clear();

        File file = new File(mFileName);

        // Each read fills at most this buffer, so no page holds more than mMemPageSize bytes.
        byte buf[] = new byte[mMemPageSize];

        InputStream fis;

        try
        {
        	if (mIsUriScheme)
        	{
        		fis = mUriResolver.getInputStream(mUri);
        	}
        	else
        	{
        		fis = new FileInputStream(mFileName);
        	}
        }
        catch (Exception e)
        {
            setLastErrorCode(ERROR_CODE_NO_FILE);
            setLastErrorStr("Cannot open file " + mFileName);
            return false;
        }

        try
        {
            // A read may return fewer bytes than the buffer holds, and that count becomes the page
            // length. With full reads, page size 1024, a 2500-byte file and start 0x08000000 give
            // pages at 0x08000000 (1024), 0x08000400 (1024) and 0x08000800 (452).
            int len = fis.read(buf);

            int startAddress = mStartAddress;

            while (len > 0)
            {
                CMemPage page = new CMemPage(mMemPageSize);
                page.Address = startAddress;
                page.Length = len;
                System.arraycopy(buf, 0, page.Data, 0, len);
                mPageList.add(page);

                startAddress += len;
                len = fis.read(buf);
            }
        }
        catch (Exception e)
        {
            setLastErrorCode(ERROR_CODE_FILE_CORRUPTED);
            setLastErrorStr("Error of reading file " + mFileName);
            return false;
        }
        finally
        {
            // Errors on closing the input are ignored; the pages already read are kept.
            try
            {
                fis.close();
            }
            catch (Exception e)
            {
            }
        }

        // A zero-length file ends up here.
        if (mPageList.isEmpty())
        {
            setLastErrorCode(ERROR_CODE_FILE_EMPTY);
            return false;
        }

        return true;
    }

    @Override
    public void writeData(int address, byte[] data, int size)
    {
        try
        {
            // a gap between pages is filled with 0xFF, so each byte stays at its offset from the start address
            for (; mNextAddress < address; mNextAddress++)
            {
                // Example: start 0x1000, a 16-byte block at 0x1000, then a block at 0x1020 gets 16
                // bytes of 0xFF first. A block whose address is below mNextAddress gets no padding
                // and is written at the current stream position.
                mOutputStream.write(0xFF);
            }

            mOutputStream.write(data, 0, size);
            // Setting it from address + size makes the next call pad from the end of this block.
            mNextAddress = address + size;
        }
        catch (Exception e)
        {
            // The error is recorded but not returned, so callers find out through
            // isLastErrorSet().
            setLastErrorCode(ERROR_CODE_FILE_CORRUPTED);
            setLastErrorStr("Error of writing file " + mFileName);
        }
    }

    @Override
    public void close()
    {
        // open() closes its own input stream, so only a stream opened by rewrite() is held here.
        if (mWriteMode)
        {
            try
            {
                mOutputStream.close();
            }
            catch (Exception e)
            {
            }

            mWriteMode = false;
        }
    }

    @Override
    public String getInfo()
    {
        return "Firmware info:\n" + "path: " + mFileName + "\n" + "format: " + mFormatName + "\n" +
                "address: " + String.format("0x%08X", mStartAddress);
    }

    @Override
    public boolean rewrite() {
        try {
            if (mIsUriScheme) {
                mOutputStream = mUriResolver.getOutputStream(mUri);
            } else {
                mOutputStream = new FileOutputStream(mFileName);
            }
        } catch (Exception e) {
            setLastErrorStr("Cannot create file " + mFileName);
            return false;
        }

        // Padding in writeData is measured from here, so a first block above the start address is
        // preceded by 0xFF bytes.
        mNextAddress = mStartAddress;
        mWriteMode = true;
        return true;
    }
}
