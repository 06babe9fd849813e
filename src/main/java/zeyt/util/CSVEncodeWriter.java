/*
 * Buffers one CSV field at a time. Characters written through any write method go to writeChar,
 * which escapes the quote and backslash characters, collapses whitespace runs, and notes whether
 * quoting is needed. flushField then writes the buffered field to the wrapped writer, quoted if
 * needed, and resets for the next field.
 */
package zeyt.util;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

public class CSVEncodeWriter extends FilterWriter
{
	public CSVEncodeWriter(Writer out)
	{
		super(out);
	}

	StringBuffer sb=new StringBuffer();
	boolean doQuotes=false;
	boolean alwaysDoQuotes=false;
	char quoteChar='"';
	String quoteCharEscape="\"\"";

	char slashChar='\\';
	String slashCharEscape="\\\\";

	public void setQuoteChar(char c, String escape)
	{
	  quoteChar=c;
	  quoteCharEscape=escape;
	}

	public void setAlwaysDoQuotes(boolean b)
	{
		alwaysDoQuotes=b;
	}

	public char getQuoteChar()
	{
	  return quoteChar;
	}

	public String getQuoteCharEscape()
	{
		return quoteCharEscape;
	}

	public boolean getAlwaysDoQuotes()
	{
		return alwaysDoQuotes;
	}

	boolean space=false;

	@Override
	public void write(char[] buf, int off, int len)throws IOException
	{
		for(int i=off, sup = off+len; i < sup; i++)
		{
			char c=buf[i];
			writeChar(c);
		}
	}

	@Override
	public void write(int c)throws IOException
	{
		writeChar((char)c);
	}

	public void write(char c)
	{
		writeChar(c);
	}

	/**
	 * Example with defaults: a, two spaces, "b" buffers a ""b"" with doQuotes set, and flushField
	 * writes "a ""b""". Whitespace is collapsed, not trimmed, so one leading space survives.
	 */
	public void writeChar(char c)
	{
		if (c==quoteChar)
		{
			sb.append(quoteCharEscape);
			doQuotes=true;
			space=false;
			return;
		}
		if (c==slashChar)
		{
			sb.append(slashCharEscape);
			doQuotes=true;
			space=false;
			return;
		}
		// The delimiter is kept as is; it only forces quoting so a reader sees it as data.
		if (fieldDelim==c)
		{
			doQuotes=true;
			sb.append(fieldDelim);
			space=false;
			return;
		}
		switch (c)
		{
			case '\r':
			case '\n':
			case '\t':
			case ' ':
				if (!space)
				{
					sb.append(' ');
					space=true;
				}
				break;
			default:
				space=false;
				sb.append(c);
				break;
		}
	}

	protected char fieldDelim=',';

	public void setFieldDelim(char s)
	{
		fieldDelim=s;
	}

	@Override
	public void write(String str, int off, int len)throws IOException
	{
		for(int i=off, sup = off+len; i < sup; i++)
		{
			char c=str.charAt(i);
			writeChar(c);
		}
	}

	public void flushField(boolean _doQuote)throws IOException
	{
		if (doQuotes||alwaysDoQuotes||_doQuote)
			out.write(quoteChar);
		for(int i=0;i<sb.length();i++)
			out.write((int)sb.charAt(i));
		if (doQuotes||alwaysDoQuotes||_doQuote)
			out.write(quoteChar);
		sb.setLength(0);
		space=false;
		doQuotes=false;
	}

	/**
	 * flush and close do nothing, so the wrapped writer must be flushed and closed by its owner.
	 */
	@Override
	public void flush()throws IOException
	{
	}

	@Override
	public void close()throws IOException
	{
	}

	public void writeField(String str)throws IOException
	{
		if (str==null)
			str="";
		writeField(str, 0, str.length());
	}

	public void writeField(String str, int off, int len)throws IOException
	{
		if (str==null)
			str="";
		write(str, off, len);
		flushField(false);
	}

}
