package zeyt.mw.terms.rsi;

import java.io.IOException;

import zeyt.mw.MWLogger;

/**
 * An RSIPunch that keeps its connection to the reader open between commands. A failed exchange
 * closes it, and the next command connects again; rsiSendMessage_disconnect closes it.
 */
public class RSIPunch_KeepConnection extends RSIPunch {

	public RSIPunch_KeepConnection(MWLogger mwLog, String termId, String ip, int port, int readerId, int delayOnDisconnectMS) {
		super(mwLog, termId, ip, port, readerId, delayOnDisconnectMS);
	}

	@Override
	protected synchronized RSIResponse exchange(byte cmd, byte[] payload, int replyLen) throws IOException {
		if (socket == null)
			open();
		try {
			return transfer(cmd, payload, replyLen);
		} catch (IOException e) {
			close(true);
			throw e;
		}
	}
}
