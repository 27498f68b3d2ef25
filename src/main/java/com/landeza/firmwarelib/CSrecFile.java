/*
 * Reads and writes Motorola S-record text firmware images. For reading, the base class's open
 * calls fillPageList, which pulls lines with getNextString, parses each one into a single reused
 * CSRecord and packs the S1–S3 data into contiguous memory pages of mMemPageSize bytes. For
 * writing, rewrite opens mWriter first, then writeData emits S3 records, and close ends the file
 * with an S7 record before flushing and closing.
 */
package com.landeza.firmwarelib;

import android.net.Uri;

public class CSrecFile extends CTextFirmwareFile {

  /**
   * One parsed S-record; each fillFromString call overwrites RecType, Address, DataLen and Data,
   * so fillPageList reuses a single instance.
   */
  public class CSRecord extends CSingleRecord
  { 
    public static final byte REC_TYPE_S1 = 1;
    public static final byte REC_TYPE_S2 = 2;
    public static final byte REC_TYPE_S3 = 3;
    public static final byte REC_TYPE_S4 = 4;
    public static final byte REC_TYPE_S5 = 5;
    public static final byte REC_TYPE_S6 = 6;
    public static final byte REC_TYPE_S7 = 7;
    public static final byte REC_TYPE_S8 = 8;
    public static final byte REC_TYPE_S9 = 9;

    public CSRecord() 
    {
      // 256 bytes holds any record: the count byte is at most 255 and includes at least 2 address
      // bytes and the checksum, so DataLen never exceeds 252.
      Data = new byte[256];
      Address = 0;
      DataLen = 0;
    }

    @Override
    public boolean fillFromString(String str)
    {
      str = str.trim();
      // Ten characters is the shortest line that can pass: S, type digit, count, two address bytes
      // and checksum, e.g. S1030000FC.
      if ((str.length() < 10) || (!str.startsWith("S")))
        return false;

      mCharArr = str.substring(1).toUpperCase().toCharArray();

      // Every character after the S must be a hex digit, so trailing text or embedded spaces
      // reject the line.
      for(int i = 0; i < mCharArr.length; i++)
        if (((mCharArr[i] >= '0') && (mCharArr[i] <= '9')) || ((mCharArr[i] >= 'A') && (mCharArr[i] <= 'F')))
          continue;
        else
          return false;

      mCurPos = 0;
      mCS = 0;
      char c;

      c = getChar();
      if ((c >= '0') && (c <= '9'))
        RecType = (byte)(c-'0'); else return false;

      int rl = YarConverter.ByteToUInt(getByte());

      int adr_size = getAdrSize();
      if (rl < (1 + adr_size)) return false;

      // mCharArr holds the type digit and two count characters before the counted bytes, so at
      // least 2*rl hex characters must follow them; any extra characters are ignored.
      if ((rl * 2) > (mCharArr.length - 3)) return false;

      int addr = 0;

      for(int i = 0; i < adr_size; i++)
      {
        addr <<= 8;
        addr |= YarConverter.ByteToUInt(getByte());
      }

      Address = addr;
      // The count covers address, data and checksum bytes: an S2 record with count 0x14 has 3
      // address bytes, 16 data bytes and the checksum.
      DataLen = rl - adr_size - 1;

      for(int i = 0; i < DataLen; i++)
        Data[i] = getByte();

      // Checksum byte, read only to accumulate it into mCS
      getByte();

      // The low byte of the sum of the bytes read through getByte must be 0xFF, because the
      // checksum is the ones' complement of the rest; e.g. count 0x03, address 0x0000 and checksum
      // 0xFC sum to 0xFF.
      if ((mCS & 0xFF) != 0xFF) return false;

      return true;
    }

    /**
     * S0, S4 and S6 fall through to the 2-byte default.
     */
    private int getAdrSize()
    {
      switch(RecType)
      {
        case REC_TYPE_S1:
        case REC_TYPE_S5:
        case REC_TYPE_S9:
          return 2;
        case REC_TYPE_S2:
        case REC_TYPE_S8:
          return 3;
        case REC_TYPE_S3:
        case REC_TYPE_S7:
          return 4;
      }

      return 2;
    }
  }

  private final static String FORMAT_NAME = "Motorola SRec";

  public CSrecFile(String AFileName) 
  { 
    super(AFileName); 
    mFormatName = FORMAT_NAME;
  }

  public CSrecFile(Uri AUri, IFileFromUriResolver AUriResolver) 
  { 
    super(AUri, AUriResolver); 
    mFormatName = FORMAT_NAME;
  }  

  /**
   * 40 bytes become records of 16, 16 and 8 bytes at AAddress, AAddress+16 and AAddress+32; ALen
   * of 0 writes nothing.
   */
  @Override
  public void writeData(int AAddress, byte[] ABuf, int ALen) 
  {
    // S3 records of up to 16 data bytes
    for (int off = 0; off < ALen; off += 16)
      writeRecord(CSRecord.REC_TYPE_S3, AAddress + off, ABuf, off, Math.min(16, ALen - off));
  }

