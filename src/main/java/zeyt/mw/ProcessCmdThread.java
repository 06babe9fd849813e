/*
 * Runs a command line as an external process on its own thread and collects its text output. run
 * reads stderr on a helper thread while reading stdout on this one, so neither pipe fills and
 * stalls the child. Any exception is kept in exc instead of being thrown. Callers start the
 * thread, poll isRunning until it is false, then read getResult.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ProcessCmdThread extends Thread
{
	protected String sCmd;
	protected Process process;
	protected Exception exc;
	
	public ProcessCmdThread(String s)
	{
		sCmd = s;
	}
	
	protected StringBuffer result = new StringBuffer();
	protected boolean bRunning=false;
	
	public boolean isRunning()
	{ return bRunning; }
	
	public void run()
	{
		bRunning=true;
		try
		{
			process = Runtime.getRuntime().exec(sCmd);
			final InputStream prErrIs = process.getErrorStream();
			InputStream prOutIs = process.getInputStream();
			// Stderr is read in its own thread while stdout is read; stderr comes first in result.
			final StringBuffer errSb = new StringBuffer();
			final IOException[] errExc = new IOException[1];
			Thread errThread = new Thread() { public void run() {
				try { readInputStream(errSb, prErrIs); } catch (IOException e) { errExc[0] = e; } } };
			errThread.start();
			StringBuffer outSb = new StringBuffer();
			readInputStream(outSb, prOutIs);
			errThread.join();
			// A read error on stderr is rethrown here so it lands in exc like any other failure.
			if (errExc[0] != null) throw errExc[0];
			result.append(errSb).append(outSb);
		}
		catch (Exception e) { exc = e; }
		finally
		{
			// The process is destroyed even after a normal finish; the empty catch covers the case
			// where exec failed and process was never set.
			try { process.destroy(); } catch(Exception e) {}
		}
		bRunning=false;
	}
	
	public String getResult()
	{ return result.toString(); }
	
	public void stopAll()
	{
		if (bRunning)
		{
			bRunning = false;
			process.destroy();
		}
	}
	
	private void readInputStream(StringBuffer sb, InputStream is) throws IOException
	{
    	Reader _reader = new InputStreamReader(is);
    	BufferedReader reader = new BufferedReader(_reader);

   		String sLine = null;

		// Each line is ended with a newline character here, whatever line ending the process
		// wrote.
		while ( ( sLine = reader.readLine()) != null)
		{
 				sb.append(sLine);
            sb.append('\n');
		}
		is.close();
	}

}
