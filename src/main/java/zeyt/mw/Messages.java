/*
 * Keeps a file-backed first-in, first-out queue of messages, handed out one at a time from the
 * head. Construction reloads the messages saved as Message<id>.dat in the working directory,
 * sorted, into the queue. addMessage gives a message an id from the LastMessageId preference and
 * saves it before queuing it. Each getMessageToProcess result must be answered with
 * processedMessage, which removes it and deletes its file, or with couldNotProcessMessage, which
 * leaves it at the head to be handed out again. Every public queue method is synchronized on the
 * instance.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class Messages
{
	protected MWPreferences mwPrefs = null;
	protected MWLogger mwLog = null;
	protected HandPunchMW hpMW = null;
	
	public Messages(HandPunchMW mw)
	{
		mwLog = mw.getLog();
		mwPrefs = mw.getPreferences();
		hpMW = mw;
		
		ArrayList<Message> oldMessages = getOldMessages();
		if (oldMessages != null && oldMessages.size() > 0)
		{
			mwLog.log("Messages","WebApps: Recovered "+oldMessages.size()+" Messages");
			synchronized(serverMessages)
			{
				serverMessages.addAll(oldMessages);
			}
		}
	}
	
	/**
	 * The counter is incremented and persisted before it is returned, so with LastMessageId at 41
	 * the call stores and returns 42.
	 */
	public synchronized long getNextMessageId()
	{
		long l = mwPrefs.getPrefLong("LastMessageId",0);
		l++;
		mwPrefs.setPrefLong("LastMessageId",l);
		return l;
	}
	
	private synchronized ArrayList<Message> getOldMessages()
	{
		ArrayList<Message> oldMessages = new ArrayList<Message>();
		File dir = new File(".");
		File[] listOfFiles = dir.listFiles();
		
		long messageId = 0;
		for (int i=0; listOfFiles != null && i<listOfFiles.length; i++)
		{
			File f = listOfFiles[i];
			if (f.isFile() && f.getName().startsWith("Message") && f.getName().endsWith(".dat"))
			{
				try
				{
					String fName = f.getName();
					// Takes the digits between the seven-character Message prefix and the first
					// dot, so Message17.dat gives id 17; a name that does not parse throws, and
					// the exception is only printed.
					long id = Long.parseLong(fName.substring(7,fName.indexOf(".")));
					Message m = new Message(hpMW,"UNKNOWN");
					m.setId(id);
					if (m.loadFromFile())
						oldMessages.add(m);
					// The highest id is tracked even when loading fails, so the counter still
					// moves past that file.
					messageId = Math.max(messageId,id);
				}
				catch (Exception e)
				{ e.printStackTrace(); }
			}
		}
		long l = mwPrefs.getPrefLong("LastMessageId",0);
		// If the stored counter is behind the largest file id it becomes that id plus one; files
		// up to 17 with a counter of 5 store 18, so the next new message gets 19.
		if (l < messageId)
			mwPrefs.setPrefLong("LastMessageId",messageId+1);
		
		// Sorting uses the natural ordering of Message, which fixes the order in which recovered
		// messages re-enter the queue.
		Collections.sort(oldMessages);
		return oldMessages;
	}
	
	private final LinkedList<Message> serverMessages = new LinkedList<Message>();
	protected Message currentlyProcessingMessage;
	
	public synchronized void addMessage(Message m)
	{
		// An id of -1 marks an unassigned message; the file is written before queuing so the
		// message survives a restart.
		if (m.getId() == -1)
			m.setId(getNextMessageId());
		
		m.saveToFile();
		
		serverMessages.add(m);
	}
	
	public synchronized Message getMessageToProcess()
	{
		// A second request while a message is still outstanding is logged as an error and triggers
		// a system restart instead of handing out another message.
		if (currentlyProcessingMessage != null)
		{
			mwLog.error("Messages","New Request For Message to Process was received while another message is still being processed.");
			
			hpMW.restartSystem();
			
			return null;
		}
	
		if (serverMessages.size() > 0)
		{
			// The head is only read here, not removed; it stays queued until processedMessage.
			currentlyProcessingMessage = serverMessages.get(0);
			return currentlyProcessingMessage;
		}
	
		return null;
	}
	
	public synchronized void couldNotProcessMessage(Message m)
	{
		if (currentlyProcessingMessage == null)
			mwLog.error("Messages","Message was returned as process, but nothing was in the pending state: "+m);
		if (currentlyProcessingMessage != m)
			mwLog.error("Messages","Message was returned as process, but it is not the same as the currentlyProcessingMessage: "+m+" "+currentlyProcessingMessage);
		
		// Mismatches are only logged; the pending slot is cleared regardless and the message stays
		// at the head of the queue.
		currentlyProcessingMessage =null;
	}
	
	public synchronized void processedMessage(Message m)
	{
		if (currentlyProcessingMessage == null)
			mwLog.error("Messages","Message was returned as process, but nothing was in the pending state: "+m);
		if (currentlyProcessingMessage != m)
			mwLog.error("Messages","Message was returned as process, but it is not the same as the currentlyProcessingMessage: "+m+" "+currentlyProcessingMessage);
		
		// On an empty queue removeFirst throws NoSuchElementException. If the head is a different
		// message it is put back, and the returned message's file is deleted in either case.
		Message mFirst = serverMessages.removeFirst();
		if (mFirst != m)
		{
			mwLog.error("Messages","First message on the que, does not eqauls the message which was returned as processed: "+m+" "+mFirst);
			serverMessages.addFirst(mFirst);
		}
		
		m.deleteFile();
		
		currentlyProcessingMessage = null;
	}
	
	public synchronized int getNumPendingMessages()
	{ return serverMessages.size(); }
}