  @Override
  public void close()
  {
    // Only output opened by rewrite is finished here; because mWriteMode is cleared at the end, a
    // second call does nothing.
    if (mWriteMode)
    {
      // end record
      writeRecord(CSRecord.REC_TYPE_S7, 0, null, 0, 0);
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
        // A failed close is not reported; only a failed flush sets the error.
        mWriter.close();
      }
      catch (Exception e)
      {
      }
      mWriteMode = false;
    }
  }

  // count (address, data and checksum bytes), 4-byte address, data, checksum: ones' complement of the byte sum
  private void writeRecord(int AType, int AAddress, byte[] ABuf, int AOff, int ALen)
  {
    // Every record written uses a 4-byte address, so the count is ALen plus 4 address bytes plus
    // the checksum byte.
    String s = String.format("S%d%02X%08X", AType, ALen + 5, AAddress);
    int cs = ALen + 5;

    for (int i = 0; i < 4; i++)
      cs += (AAddress >> (i * 8)) & 0xFF;

    for (int i = 0; i < ALen; i++)
    {
      s += String.format("%02X", ABuf[AOff + i]);
      // Adding the signed byte still gives the right low 8 bits, which are the only ones the
      // checksum keeps.
      cs += ABuf[AOff + i];
    }

    // The end record with no data and address 0 comes out as S70500000000FA, since ~5 & 0xFF is
    // 0xFA.
    s += String.format("%02X", ~cs & 0xFF);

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

  /**
   * Lines that fail to parse and records other than S1–S3 are skipped; a page stays open while
   * records continue at exactly pg.Address + fill, and pages are appended to mPageList in file
   * order.
   */
  @Override
  public void fillPageList()
  {
    mPageList.clear();
    CSRecord r = new CSRecord();
    CMemPage pg = null;
    CMemPage pg_to_add = null;
    // open tells whether pg is being filled; fill is the number of bytes already placed in it.
    boolean open = false;
    int fill = 0;

    while(true)
    {
      String str = getNextString();

      if (str == null) break;

      if (r.fillFromString(str))
      {
        switch(r.RecType)
        {
          case CSRecord.REC_TYPE_S1:
          case CSRecord.REC_TYPE_S2:            
          case CSRecord.REC_TYPE_S3:
            // The first data record after a closed page starts a new page at that record's own
            // address, so pages need not be aligned to the page size.
            if (!open) {pg = new CMemPage(mMemPageSize); pg.Address = r.Address; open = true; fill = 0;}
            if ((pg.Address + fill) == r.Address)
            {
              if ((fill + r.DataLen) <= pg.getPageSize())
              {
                System.arraycopy(r.Data, 0, pg.Data, fill, r.DataLen);
                fill += r.DataLen;
              } else //Region is large
              {
                // With 256-byte pages, fill 250 and a contiguous 16-byte record copy 6 bytes to
                // finish the page; the loop then stores that page and starts one at address + 6
                // holding the other 10 bytes, which stays open.
                int off = 0;
                int rest = pg.getPageSize() - fill;
                System.arraycopy(r.Data, off, pg.Data, fill, rest);
                off += rest; 
                fill += rest;
                int rgn_len = r.DataLen - rest;
                int rgn_adr = r.Address + rest;

                while(rgn_len > 0)
                {
                  pg.Length = fill;
                  mPageList.add(pg);
                  pg = new CMemPage(mMemPageSize);
                  pg.Address = rgn_adr;

                  int cpy_len;
                  if (rgn_len <= mMemPageSize) cpy_len = rgn_len; else cpy_len = mMemPageSize;

                  System.arraycopy(r.Data, off, pg.Data, 0, cpy_len);

                  fill = cpy_len;
                  off += cpy_len;
                  rgn_len -= cpy_len;
                  rgn_adr += cpy_len;
                }
                
              }
            } else //Close page and start new 
            {
              // A gap or jump in address finishes the current page with its bytes so far and
              // starts another at the record's address; the finished page waits in pg_to_add and
              // is appended below.
              if ((pg.Address + fill) != r.Address)
              {
                pg.Length = fill;
                CMemPage pg1 = new CMemPage(mMemPageSize);
                pg1.Address = r.Address;
                System.arraycopy(r.Data, 0, pg1.Data, 0, r.DataLen);
                fill = r.DataLen;
                pg_to_add = pg;
                pg = pg1;
              }
            }
            break;
        }
      }  //if (r.fillFromString(str))

      // A page filled exactly to its size is closed here, so the next data record opens a fresh
      // page.
      if (open && (fill == pg.getPageSize())) { pg.Length = fill; open = false; pg_to_add = pg; }

      if (pg_to_add != null) {mPageList.add(pg_to_add); pg_to_add = null;}
    }

    // A last, partly filled page is kept when input ends.
    if (open)
    {
      pg.Length = fill;
      mPageList.add(pg);
    }
  }
}
