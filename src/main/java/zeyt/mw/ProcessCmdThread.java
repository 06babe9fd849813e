package zeyt.mw;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Runs one command and collects its stderr, then its stdout, into result, ending each line with a
 * newline.
 */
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
			InputStream prErrIs = process.getErrorStream();
			InputStream prOutIs = process.getInputStream();
			// Stderr is read to the end before stdout is read.
			readInputStream(result, prErrIs);
			readInputStream(result, prOutIs);
		}
		catch (Exception e) { exc = e; }
		finally
		{
			// The process is destroyed even when reading failed. Any exception is kept in exc.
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

		while ( ( sLine = reader.readLine()) != null)
		{
 				sb.append(sLine);
            sb.append('\n');
		}
		is.close();
	}

}
