package com.landeza.firmwarelib;

/**
 * This class is designed for data block (memory page), store data from
 * controller memory
 */
public class CMemPage implements Comparable
{
	/**
	 * Buffer is fixed at the page size; Length tells how many bytes are valid.
	 */
	public byte Data[];     // data buffer
    public int Address;      // memory base address
    public int Length;       // size of data
    private int  mPageSize;     // size of data buffer


    public CMemPage(final int pageSize)
    {
    	mPageSize = pageSize;
    	Data = new byte [mPageSize];
    }

    public int getPageSize()
    {
    	return mPageSize;
    }
    
	/**
	 * Orders pages by ascending Address; pages with equal addresses compare as equal.
	 */
	@Override
	public int compareTo(Object obj)
	{
		CMemPage otherPage = (CMemPage)obj;
		final int otherAddr = otherPage.Address;
		if( otherAddr > Address )
		{
			return -1;
		}
		if( otherAddr < Address )
		{
			return 1;
		}
		return 0;
	}
}
