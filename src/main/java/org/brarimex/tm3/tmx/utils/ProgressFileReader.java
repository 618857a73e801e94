package org.brarimex.tm3.tmx.utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.CharBuffer;

/**
 *	A FileReader that counts the characters read, so that progress can be reported.
 */
public class ProgressFileReader extends FileReader 
{
	/* member vars for our file control */
	long m_fileLength = 0;
	/**
	 * This counts characters, not bytes. If the length was set from File.length(), multi-byte text
	 * finishes below 100%.
	 */
	long m_numOfCharsRead = 0;
	
	public ProgressFileReader(String fileName) throws FileNotFoundException
	{
		super(fileName);
	}
	
	public ProgressFileReader(File file) throws FileNotFoundException
	{
		super(file);
	}
	
	public ProgressFileReader(FileDescriptor fileDescriptor)
	{
		super(fileDescriptor);
	}	
	
	/**
	 *	read a character, updating the char count
	 */
	@Override
	public int read() throws IOException
	{
		int num = super.read();
		// A result of -1 means end of stream and is not a character.
		if (num != -1)
			m_numOfCharsRead++;
		
		return num;
	}
	
	/**
	 *	read an array of characters, updating the char count
	 */
	@Override
	public int read(char[] cbuf) throws IOException 
	{
		int num = super.read(cbuf, 0, cbuf.length);
		// End of stream returns -1, and adding it would shrink the count.
		if (num > 0)
			m_numOfCharsRead += num;
		
		return num;
	}	
	
	/**
	 *	read a Buffer of characters, updating the char count
	 */
	@Override
	public int read(CharBuffer target) throws IOException
	{
		int num = super.read(target);
		if (num > 0)
			m_numOfCharsRead += num;
		
		return num;
	}

	/**
	 *	read characters into a portion of an array, updating the char count
	 */
	@Override
	public int read(char[] cbuf, int offset, int length) throws IOException
	{
		int num = super.read(cbuf, offset, length);
		if (num > 0)
			m_numOfCharsRead += num;
		
		return num;
	}	
	
	/**
	 *	Set the length of the file before reading, so that progress can be checked
	 */
	public void setFileLength(long p_fileLength)
	{
		m_fileLength = p_fileLength;
	}
	
	/**
	 *	Get the percent complete for this file as a percentage (truncated to whole %)
	 */
	public String getPercentCompleteAsString()
	{
		// An unknown length (0), or more characters read than the set length, gives "??%".
		// Otherwise the percentage is truncated, e.g. 999 of 1000 gives "99%".
		return "" + 
			((m_fileLength == 0 || m_fileLength < m_numOfCharsRead) ? 
			"??%" : (m_numOfCharsRead * 100 / m_fileLength ) + "%");
	}
	
	/**
	 *	Get the percent complete for this file as a percentage (raw - as integer)
	 */
	public int getPercentCompleteAsInt()
	{
		// Uses the same guard as the string form, but an unknown percentage reads as 0.
		return (int)((m_fileLength == 0 || m_fileLength < m_numOfCharsRead) ? 
			0 : (m_numOfCharsRead * 100 / m_fileLength ));
	}
}
