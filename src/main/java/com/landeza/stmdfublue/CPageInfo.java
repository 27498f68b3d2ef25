/*
 * Keeps a process-wide list of memory pages and answers address-to-page lookups over it. Each page
 * is an inclusive address range with a bank and a physical page number. Pages are indexed in the
 * order they are added, and clear empties the list for a new layout. Lookups return -1, 0, null or
 * true for indices and addresses outside the list, so callers must check these results.
 */
package com.landeza.stmdfublue;

import java.util.ArrayList;

public class CPageInfo {
    private static CPageInfo sPageInfo;

    private ArrayList<CPage> mPages = new ArrayList<CPage>();

    private CPageInfo() {
    }

    public static CPageInfo get() {
        if (sPageInfo == null) {
            sPageInfo = new CPageInfo();
        }

        return sPageInfo;
    }

    public void clear() {
        mPages.clear();
    }

    public void addPage(int startAddress, int pageSize) {
        addPage(startAddress, pageSize, 0, 0);
    }

    public void addPage(int startAddress, int pageSize, int bank, int physPageNo) {
        CPage page = new CPage(startAddress, pageSize, bank, physPageNo);
        mPages.add(page);
    }

    public CPage getPage(int index) {
        if ((index >= 0) && (index < getCount())) {
            return mPages.get(index);
        }

        return null;
    }

    public int getCount() {
        return mPages.size();
    }

    /**
     * Scans in order and returns the first page whose range, inclusive at both ends, contains the
     * address. With pages at 0x08000000 and 0x08000400, each of size 0x400, address 0x08000400
     * gives index 1.
     */
    public int getPageNoByAddress(int address) {
        for (int i = 0; i < getCount(); i++) {
            CPage page = mPages.get(i);

            if ((address <= page.getEndAddress()) && (address >= page.getStartAddress())) {
                return i;
            }
        }

        return -1;
    }

    public int getAddressByPageNo(int pageNo) {
        if ((pageNo >= 0) && (pageNo < getCount())) {
            return mPages.get(pageNo).getStartAddress();
        }

        return 0;
    }

    /**
     * The end index is looked up from the last byte, startAddr + size - 1. With the pages above,
     * getRange(0x08000200, 0x400) checks 0x080005FF and gives start 0 and end 1. Either index is
     * -1 when its address lies outside every page.
     */
    public CPageRange getRange(int startAddr, int size) {
        CPageRange range = new CPageRange();

        range.startPageIndex = getPageNoByAddress(startAddr);
        range.endPageIndex = getPageNoByAddress(startAddr + size - 1);

        return range;
    }

    /**
     * Sums the sizes of numPages consecutive pages starting at startPage. Indices past the list
     * are skipped, so a range that runs off the end counts only the pages that exist.
     */
    public int getRangeSize(int startPage, int numPages) {
        int size = 0;

        for (int i = 0; i < numPages; i++) {
            CPage page = getPage(startPage + i);

            if (page != null) {
                size += page.getSize();
            }
        }

        return size;
    }

    /**
     * An index outside the list counts as clear.
     */
    public boolean isPageClear(int index) {
        if ((index >= 0) && (index < getCount())) {
            return mPages.get(index).isClear();
        } else {
            return true;
        }
    }

    public void markPageAsClear(int index) {
        if ((index >= 0) && (index < getCount())) {
            mPages.get(index).markAsClear();
        }
    }

    public class CPageRange {
        public int startPageIndex = -1;
        public int endPageIndex = -1;
    }

    public class CPage {
        private int mStartAddress;
        private int mEndAddress;
        private int mSize;
        private int mBank;
        private int mPageNo;

        private boolean mIsClear;

        public int getStartAddress() {
            return mStartAddress;
        }

        public int getEndAddress() {
            return mEndAddress;
        }

        public int getS() {
            return mStartAddress;
        }

        public boolean isClear() {
            return mIsClear;
        }

        public void markAsClear() {
            mIsClear = true;
        }

        public CPage(int startAddress, int size) {
            this(startAddress, size, 0, 0);
        }

        /**
         * The end address is inclusive: start 0x08000000 with size 0x800 gives end 0x080007FF. New
         * pages start as not clear.
         */
        public CPage(int startAddress, int size, int bank, int physPageNo) {
            mStartAddress = startAddress;
            mSize = size;
            mEndAddress = startAddress + size - 1;

            mIsClear = false;

            mBank = bank;
            mPageNo = physPageNo;
        }

        public int getBank() {
            return mBank;
        }

        /**
         * The bank is shown one-based, so bank 0 prints as 1.
         */
        public String getBankStr() {
            return Integer.toString(mBank + 1);
        }

        public int getPageNo() {
            return mPageNo;
        }

        public String getPageNoStr() {
            return Integer.toString(mPageNo);
        }

        public int getSize() {
            return mSize;
        }

        @Override
        public String toString() {
            return String.format("b%d p%d %08X - %08X",
                    mBank,
                    mPageNo,
                    mStartAddress,
                    mEndAddress);
        }

        public String getStartAddressStr() {
            return String.format("0x%08X", mStartAddress);
        }

    }
}
