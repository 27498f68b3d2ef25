/*
 * Holds a firmware image as a list of CMemPage blocks, each with a base address, a used length and
 * a buffer of the configured page size. addPage keeps the list ordered by inserting before the
 * first page with a higher address, and sortPageList restores the order through the pages' own
 * address comparison. The two alignment methods change pages in place. alignPagesSize pads each
 * page's length up to a multiple of the chosen size. alignPages moves each unaligned page start
 * down to an aligned address, carrying bytes that no longer fit into the following block or into a
 * new padded page.
 */
package com.landeza.firmwarelib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Memory pages of a firmware image, kept with their page size
 */
public class CFirmwareData
{
    /**
     * Buffer size for pages created from now on; change it with setMemPageSize before pages are
     * built, since existing pages keep their own buffers.
     */
    protected int  mMemPageSize = 1024;

    protected ArrayList<CMemPage> mPageList;

    public static enum Alignment 
    { 
    	ALIGN_2, ALIGN_4, ALIGN_8, ALIGN_32
    };

    public CFirmwareData()
    {
    	mPageList = new ArrayList<CMemPage>();
    }

    public void addPage(final CMemPage page)
    {
        addPageToList(page);
    }

    protected void addPageToList(final CMemPage page)
    {
        final int pageCount = mPageList.size();

        for (int i = 0; i < pageCount; ++i)
        {
        	CMemPage p = mPageList.get(i);

            // Only a strictly higher address stops the scan, so a page with the same address as
            // existing ones goes after them.
            if (page.Address < p.Address)
            {
                mPageList.add(i, page);
                return;
            }
        }

        mPageList.add(page);
    }

    public int getPageCount()
    {
        return mPageList.size();
    }

    public CMemPage getPage(final int index)
    {

        // An out-of-range index returns null rather than throwing.
        if ((index < 0) || (index >= mPageList.size()))
        {
            return null;
        }

        return mPageList.get(index);

    }

    protected CMemPage getPageByAddress(final int address)
    {
        final int pageCount = mPageList.size();

        for (int i = 0; i < pageCount; ++i)
        {
        	CMemPage p = mPageList.get(i);

            // Only an exact base address matches; an address inside a page's data is not found.
            if (p.Address == address)
            {
                return p;
            }
        }

        return null;

    }

    public void setMemPageSize(final int size)
    {
        mMemPageSize = size;
    }

    public void sortPageList()
    {
        Collections.sort(mPageList);
    }
    
    private int getAlignSize(final Alignment alignment)
    {
    	// 0 means no alignment; alignPagesSize returns early on it.
    	int alignSize = 0;
    	
        switch (alignment)
        {
        	case ALIGN_2:
        	{
                alignSize = 2;
                break;
        	}
        	case ALIGN_4:
        	{
                alignSize = 4;
                break;
        	}
        	case ALIGN_8:
        	{
                alignSize = 8;
                break;
        	}
        	case ALIGN_32:
        	{
                alignSize = 32;
                break;
        	}
            default: break;
        }
        
        return alignSize;
    }
    
    public void alignPagesSize(final Alignment alignment, byte fillByte)
    {
    	int alignSize = getAlignSize(alignment);
    	
    	if (alignSize == 0)
    	{
    		return;
    	}
    	
    	for (int pageNo = 0; pageNo < getPageCount(); pageNo++)
    	{
    		CMemPage page = getPage(pageNo);
        	
        	// Example with ALIGN_4: a page of length 10 has mod 2 and grows to 12, the two new
        	// bytes set to fillByte. The page buffer must have room for the padding, since Data is
        	// written up to newSize.
        	int mod = page.Length % alignSize;

            if (mod != 0)
            {
                int newSize = page.Length + (alignSize - mod);
                
                // fill new place with fillByte
                for (int i = page.Length; i < newSize; ++i)
                {
                    page.Data[i] = fillByte;
                }
                
                page.Length = newSize;
            }
        }
        
    }

