/*
 * Reads and writes Intel HEX text. fillPageList takes lines from the inherited text reader and
 * parses each with CHexRecord. It keeps the upper 16 address bits from extended-address records
 * and packs data bytes into pages of mMemPageSize, starting a new page at each address gap or when
 * a page fills. For writing, rewrite() resets the current upper address, and writeData splits each
 * block into 16-byte data records, emitting an extended-address record whenever the upper bits
 * change. close() appends the end-of-file record and flushes.
 */
package com.landeza.firmwarelib;

import android.net.Uri;

/**
 * Intel HEX file
 *  
 */
public class CHexFile extends CTextFirmwareFile
{
	private final static String FORMAT_NAME  = "Intel HEX";
	
    // single record
    public class CHexRecord extends CSingleRecord
    {
        // record type
        public static final byte REC_TYPE_DATA = 0;
        public static final byte REC_TYPE_END_OF_FILE = 1;
        public static final byte REC_TYPE_EXT_ADDRESS = 4;

        /**
         * Byte count written into the record: 2 for extended address, DataLen for data, 0
         * otherwise, so the end-of-file record gets a zero count.
         */
        private byte getFieldLength()
        {
            byte len = 0;

            switch (RecType)
            {
                case REC_TYPE_EXT_ADDRESS:
                {
                    len = 2;
                    break;
                }

                case REC_TYPE_DATA:
                {
                    len = (byte) DataLen;
                    break;
                }
                default: break;
            }

            return len;
        }

        private int calcCS()
        {

            // The checksum is the two's complement of the low byte of the sum of count, both
            // address bytes, type and data. Example: count 0x02, address 0x0000, type 0x04, data
            // 0x00 0x01 sum to 0x07, giving 0xF9.
            int cs = getFieldLength();

            // address

            int addr = Address;

            for (int i = 0; i < 2; ++i)
            {
                // Only the low 16 bits of Address enter the sum, low byte first, then high byte.
                cs += addr & 0xff;
                addr = addr >> 8;
            }

            // record type

            cs += RecType;

            // data

            for (int i = 0; i < DataLen; ++i)
            {
                // Data bytes are signed here, but only the low 8 bits of the sum are used, and
                // those equal the low 8 bits of the unsigned sum.
                cs += Data[i];
            }

            // When the low byte is 0 this gives 0x100, which the mask below turns into 0.
            cs = 0x100 - (cs & 0xff);

            return cs & 0xff;
        }

        // returns string
        @Override
        public String toString()
        {
            String s = ":";

            s += String.format("%1$02X", getFieldLength());
            s += String.format("%1$04X", Address);
            s += String.format("%1$02X", RecType);

            for (int i = 0; i < DataLen; ++i)
            {
                // %X on a Byte adds 256 to negative values, so every byte prints as two hex
                // digits.
                s += String.format("%1$02X", Data[i]);
            }

            s += String.format("%1$02X", calcCS());

            return s;
        }

        public CHexRecord()
        {
            // 256 bytes hold the largest count a one-byte length field allows, 255.
            Data = new byte[256];
            Address = 0;
            DataLen = 0;
        }

        public CHexRecord(byte recType)
        {
        	this();
            RecType = recType;
        }

        // returns true, if it's correct record
        @Override
        public boolean fillFromString(String s)
        {

        	// 11 characters is the shortest record: colon, count, four address digits, type and
        	// checksum.
        	if ((s.length() < 11) || (!s.startsWith(":")))
            {
                return false;
            }

            // Upper-casing lets lowercase digits pass the check below; dropping the colon makes
            // positions start at the count field.
            mCharArr = s.substring(1).toUpperCase().toCharArray();

            // only symbols 0..9, A..F are allowed
            for (int i = 0; i < mCharArr.length; ++i)
            {
                if ((mCharArr[i] < '0' || mCharArr[i] > '9') && (mCharArr[i] < 'A' || mCharArr[i] > 'F'))
                {
                    return false;
                }
            }

            // Cursor and running sum restart for each line, since fillPageList reuses one record
            // object.
            mCurPos = 0;

            mCS = 0;


            // fill packet


            DataLen = YarConverter.ByteToUInt(getByte());

            // check length

            if (mCharArr.length < DataLen * 2 + 10)

            {
                // The line must hold count, address, type, data and checksum digits, DataLen * 2 +
                // 10 in all; fewer means a truncated record.
                return false;
            }
            
            Address = getWord();

            RecType = getByte();

            for (int i = 0; i < DataLen; ++i)
            {

                Data[i] = getByte();

            }

            // The checksum byte is read only for its effect on mCS; with it added, a correct
            // record sums to 0 modulo 256.
            getByte();

            if ((mCS & 0xff) != 0)
            {
                // check sum is not correct
                return false;
            }

            return true;
        }
    }

