/*
 * Wraps an RSI data log in a DATA message whose "DataLog" value holds the log's data. The message
 * is saved in a per-terminal file named RSIMessage<termId>.dat, relative to the working directory.
 * A message loaded from that file has no RSIResponseDataLog object, so getDataLog returns null and
 * toString prints the raw stored value.
 */
package zeyt.mw.terms.rsi;

import java.io.File;

import zeyt.mw.HandPunchMW;
import zeyt.mw.Message;

/**
 * DATA message carrying an RSI data log.
 * Can be saved to and loaded from a per-terminal file.
 */
public class MessageDataLog extends Message
{
	protected RSIResponseDataLog hpDataLog;

	private MessageDataLog(HandPunchMW hpMW)
	{
		super(hpMW, "DATA");
	}

	public MessageDataLog(HandPunchMW hpMW, RSIResponseDataLog _hpDataLog)
	{
		super(hpMW, "DATA");
		addValue("DataLog", _hpDataLog.getData());
		hpDataLog = _hpDataLog;
	}

	public RSIResponseDataLog getDataLog()
	{
		return hpDataLog;
	}

	public String toString()
	{
		return "DataLog: " + (hpDataLog != null ? hpDataLog.toString() : String.valueOf(values.get("DataLog")));
	}

	public static MessageDataLog loadFromTerminalFile(HandPunchMW hpMW, long termId)
	{
		MessageDataLog m = new MessageDataLog(hpMW);
		m.loadFromFile("RSIMessage" + termId + ".dat");
		// A file that lacks the DataLog value yields null rather than an empty message.
		if (m.values.get("DataLog") == null) { return null; }
		return m;
	}//loadFromTerminalFile()

	public boolean saveToTerminalFile(long termId)
	{
		return super.saveToFile("RSIMessage" + termId + ".dat");
	}//saveToTerminalFile()

	public boolean deleteTerminalFile(long termId)
	{
		File f = new File("RSIMessage" + termId + ".dat");
		// Returns true whenever the file existed, whatever delete result is printed.
		if (f.exists())
		{
			System.out.println("Deleting: " + f.getName() + " " + f.delete());
			return true;
		}
		else
		{
			System.out.println("Deleting: " + f.getName() + " - Does Not Exists");
		}
		return false;
	}//deleteTerminalFile()

}//class
