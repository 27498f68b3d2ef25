/*
 * Models the main flash of the device given to init as an ordered list of protection sectors
 * starting at 0x08000000, with sector sizes chosen by the device series. init must run first,
 * because it sets the device that isSupported and the marking methods read, and it clears earlier
 * marks. Callers then pass raw protection values to markProtectedArea or markProtectedSectors,
 * which flag sectors and keep a shared protected count. isProtectedByAddress and the count getters
 * answer queries from that state.
 */
package com.landeza.stmdfublue;

import java.util.ArrayList;

public class CWriteProtectionInfo {
    private static final int SIZE_16_KBYTES = 16 * 1024;
    private static final int SIZE_64_KBYTES = 64 * 1024;
    private static final int SIZE_128_KBYTES = 128 * 1024;

    /**
     * Read by isWrpActiveBitState0 for series 5, so it must be set before markProtectedSectors
     * runs.
     */
    public boolean mIsProprietaryProtection = false;

    private ArrayList<CSector> mSectorsList;
    /**
     * Raised only by CSector.markAsProtected and cleared only by init.
     */
    protected int mProtectedSectorsCount;
    private CCpuDevice mCpuDevice;


    private static CWriteProtectionInfo sWriteProtectionInfo;

    /**
     * Inner, non-static class so that marking a sector can increment the outer protected count; a
     * sector is counted at most once.
     */
    private class CSector {
        private int mAddress;
        private int mSize;
        private boolean mIsProtected;

        public CSector(int address, int size) {
            mAddress = address;
            mSize = size;
            mIsProtected = false;
        }

        public void markAsProtected() {
            if (!mIsProtected) {
                mIsProtected = true;
                mProtectedSectorsCount++;
            }
        }

        public int getAddress() {
            return mAddress;
        }

        public int getSize() {
            return mSize;
        }

        public boolean isProtected() {
            return mIsProtected;
        }

        /**
         * Half-open range: a sector at 0x08000000 of size 0x800 covers 0x08000000 through
         * 0x080007FF.
         */
        public boolean isHasAddress(int address) {
            return (address >= mAddress) && (address < (mAddress + mSize));
        }
    }

    private CWriteProtectionInfo() {
        mSectorsList = new ArrayList<CSector>();
    }

    public static CWriteProtectionInfo getInstance() {
        if (sWriteProtectionInfo == null) {
            sWriteProtectionInfo = new CWriteProtectionInfo();
        }
        return sWriteProtectionInfo;
    }

    public boolean isSupported() {
        return mCpuDevice.Series == 1 ||
               mCpuDevice.Series == 2 ||
               mCpuDevice.Series == 4 ||
               mCpuDevice.Series == 5 ||
               mCpuDevice.Series == 7 ||
               mCpuDevice.Series == 8 ||
               mCpuDevice.Series == 9 ||
               mCpuDevice.Series == 12 ||
               mCpuDevice.Series == 17 ||
               mCpuDevice.Series == 21;
    }


    /**
     * Unpacks a first sector index from bits 0-7 and a last index from bits 16-23, e.g. 0x00050002
     * marks sectors 2 through 5; the last index is clamped to the final sector.
     */
    public void markProtectedArea(int firstSector, int area) {
        int last = firstSector >> 16;
        firstSector &= 0xFF;
        last &= 0xFF;
        if (last >= mSectorsList.size()) {
            last = mSectorsList.size() - 1;
        }
        for (int i = firstSector; i <= last; i++) {
            mSectorsList.get(i).markAsProtected();
        }
    }

    /**
     * Each block covers 32 sectors and bit i of the mask maps to sector block*32+i; with
     * active-low polarity, block 1 and mask 0xFFFFFFFE mark only sector 32. A block past the list
     * end marks nothing, because last is clamped to the list size.
     */
    public void markProtectedSectors(int sectorsBitwiseMask, int block) {
        boolean wrpActiveBitState0 = isWrpActiveBitState0();
        int firstSector = block * 32;
        int last = firstSector + 32;
        if (last > mSectorsList.size()) {
            last = mSectorsList.size();
        }
        for (int i = firstSector; i < last; i++) {
            CSector sector = mSectorsList.get(i);
            if (wrpActiveBitState0) {
                if ((sectorsBitwiseMask & 1) == 0) {
                    sector.markAsProtected();
                }
            } else {
                if ((sectorsBitwiseMask & 1) != 0) {
                    sector.markAsProtected();
                }
            }
            sectorsBitwiseMask = sectorsBitwiseMask >> 1;
        }
    }

    public boolean isProtectedSectorsEnabled() {
        return mProtectedSectorsCount > 0;
    }