    // single record for ext address
    public class HexRecordHiAddress extends CHexRecord
    {
        /**
         * Takes the upper 16 address bits, as writeHiAddress passes address >> 16, and stores them
         * high byte first in the two data bytes.
         */
        public HexRecordHiAddress(int address)
        {
            super();
            RecType = CHexRecord.REC_TYPE_EXT_ADDRESS;
            DataLen = 2;
            Data[0] = (byte) ((address >> 8) & 0xff);
            Data[1] = (byte) (address & 0xff);
        }
    }

    /**
     * Upper 16 address bits in effect. While reading it comes from the last extended-address
     * record; while writing it is the value last emitted, so a new record is written only when it
     * changes.
     */
    private int mCurrentHiAddress;

    public CHexFile(String fileName)
    {
        super(fileName);
        mFormatName = FORMAT_NAME;
    }

    public CHexFile(Uri uri, IFileFromUriResolver uriResolver)
    {
        super(uri, uriResolver);
        mFormatName = FORMAT_NAME;
    }

    @Override
    public void fillPageList()
    {
        mPageList.clear();

        CHexRecord record = new CHexRecord();
    	
        CMemPage curPage = null;
        int   curPageLen = 0;
        CMemPage readyPage = null;
        boolean curPageStarted = false;
        boolean endOfFile = false;
        boolean recordCorrect = false;

        do
        {
            String s = getNextString();
            // A null line ends reading even without an end-of-file record.
            if (s == null)
            {
                break;
            }

            // Lines that fail to parse are skipped without setting an error.
            recordCorrect = record.fillFromString(s);

            if (recordCorrect)
            {

            	switch (record.RecType)
            	{

            		case CHexRecord.REC_TYPE_EXT_ADDRESS:
            		{

                        mCurrentHiAddress = (YarConverter.ByteToUInt(record.Data[0]) << 8)
                            + YarConverter.ByteToUInt(record.Data[1]);
            			break;
            		}

            		case    CHexRecord.REC_TYPE_DATA:
            		{

                        // Records carry only 16 address bits; OR-ing in the saved upper part gives
                        // the full address, e.g. upper 0x0800 and record address 0x1230 give
                        // 0x08001230.
                        record.Address |= mCurrentHiAddress << 16;


                        // A page starts with the first data record after the previous page was
                        // completed.
                        if (!curPageStarted)
                        {
                            curPage = new CMemPage(mMemPageSize);
                            curPage.Address = record.Address;
                            curPageStarted = true;
                            curPageLen = 0;
                        }


                        // Three cases. If the record continues the page and fits, it is appended.
                        // If it leaves a gap, the page is closed and a new one begins at the
                        // record. If it continues the page but overflows it, the page is topped up
                        // and the rest is split into new pages.
                        if (curPage.Address + curPageLen == record.Address && record.DataLen + curPageLen
                            <= curPage.getPageSize())
                    	{

                            // append data to current page

                            System.arraycopy(record.Data, 0, curPage.Data, curPageLen, record.DataLen);

                            curPageLen += record.DataLen;

                        }
                        else if (curPage.Address + curPageLen != record.Address)
                    	{

                            // not equal, curPage is ready
                            curPage.Length = curPageLen;

                            CMemPage nextPage = new CMemPage(mMemPageSize);

                            nextPage.Address = record.Address;

                            System.arraycopy(record.Data, 0, nextPage.Data, 0, record.DataLen);

                            curPageLen = record.DataLen;

                            // The closed page is added to the list after the switch, through
                            // readyPage.
                            readyPage = curPage;

                            curPage = nextPage;

                        }
                    	else

                        {

                            // not fit in curPage, current gap too less

                            int gapSize = curPage.getPageSize() - curPageLen;

                            // Example: page size 1024 with 1020 bytes used and a 16-byte record. 4
                            // bytes complete this page, and the remaining 12 start a new page at
                            // the record address + 4.
                            System.arraycopy(record.Data, 0, curPage.Data, curPageLen, gapSize);

                            curPageLen += gapSize;

                            int remLen = record.DataLen - gapSize;

                            int remAddr = record.Address + gapSize;

                            int startIndex = gapSize;
                            while (remLen > 0)

                        	{

                                // save current page
                                curPage.Length = curPageLen;
                                mPageList.add(curPage);

                                curPage = new CMemPage(mMemPageSize);
                                curPage.Address = remAddr;

                                // A new page takes at most mMemPageSize bytes, so a record longer
                                // than a page is split across several pages.
                                if (remLen <= mMemPageSize)
                                {
                                    curPageLen = remLen;
                                }
                                else
                                {
                                    curPageLen = mMemPageSize;
                                }

                                System.arraycopy(record.Data, startIndex, curPage.Data, 0, curPageLen);

                                startIndex += curPageLen;

                                remLen = remLen - curPageLen;
                                remAddr = remAddr + curPageLen;
                            }
                        }
                        break;
            		}
            		case CHexRecord.REC_TYPE_END_OF_FILE:
            		{
                        endOfFile = true;
            			break;
            		}
            		default: break;
            	}
            }

            // A page that reached its size is closed even if the next record continues it; that
            // record then starts a new page.
            if (curPageStarted && curPageLen == curPage.getPageSize())
            {
                // curpage ready

                curPage.Length = curPageLen;

                readyPage = curPage;

                curPageStarted = false;
            }

            if (readyPage != null)
            {

                mPageList.add(readyPage);
                readyPage = null;
            }

        } while (!endOfFile);

        // The partly filled last page is kept when the lines run out or the end-of-file record is
        // reached.
        if (curPageStarted)

        {
            curPage.Length = curPageLen;

            mPageList.add(curPage);
        }

    }


