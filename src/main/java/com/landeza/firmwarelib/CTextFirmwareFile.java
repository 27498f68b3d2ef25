/*
 * Provides the line-based reading and writing shared by text firmware formats. open opens the
 * source as a character stream, from a URI through the resolver or from the file path, lets the
 * subclass's fillPageList consume lines through getNextString, then closes the reader. It succeeds
 * only when no error was set and at least one page was built. rewrite prepares mWriter and sets
 * mWriteMode, which a subclass's close checks to finish the output.
 */
package com.landeza.firmwarelib;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public abstract class CTextFirmwareFile extends CFirmwareFile
{
  protected BufferedReader mReader;
  protected BufferedWriter mWriter;
  protected boolean mWriteMode = false;

  /**
   * mFileSize is set only for path-based files; mReadSize counts the characters of lines read,
   * without line terminators.
   */
  protected long mFileSize, mReadSize;

  public CTextFirmwareFile(Uri AUri, IFileFromUriResolver AUriResolver) 
  { 
    super(AUri, AUriResolver); 
  }

  public CTextFirmwareFile(String AFileName) 
  { 
    super(AFileName); 
  }

  @Override
  public boolean open()
  {
    boolean res = false;
    mReadSize = 0;

    try
    {
      InputStreamReader isr;

      if (mIsUriScheme)
      {
        InputStream is = mUriResolver.getInputStream(mUri);
        isr = new InputStreamReader(is);
      }
      else
      {
        mFileSize = new File(mFileName).length();
        isr = new FileReader(mFileName);
      }

      mReader = new BufferedReader(isr);
      
      res = true;
    }
    catch(Exception e)
    {
      setLastErrorCode(ERROR_CODE_NO_FILE);
      setLastErrorStr("Cannot open file " + mFileName);
    }

    if (!res)  return false;

    // Errors are cleared only after the reader opens, so any error seen afterwards comes from
    // reading or parsing.
    clearLastError();

    fillPageList();

    try
    {
      mReader.close();
    }
    catch(Exception e)
    {
    }

    if (isLastErrorSet()) 
      return false;

    // A file with no data records is treated as a failure with ERROR_CODE_FILE_EMPTY.
    if (mPageList.isEmpty())
    {
      setLastErrorCode(ERROR_CODE_FILE_EMPTY);
      return false;
    }

    return true;
  }

  @Override
  public boolean rewrite()
  {
    boolean res = false;

    try
    {
      OutputStreamWriter osw;

      if (mIsUriScheme)
      {
        if (mUri == null) {setLastErrorStr("Uri of file is null"); return false;}
        OutputStream os = mUriResolver.getOutputStream(mUri);
        osw = new OutputStreamWriter(os);
      }
      else
      {
        String Dir = new File(mFileName).getParent(); 
        // Missing parent directories are created before the writer opens the path.
        if (Dir != null) new File(Dir).mkdirs(); 
        osw = new FileWriter(mFileName);
      }

      mWriter = new BufferedWriter(osw);
      
      res = true;
    }
    catch(Exception e)
    {
      setLastErrorStr("Cannot create file " + mFileName);
    }

    mWriteMode = true;

    return res;
  }

  @Override
  public void close()
  {
  }

  public String getNextString()
  {
    // Without a reader there are no lines, so parsing ends at once.
    if (mReader == null)  return null;

    String  line = null;

    // A read error returns null, so parsing stops, and sets the error, so open fails.
    try
    {
      line = mReader.readLine();
    }
    catch(Exception e)
    {
      setLastErrorCode(ERROR_CODE_FILE_CORRUPTED);
      setLastErrorStr("Error of reading file " + mFileName);
    }

    if (line != null)
    {
      mReadSize += line.length();
    }

    return line;
  }

  protected abstract void fillPageList();
}