    public boolean isProtectedByAddress(int absAddress) {
        CSector sector = getSectorByAddress(absAddress);
        return (sector != null && sector.isProtected());
    }

    public int getProtectedSectorsCount() {
        return mProtectedSectorsCount;
    }

    public int getSectorsCount() {
        return mSectorsList.size();
    }

    /**
     * Linear scan; returns null for addresses outside every sector, which isProtectedByAddress
     * treats as unprotected.
     */
    private CSector getSectorByAddress(int absAddress) {
        for (CSector sector : mSectorsList) {
            if (sector.isHasAddress(absAddress)) {
                return sector;
            }
        }
        return null;
    }

    /**
     * Rebuilds the list from scratch, so marks from a previous device are dropped.
     */
    public void init(CCpuDevice cpu) {
        mCpuDevice = cpu;
        mSectorsList.clear();
        mProtectedSectorsCount = 0;
        int sectorsCount = 0;
        int sectorSize;
        int chipId = mCpuDevice.getChipId();
        int absAddress = 0x08000000;
        int address = 0;

        if (mCpuDevice.Series == 1 ||
            mCpuDevice.Series == 2 ||
            mCpuDevice.Series == 4) {

            int flashSize = mCpuDevice.getFlashSize();
            // Two flash pages per sector, doubled to four for the listed chip ids, e.g. 1 KB pages
            // give 2 KB or 4 KB sectors.
            sectorSize = 2 * mCpuDevice.FlashPageSize;
            switch (chipId) {
                case 0x410:
                case 0x412:
                case 0x420:
                case 0x440:
                case 0x444:
                case 0x445:
                    sectorSize *= 2;
                    break;
            }

            // With 128 KB flash and 2 KB sectors, 31 sectors cover 62 KB and the 32nd gets the
            // remaining 66 KB, ending the loop.
            while (address < flashSize) {
                sectorsCount++;
                // the 32nd sector takes the rest of the flash
                if (sectorsCount == 32) {
                    sectorSize = flashSize - address;
                }
                mSectorsList.add(new CSector(absAddress, sectorSize));
                absAddress += sectorSize;
                address += sectorSize;
            }
        }

        if (mCpuDevice.Series == 3 ||
            mCpuDevice.Series == 5) {

            // Four 16 KB sectors, one 64 KB, then 128 KB each; 512 KB of flash yields 4+1+3 = 8
            // sectors.
            int flashSize = mCpuDevice.getFlashSize();
            sectorSize = SIZE_16_KBYTES;
            sectorsCount = 0;
            while (address < flashSize) {
                if (sectorsCount == 4) {
                    sectorSize = SIZE_64_KBYTES;
                } else if (sectorsCount == 5) {
                    sectorSize = SIZE_128_KBYTES;
                }
                mSectorsList.add(new CSector(absAddress, sectorSize));
                absAddress += sectorSize;
                address += sectorSize;
                sectorsCount++;
            }
        }

        if (mCpuDevice.Series == 7) {
            int flashSize = mCpuDevice.getFlashSize();
            // Sector spans 32 flash pages.
            sectorSize = 32 * mCpuDevice.FlashPageSize;

            while (address < flashSize) {
                mSectorsList.add(new CSector(absAddress, sectorSize));
                absAddress += sectorSize;
                address += sectorSize;
            }
        }

        if (mCpuDevice.Series == 8) {
            int flashSize = mCpuDevice.getFlashSize();
            // Sector spans 16 flash pages.
            sectorSize = 16 * mCpuDevice.FlashPageSize;

            while (address < flashSize) {
                mSectorsList.add(new CSector(absAddress, sectorSize));
                absAddress += sectorSize;
                address += sectorSize;
            }
        }

        if (mCpuDevice.Series == 9 || mCpuDevice.Series == 12
                || mCpuDevice.Series == 13 || mCpuDevice.Series == 17
                || mCpuDevice.Series == 21) {
            int flashSize = mCpuDevice.getFlashSize();
            // One sector per flash page.
            sectorSize = mCpuDevice.FlashPageSize;

            while (address < flashSize) {
                mSectorsList.add(new CSector(absAddress, sectorSize));
                absAddress += sectorSize;
                address += sectorSize;
            }
        }
    }

    /**
     * Returns false (a set bit means protected) for series 7, series 8, and series 5 when
     * mIsProprietaryProtection is set; otherwise a cleared bit means protected.
     */
    private boolean isWrpActiveBitState0() {
        if (mCpuDevice.Series == 7 ||
            mCpuDevice.Series == 8 ||
            (mCpuDevice.Series == 5 && mIsProprietaryProtection)) {
            return false;
        } else {
            return true;
        }
    }
}