    @Override
    public boolean rewrite()
    {
        // Reset so that blocks at or above 0x10000 get an extended-address record; addresses below
        // need none.
        mCurrentHiAddress = 0;
        return super.rewrite();
    }
    
    @Override
    public void close()
    {
        if (mWriteMode)
        {
            // The end-of-file record has to be the last line, written before the writer is flushed
            // and closed.
            writeRecord(new CHexRecord(CHexRecord.REC_TYPE_END_OF_FILE));
            try
            {
                mWriter.flush();
            }
            catch (Exception e)
            {
                setLastErrorCode(ERROR_CODE_FILE_CORRUPTED);
                setLastErrorStr("Error of writing file " + mFileName);
            }
            try
            {
                mWriter.close();
            }
            catch (Exception e)
            {
            }

            mWriteMode = false;
        }
    }

    private void writeRecord(final CHexRecord record)
    {
        String s = record.toString();

        try
        {
            mWriter.write(s);
            mWriter.newLine();
        }
        catch (Exception e)
        {
            setLastErrorCode(ERROR_CODE_FILE_CORRUPTED);
            setLastErrorStr("Error of writing file " + mFileName);
        }
    }

    private void writeHiAddress(int hiAddress)
    {
        writeRecord(new HexRecordHiAddress(hiAddress));
    }

    @Override
    public void writeData(int address, byte[] data, int size)
    {
        // Example: size 40 gives 3 records of 16, 16 and 8 bytes; the last length is endAddress
        // minus the address reached.
        int countOfRecords = size / 16 + ((size % 16 == 0) ? 0 : 1); // 16 bytes
        
        int endAddress = address + size;
        
        CHexRecord rec = new CHexRecord(CHexRecord.REC_TYPE_DATA);
        rec.DataLen = 16;
        
        int addr, hiAddr;
        int offset = 0;
        
        for (int recIndex = 0; recIndex < countOfRecords; recIndex++)
        {
        	if (recIndex == countOfRecords - 1)
        	{
        		rec.DataLen = endAddress - address;
        	}
        	
            // Checked for every record, so a block crossing a 64 KB boundary gets an
            // extended-address record before the first record above it.
            hiAddr = address >> 16;
            addr = address & 0x0000FFFF;

            if (hiAddr != mCurrentHiAddress)
            {
                // change hi address and write in file
                writeHiAddress(hiAddr);
                mCurrentHiAddress = hiAddr;
            }

            rec.Address = addr;

            System.arraycopy(data, offset, rec.Data, 0, rec.DataLen);

            writeRecord(rec);

            address += 16;
            offset += 16;
        }
    }

    public long getFileSize()
    {
        return mFileSize;
    }

}