    public void alignPages(final Alignment alignment, byte fillByte)
    {
        int alignSize = 0;
        int pageNo = 0;
        // Address where pending carried bytes belong, right after the end of the last page that
        // overflowed.
        int newAddr = 0;
        int offset = 0;
        // Count of bytes pushed past the buffer end of the previous shifted page, held in
        // prevPageData until placed.
        int prevOffset = 0;

        switch (alignment)
        {
        	case ALIGN_2:
        	{
                alignSize = 2;
                break;
        	}
        	case ALIGN_4:
        	{
                alignSize = 4;
                break;
        	}
        	case ALIGN_8:
        	{
                alignSize = 8;
                break;
        	}
        	case ALIGN_32:
        	{
                alignSize = 32;
                break;
        	}
            default: break;
        }

        // The carry logic relies on pages coming in rising address order.
        sortPageList();

        byte[] curPageData = new byte[mMemPageSize];
        // Carried bytes fit in alignSize: a page is shifted down by less than alignSize, so fewer
        // bytes than that can overflow its buffer.
        byte[] prevPageData = new byte[alignSize];

        CMemPage prevPage = null;

        while (pageNo < getPageCount())
        {
        	CMemPage page = getPage(pageNo);

            // Pending carried bytes become their own aligned block when this page cannot take
            // them, either because it already starts aligned or because it starts past the block
            // holding them. The block is inserted before the current page and pageNo moves on, so
            // the same page is processed next.
            if ((prevOffset > 0) &&
                ((page.Address % alignSize == 0) ||
                 (newAddr + alignSize < page.Address)))
            {
                CMemPage tmpPage = new CMemPage(mMemPageSize);
                tmpPage.Length = alignSize;
                tmpPage.Address = newAddr;

                System.arraycopy(prevPageData, 0, tmpPage.Data, 0, prevOffset);
                Arrays.fill(tmpPage.Data, prevOffset, alignSize, fillByte);
                
                mPageList.add(pageNo, tmpPage);

                pageNo++;
                prevOffset = 0;
            }

            // Example with ALIGN_4 and page size 1024: a page at 0x1002 with 1024 bytes has offset
            // 2. It becomes a page at 0x1000 whose first 2 bytes are fill, followed by 1022 data
            // bytes, and the last 2 bytes are carried to 0x1400.
            if (page.Address % alignSize != 0)
            {
                // prepare data

                offset = page.Address % alignSize;

                // fill beginning with fillByte
                Arrays.fill(curPageData, 0, offset, fillByte);

                // copy remainder of prev page
                if (prevOffset > 0)
                {
                    // Carried bytes from the previous page replace the first prevOffset bytes of
                    // the leading fill in this block.
                    System.arraycopy(prevPageData, 0, curPageData, 0, prevOffset);
                }
                else if ((prevPage != null) &&
                         (prevPage.Length % alignSize != 0) &&
                         ((prevPage.Address + prevPage.Length) / alignSize == page.Address / alignSize))
                {
                    // previous data page is not aligned on alignSize bytes boundary,
                    // and its tail lies in the alignment block of this page

                    int prevRemSize = prevPage.Length % alignSize;

                    System.arraycopy(prevPage.Data, prevPage.Length - prevRemSize,
                            curPageData, 0, prevRemSize);

                    // The tail copied into this page's block is cut from the previous page so no
                    // byte appears twice.
                    prevPage.Length = prevPage.Length - prevRemSize;

                    // if previous page has no data left, delete it
                    if (prevPage.Length == 0)
                    {
                        mPageList.remove(prevPage);

                        // Removing an earlier entry shifts the list left; stepping pageNo back
                        // keeps it on the current page.
                        pageNo--;
                    }
                }

                if (offset + page.Length > mMemPageSize)
                    prevOffset = offset + page.Length - mMemPageSize;
                else
                    prevOffset = 0;

                System.arraycopy(page.Data, 0, curPageData, offset, page.Length - prevOffset);
                
                int pageLen = page.Length + offset - prevOffset;

                // save remainder of this page

                System.arraycopy(page.Data, page.Length - prevOffset, prevPageData, 0, prevOffset);

                // now store data to current page

                System.arraycopy(curPageData, 0, page.Data, 0, pageLen);
                page.Address = page.Address - offset;
                page.Length = pageLen;

                // newAddr is only used while carried bytes are pending.
                if (prevOffset > 0)
                {
                    newAddr = page.Address + page.Length;
                }

            }

            pageNo++;

            prevPage = page;
        }


        // add last page if any remainder

        if (prevOffset > 0)
        {
            // Carried bytes left after the last page become a final block of alignSize bytes,
            // padded with fillByte.
            CMemPage newPage = new CMemPage(mMemPageSize); 

            newPage.Length = alignSize;
            newPage.Address = newAddr;
            System.arraycopy(prevPageData, 0, newPage.Data, 0, prevOffset);
            Arrays.fill(newPage.Data, prevOffset, alignSize, fillByte);
            mPageList.add(newPage);
        }
    }
}
