/*
 * Round-trips firmware data through CFirmwarePack and CFirmwareManager in file formats 0 to 2 and
 * checks the result byte by byte. page() and data() build random pages. saved() writes them
 * through a pack from pack(), and after loading, bytes() flattens them into address-to-byte maps,
 * so the way the loader splits pages does not affect the comparison. Other tests give the loader
 * corrupted, empty, missing, truncated or hand-written input and give the saver a failing stream,
 * and expect null or false. Every page() call shares mRandom, so page contents depend on the order
 * of calls within a test.
 */
package com.landeza.stmdfublue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landeza.firmwarelib.CFirmwareData;
import com.landeza.firmwarelib.CFirmwareManager;
import com.landeza.firmwarelib.CLoadParams;
import com.landeza.firmwarelib.CMemPage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirmwareFileTest extends AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The fixed seed makes each run build the same page bytes.
     */
    private final Random mRandom = new Random(7);

    /**
     * CMemPage(length) allocates Data, which is then filled in full with random bytes before the
     * address and length are set.
     */
    private CMemPage page(int address, int length) {
        CMemPage page = new CMemPage(length);
        mRandom.nextBytes(page.Data);
        page.Address = address;
        page.Length = length;
        return page;
    }

    private CFirmwareData data(CMemPage... pages) {
        CFirmwareData data = new CFirmwareData();
        for (CMemPage page : pages)
            data.addPage(page);
        return data;
    }

    /**
     * The same start address 0x08000000 is set for every format, and the binary round trip relies
     * on it to place loaded bytes back at the addresses they were saved from.
     */
    private static CFirmwarePack pack(File file, int format, int pageSize) {
        CFirmwarePack pack = new CFirmwarePack(file.getPath());
        pack.setFileType(format);
        pack.setMemPageSize(pageSize);
        pack.setStartAddress(0x08000000);
        return pack;
    }

    /**
     * Saves with 256-byte pages into a new temporary file and fails the test at once if the write
     * reports false.
     */
    private File saved(CFirmwareData data, int format) throws Exception {
        File file = tmp.newFile();
        assertTrue(pack(file, format, 256).writeDataToFile(data));
        return file;
    }

    /** Address to byte; fails when two pages hold the same address or a page outgrows pageSize. */
    private static TreeMap<Integer, Byte> bytes(CFirmwareData data, int pageSize) {
        TreeMap<Integer, Byte> map = new TreeMap<>();
        for (int i = 0; i < data.getPageCount(); i++) {
            CMemPage page = data.getPage(i);
            // Each page is checked against the size the loader was given, so a loader that ignores
            // pageSize fails here.
            assertTrue(page.Length <= pageSize);
            // Map.put returns the earlier byte when an address is already present, so assertNull
            // catches any overlap between pages.
            for (int j = 0; j < page.Length; j++)
                assertNull("overlap", map.put(page.Address + j, page.Data[j]));
        }
        return map;
    }

    @Test
    public void savedDataLoadsBackInEveryFormat() throws Exception {
        // The pages are added out of address order. The first one runs from 0x0800FFF8 to
        // 0x08010020, across the 64 KiB border at 0x08010000, so the upper address changes inside
        // its data.
        CFirmwareData data = data(page(0x0800FFF8, 40), page(0x08000000, 100), page(0x08000080, 40));
        TreeMap<Integer, Byte> expected = bytes(data, 256);
        for (int format = 0; format < 3; format++) {
            // Each pass saves and reloads with the same format and page size 256.
            CFirmwareData loaded = pack(saved(data, format), format, 256).loadData();
            TreeMap<Integer, Byte> actual = bytes(loaded, 256);
            // For the binary format, the loaded map must also hold 0xFF at each address between
            // the lowest and highest saved byte that no page covers, for example the 28 bytes
            // 0x08000064..0x0800007F. Each such byte is checked and removed, so the final
            // comparison sees only saved bytes.
            if (format == CGeneral.FILE_FORMAT_BIN)
                for (int a = expected.firstKey(); a < expected.lastKey(); a++)
                    if (!expected.containsKey(a))
                        assertEquals((Byte) (byte) 0xFF, actual.remove(a));
            assertEquals("format " + format, expected, actual);
        }
    }

    @Test
    public void corruptedEmptyOrMissingFileGivesNull() throws Exception {
        CFirmwareData data = data(page(0x08000000, 64));
        // Formats 0 and 1 are text files whose lines can be altered. Each file is first shown to
        // load, so the later null comes from the damage alone.
        for (int format = 0; format < 2; format++) {
            File file = saved(data, format);
            assertNotNull(pack(file, format, 256).loadData());
            List<String> lines = new ArrayList<>();
            // The last character of every line changes: '0' becomes '1' and anything else becomes
            // '0', so it always differs. This alters each record's checksum digit, and the loader
            // must reject the file.
            for (String line : Files.readAllLines(file.toPath()))
                lines.add(line.substring(0, line.length() - 1) + (line.endsWith("0") ? "1" : "0"));
            Files.write(file.toPath(), lines);
            assertNull("format " + format, pack(file, format, 256).loadData());
        }
        // An empty file must give null in all three formats.
        for (int format = 0; format < 3; format++)
            assertNull("format " + format, pack(tmp.newFile(), format, 256).loadData());
        // A path that does not exist must also set ERROR_CODE_NO_FILE, read back through
        // getLastErrorCode().
        CFirmwarePack missing = pack(new File(tmp.getRoot(), "none.hex"), 0, 256);
        assertNull(missing.loadData());
        assertEquals(CFirmwarePack.ERROR_CODE_NO_FILE, missing.getLastErrorCode());
    }

    /** Gives its bytes, then fails instead of ending; notes its close. */
    private static class FailingInput extends InputStream {
        private final InputStream mBytes;
        boolean closed;

        FailingInput(byte[] bytes) {
            mBytes = new ByteArrayInputStream(bytes);
        }

        /**
         * Single-byte reads always fail, so a reader that uses read() gets the error at once.
         */
        @Override
        public int read() throws IOException {
            throw new IOException("read failed");
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Bytes pass through until the buffer is used up. Where ByteArrayInputStream would
            // return -1 at its end, or 0 for a zero-length request, an IOException is thrown
            // instead, so the reader never sees a normal end.
            int n = mBytes.read(b, off, len);
            if (n <= 0)
                throw new IOException("read failed");
            return n;
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    /** Fails its first write, as a full disk may, and takes the rest. */
    private static OutputStream failingOnce() {
        // Only write(int) is overridden. The inherited bulk write methods call it byte by byte, so
        // the first byte of a bulk write fails as well.
        return new OutputStream() {
            private boolean mFailed;

            @Override
            public void write(int b) throws IOException {
                if (!mFailed) {
                    mFailed = true;
                    throw new IOException("disk full");
                }
            }
        };
    }

    @Test
    public void readErrorFailsTheLoadAndClosesTheStream() throws Exception {
        // 600 bytes fill more than two 256-byte pages. Each saved file is cut to half its length
        // before the stream starts failing.
        CFirmwareData data = data(page(0x08000000, 600));
        for (int format = 0; format < 3; format++) {
            byte[] bytes = Files.readAllBytes(saved(data, format).toPath());
            FailingInput input = new FailingInput(Arrays.copyOf(bytes, bytes.length / 2));
            CLoadParams params = new CLoadParams();
            params.pageSize = 256;
            // loadData must return null and must also close the input it was handed, even though
            // the error came from a read inside it.
            assertNull("format " + format, new CFirmwareManager().loadData(input, format, params));
            assertTrue("format " + format, input.closed);
        }
    }

    @Test
    public void writeErrorFailsTheSave() throws Exception {
        // a text file of 64 bytes fails at the close, one of 8192 while its records are written
        for (int size : new int[] {64, 8192})
            for (int format = 0; format < 3; format++)
                assertFalse("format " + format + " size " + size,
                        new CFirmwareManager().saveData(data(page(0x08000000, size)), failingOnce(), format));
    }

    @Test
    public void recordsAcrossPageBorderKeepTheirBytes() throws Exception {
        // Pages of 100 and 30 bytes are reloaded with page sizes 40 and 24, smaller than the 256
        // used to save. The 100 bytes then need at least 3 pages of 40 or 5 pages of 24, and the
        // maps must still match.
        CFirmwareData data = data(page(0x08000004, 100), page(0x08000200, 30));
        for (int format = 0; format < 2; format++) {
            File file = saved(data, format);
            for (int pageSize : new int[] {40, 24})
                assertEquals("format " + format + " page " + pageSize, bytes(data, 256),
                        bytes(pack(file, format, pageSize).loadData(), pageSize));
        }
    }

    @Test
    public void alignedPagesKeepTheirBytes() throws Exception {
        // The pages start at odd addresses with gaps between them, and the last one holds 600
        // bytes, so expected is built with a 1024 limit; at 256, bytes() would fail on that page.
        CFirmwareData data = data(page(0x08000003, 13), page(0x08000013, 5), page(0x08000091, 65),
                page(0x080000D9, 100), page(0x08000151, 20), page(0x08000301, 600));
        TreeMap<Integer, Byte> expected = bytes(data, 1024);
        File file = saved(data, CGeneral.FILE_FORMAT_HEX);
        int[] sizes = {2, 8, 32};
        CFirmwareData.Alignment[] aligns = {CFirmwareData.Alignment.ALIGN_2,
                CFirmwareData.Alignment.ALIGN_8, CFirmwareData.Alignment.ALIGN_32};
        for (int i = 0; i < aligns.length; i++) {
            // The data is reloaded on each pass because alignPages changes it in place.
            CFirmwareData loaded = pack(file, CGeneral.FILE_FORMAT_HEX, 256).loadData();
            loaded.alignPages(aligns[i], (byte) 0xFF);
            for (int p = 0; p < loaded.getPageCount(); p++)
                assertEquals(0, loaded.getPage(p).Address % sizes[i]);
            TreeMap<Integer, Byte> actual = bytes(loaded, 256);
            // remove() both checks that each saved byte is kept and strips it out, so the values
            // left over are only the padding that alignment added.
            for (Map.Entry<Integer, Byte> e : expected.entrySet())
                assertEquals("align " + sizes[i] + " at " + Integer.toHexString(e.getKey()), e.getValue(),
                        actual.remove(e.getKey()));
            for (Byte fill : actual.values())
                assertEquals((byte) 0xFF, (byte) fill);
        }
    }

    @Test
    public void intelHexExtendedAddressRecordsSetTheUpperAddress() throws Exception {
        // Each type 04 record sets the upper 16 address bits for the records after it. Under
        // 0x0800, the bytes 01..04 land at 0x08000010..0x08000013; under 0x0801, AA BB land at
        // 0x0801FFFE and 0x0801FFFF, six bytes in all.
        String text = ":020000040800F2\n:0400100001020304E2\n:020000040801F1\n:02FFFE00AABB9C\n:00000001FF\n";
        CLoadParams params = new CLoadParams();
        CFirmwareData loaded = new CFirmwareManager().loadData(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)), CGeneral.FILE_FORMAT_HEX, params);
        // params keeps its defaults, so its own pageSize is the limit passed to bytes().
        TreeMap<Integer, Byte> actual = bytes(loaded, params.pageSize);
        assertEquals(6, actual.size());
        assertEquals((Byte) (byte) 4, actual.get(0x08000013));
        assertEquals((Byte) (byte) 0xBB, actual.get(0x0801FFFF));
        String saved = new String(Files.readAllBytes(saved(loaded, CGeneral.FILE_FORMAT_HEX).toPath()),
                StandardCharsets.US_ASCII);
        // The saved text must hold both upper-address records, with the 0x0800 one at the very
        // start.
        assertTrue(saved, saved.startsWith(":020000040800F2") && saved.contains(":020000040801F1"));
    }
}
