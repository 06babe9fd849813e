/*
 * Read-only holder for one terminal message's id, type and data; the terminal id text is parsed to
 * a long, with -1 passed as the fallback.
 */
package zeyt.mw;

public class TerminalMessage
{
	protected String messageId;
	protected long terminalId;
	protected String type;
	protected String data;
	
	public TerminalMessage(String mId, String termId, String t, String d)
	{
		messageId = mId;
		terminalId = MWUtils.parseLong(termId,-1);
		type = t;
		data = d;
	}
	
	public String getMessageId() { return messageId; }
	public String getType() { return type; }
	public String getData() { return data; }
	public long getTerminalId() { return terminalId; }
	
}
