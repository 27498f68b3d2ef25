/*
 * Turns a stream into firmware pages, or writes pages out to a stream, through a CHexFile,
 * CSrecFile or CBinFile picked by the format code. The file object gets only the stream in use,
 * through a resolver that ignores the Uri, and on load that file object is itself returned as the
 * data. Saving sorts the pages, then calls rewrite, writeData for each page and close in that
 * order, and takes success from the file's last-error flag.
 */
package com.landeza.firmwarelib;

import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads and saves firmware data in the supported file formats
 */
public class CFirmwareManager
{
    // null when the stream does not parse or holds no data
    public CFirmwareData loadData(InputStream stream, int fileType, CLoadParams params)
    {
        // An unknown fileType gives no file object and so null as well.
        CFirmwareFile file = createFile(stream, null, fileType, params.startAddress);

        if (file == null)
        {
            return null;
        }

        // Set before open so that the pages it builds use this size.
        file.setMemPageSize(params.pageSize);

        if (!file.open())
        {
            return null;
        }

        return file;
    }

    public boolean quickCheck(InputStream stream, int fileType)
    {
        // Default params mean 1024-byte pages and start address 0; the parsed data is thrown away.
        return loadData(stream, fileType, new CLoadParams()) != null;
    }

    public boolean saveData(CFirmwareData data, OutputStream stream, int fileType)
    {
        // Sorting first makes page 0 the lowest address and writes pages in ascending order.
        data.sortPageList();

        // a raw binary starts at the first page
        int startAddress = (data.getPageCount() > 0) ? data.getPage(0).Address : 0;

        CFirmwareFile file = createFile(null, stream, fileType, startAddress);

        if ((file == null) || !file.rewrite())
        {
            return false;
        }

        for (int i = 0; i < data.getPageCount(); ++i)
        {
            CMemPage page = data.getPage(i);
            file.writeData(page.Address, page.Data, page.Length);
        }

        file.close();

        // Success comes from the last-error flag read after close, not from each writeData call.
        return !file.isLastErrorSet();
    }

    private CFirmwareFile createFile(final InputStream is, final OutputStream os, int fileType, int startAddress)
    {
        // Gives back whichever stream was passed, so a loading file has a null output stream and a
        // saving file a null input stream.
        CFirmwareFile.IFileFromUriResolver resolver = new CFirmwareFile.IFileFromUriResolver()
        {
            @Override
            public InputStream getInputStream(Uri uri)
            {
                return is;
            }

            @Override
            public OutputStream getOutputStream(Uri uri)
            {
                return os;
            }
        };

        // startAddress is used only by the raw binary format, which holds no addresses of its own.
        switch (fileType)
        {
            case Misc.FILE_FORMAT_HEX:  return new CHexFile(Uri.EMPTY, resolver);
            case Misc.FILE_FORMAT_SREC: return new CSrecFile(Uri.EMPTY, resolver);
            case Misc.FILE_FORMAT_BIN:  return new CBinFile(Uri.EMPTY, startAddress, resolver);
            default: return null;
        }
    }
}
