/*
 * Base for one text record of a firmware file: its parsed fields plus a cursor over the record's
 * characters. Subclasses fill mCharArr and reset mCurPos and mCS, then read fields in order with
 * getByte and getWord. Each of these advances the cursor and adds every byte read to the running
 * checksum mCS.
 */
package com.landeza.firmwarelib;

public abstract class CSingleRecord
{
	public byte Data[];
	public byte RecType;
	public int DataLen;
	protected int Address;
	protected char mCharArr[];    // input string
	protected int mCurPos;         // current reading position of input string

	// checksum
	protected int mCS;

	protected char getChar()
	{
		// Advances the cursor without touching the checksum.
		return mCharArr[mCurPos++];
	}

	protected byte getByte()
	{
		int b = 0;
		
		// Two hex digits, high nibble first, e.g. '3','C' gives 0x3C; only uppercase is decoded,
		// and any other character adds 0 but is still consumed.
		for (int i = 0; i < 2; i++)
		{
			b = b << 4;
			
			char c = mCharArr[mCurPos];
			switch (c)
			{
			case '0':
				b += 0;
				break;
			case '1':
				b += 1;
				break;
			case '2':
				b += 2;
				break;
			case '3':
				b += 3;
				break;
			case '4':
				b += 4;
				break;
			case '5':
				b += 5;
				break;
			case '6':
				b += 6;
				break;
			case '7':
				b += 7;
				break;
			case '8':
				b += 8;
				break;
			case '9':
				b += 9;
				break;
			case 'A':
				b += 10;
				break;
			case 'B':
				b += 11;
				break;
			case 'C':
				b += 12;
				break;
			case 'D':
				b += 13;
				break;
			case 'E':
				b += 14;
				break;
			case 'F':
				b += 15;
				break;
			default:
				break;
			}
			
			mCurPos++;
		}
		
		// Each byte is summed as it is read, so the checksum covers every field in reading order.
		mCS += YarConverter.ByteToUInt((byte)b);
		
		return (byte) b;

	}

	protected int getWord()
	{
		final byte byte1 = getByte();
		final byte byte2 = getByte();
		// High byte first, e.g. "1234" gives 0x1234.
		return (YarConverter.ByteToUInt(byte1) << 8) + YarConverter.ByteToUInt(byte2);
	}

	// returns true, if it's correct record
	public abstract boolean fillFromString(String szStr);
}
