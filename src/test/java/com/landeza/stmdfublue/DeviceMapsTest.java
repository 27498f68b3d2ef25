/*
 * Checks the flash page maps and write-protection sector maps that the app derives from a chip id
 * and a flash size. pageMap reaches CDfuUartLoader's private page-building code by reflection.
 * CPageInfo.get then returns the map that was built, which is kept until the next build.
 * CWriteProtectionInfo is a single instance that is re-initialised for each chip. Sizes are in
 * bytes and addresses are absolute.
 */
package com.landeza.stmdfublue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DeviceMapsTest extends AppTestBase {
    /**
     * Builds a CCpuDevice for the chip id, with the flash size set through setFlashSize after
     * init.
     */
    private static CCpuDevice cpu(int chipId, int flashSize) {
        CCpuDevice cpu = new CCpuDevice();
        cpu.init(chipId, 0);
        cpu.setFlashSize(flashSize);
        return cpu;
    }

    /** The page map the loader's task builds once it has read the chip id and flash size. */
    private static CPageInfo pageMap(int chipId, int flashSize) throws Exception {
        // Depends on the private names mCpuDevice, CEraseThread, mFlashSize and fillPageInfo; the
        // last two live on CEraseThread's superclass. The thread object is only constructed, never
        // started.
        CDfuUartLoader loader = CDfuUartLoader.getInstance();
        Field device = CDfuUartLoader.class.getDeclaredField("mCpuDevice");
        device.setAccessible(true);
        ((CCpuDevice) device.get(loader)).init(chipId, 0);
        Constructor<?> erase = Class.forName(CDfuUartLoader.class.getName() + "$CEraseThread")
                .getDeclaredConstructor(CDfuUartLoader.class);
        erase.setAccessible(true);
        Object task = erase.newInstance(loader);
        Field size = task.getClass().getSuperclass().getDeclaredField("mFlashSize");
        size.setAccessible(true);
        size.setInt(task, flashSize);
        Method fill = task.getClass().getSuperclass().getDeclaredMethod("fillPageInfo");
        fill.setAccessible(true);
        fill.invoke(task);
        return CPageInfo.get();
    }

    @Test
    public void pageMapsForChipIds() throws Exception {
        // 64 KB in 64 pages gives 1 KB pages, so page 63 starts at 0x08000000 + 63 × 0x400 =
        // 0x0800FC00.
        CPageInfo pages = pageMap(0x410, 64 * 1024);
        assertEquals(64, pages.getCount());
        assertEquals(0x0800FC00, pages.getAddressByPageNo(63));
        // 0x080003F0 plus 0x20 bytes crosses the page boundary at 0x08000400, so the range spans
        // pages 0 and 1. A start address past the end of flash gives index -1.
        CPageInfo.CPageRange range = pages.getRange(0x080003F0, 0x20);
        assertEquals(0, range.startPageIndex);
        assertEquals(1, range.endPageIndex);
        assertEquals(-1, pages.getRange(0x08010000, 4).startPageIndex);
        // Only pages 62 and 63 exist from page 62 on, so a request for 5 pages measures 2 × 1024 =
        // 2048.
        assertEquals(2048, pages.getRangeSize(62, 5));
        // Pages are not clear until they are marked.
        assertFalse(pages.isPageClear(3));
        pages.markPageAsClear(3);
        assertTrue(pages.isPageClear(3));

        pages = pageMap(0x413, 1024 * 1024);
        assertEquals(12, pages.getCount());
        assertEquals(0x08010000, pages.getAddressByPageNo(4));
        assertEquals(16384 + 65536 + 131072, pages.getRangeSize(3, 3));
        // 0x0800C000 + 0x8000 reaches 0x08013FFF, past the 0x08010000 start of page 4, so the
        // range ends in page 4.
        assertEquals(4, pages.getRange(0x0800C000, 0x8000).endPageIndex);
        assertEquals(0x080FFFFF, pages.getPage(11).getEndAddress());

        // Page 13 starts 16 KB after page 12, so page 12 sits at 0x08100000. Page 16 then lies at
        // 0x08100000 + 4 × 0x4000 = 0x08110000.
        pages = pageMap(0x419, 2048 * 1024);
        assertEquals(24, pages.getCount());
        assertEquals(16384, pages.getPage(12).getSize());
        assertEquals(13, pages.getPageNoByAddress(0x08104000));
        assertEquals(0x08110000, pages.getAddressByPageNo(16));
        assertEquals(0x081FFFFF, pages.getPage(23).getEndAddress());

        assertEquals(16, pageMap(0x463, 1536 * 1024).getCount());
        assertEquals(131072, pageMap(0x449, 1024 * 1024).getPage(4).getSize());
        // CPageInfo.get still holds the last map built, the 8-page one for 0x449.
        assertEquals(8, CPageInfo.get().getCount());

        // 1 MB in 512 pages gives 2 KB pages in two banks of 256. Page 256 is p0 of bank b1 at
        // 0x08080000, and getBankStr counts banks from 1, hence "2".
        pages = pageMap(0x461, 1024 * 1024);
        assertEquals(512, pages.getCount());
        assertEquals(256, pages.getPageNoByAddress(0x08080000));
        assertEquals("b1 p0 08080000 - 080807FF", pages.getPage(256).toString());
        assertEquals("2", pages.getPage(256).getBankStr());
    }

    @Test
    public void writeProtectionSectorsAndBits() {
        CWriteProtectionInfo wrp = CWriteProtectionInfo.getInstance();
        wrp.init(cpu(0x410, 128 * 1024));
        assertTrue(wrp.isSupported());
        assertEquals(32, wrp.getSectorsCount());
        // For this chip, cleared bits mark protected sectors. ~0x3 clears bits 0 and 1, and
        // repeating bit 0 adds nothing, giving a count of 2. 128 KB in 32 sectors makes each
        // sector 4 KB, so the two end at 0x08001FFF.
        wrp.markProtectedSectors(~0x3, 0);
        wrp.markProtectedSectors(~0x1, 0);
        assertEquals(2, wrp.getProtectedSectorsCount());
        assertTrue(wrp.isProtectedByAddress(0x08001FFF));
        assertFalse(wrp.isProtectedByAddress(0x08002000));

        // Protection is off straight after init. Clearing only bit 31 then protects everything
        // from 0x0801F000 to the end of the 512 KB flash, but not the byte before.
        wrp.init(cpu(0x414, 512 * 1024));
        assertEquals(32, wrp.getSectorsCount());
        assertFalse(wrp.isProtectedSectorsEnabled());
        wrp.markProtectedSectors(0x7FFFFFFF, 0);
        assertTrue(wrp.isProtectedByAddress(0x0801F000));
        assertTrue(wrp.isProtectedByAddress(0x0807FFFF));
        assertFalse(wrp.isProtectedByAddress(0x0801EFFF));

        wrp.init(cpu(0x416, 128 * 1024));
        // The count of 2 matches the two set bits of the first word, and the all-ones word at
        // index 1 adds none. Bit 31 covers 0x0801F000.
        wrp.markProtectedSectors(0x80000001, 0);
        wrp.markProtectedSectors(0xFFFFFFFF, 1);
        assertEquals(2, wrp.getProtectedSectorsCount());
        assertTrue(wrp.isProtectedByAddress(0x0801F000));

        assertEquals(0x1FFFC000, cpu(0x411, 1024 * 1024).OptionBytesAddress);
        wrp.init(cpu(0x413, 1024 * 1024));
        assertEquals(12, wrp.getSectorsCount());
        // The 12 sectors match the 0x413 page map above. Clearing bit 4 protects the 64 KB sector
        // at 0x08010000 up to 0x0801FFFF, while sector 5 at 0x08020000 stays free.
        wrp.markProtectedSectors(~(1 << 4), 0);
        assertTrue(wrp.isProtectedByAddress(0x0801FFFF));
        assertFalse(wrp.isProtectedByAddress(0x08020000));
        wrp.init(cpu(0x413, 1024 * 1024));
        // With mIsProprietaryProtection set, a set bit marks protection, so bit 5 alone protects
        // the sector from 0x08020000 and the count is 1.
        wrp.mIsProprietaryProtection = true;
        wrp.markProtectedSectors(1 << 5, 0);
        assertTrue(wrp.isProtectedByAddress(0x08020000));
        assertEquals(1, wrp.getProtectedSectorsCount());

        wrp.init(cpu(0x435, 256 * 1024));
        // The asserts fit a low half giving the first sector and a high half giving the last,
        // inclusive. 2 through 5 makes four 2 KB sectors ending at 0x08002FFF, and a start of 0xFF
        // with an end of 0 adds nothing. 0x7E through 0xFF adds only sectors 126 and 127, the last
        // of 128, which gives 6.
        wrp.markProtectedArea(0x00050002, 0);
        wrp.markProtectedArea(0x000000FF, 1);
        assertEquals(4, wrp.getProtectedSectorsCount());
        assertTrue(wrp.isProtectedByAddress(0x08002FFF));
        assertFalse(wrp.isProtectedByAddress(0x08000FFF));
        wrp.markProtectedArea(0x00FF007E, 1);
        assertEquals(6, wrp.getProtectedSectorsCount());

        // 0x411 reports 12 sectors, yet protection is unsupported; 0x468 is unsupported as well.
        wrp.init(cpu(0x411, 1024 * 1024));
        assertEquals(12, wrp.getSectorsCount());
        assertFalse(wrp.isSupported());
        wrp.init(cpu(0x468, 128 * 1024));
        assertFalse(wrp.isSupported());
    }
}
