/*
 * Reads a five-byte employee id and a two-byte score, built through MAKEINT, from the start of a
 * response payload, and formats both for display.
 */
package zeyt.mw.terms.rsi;

import zeyt.mw.MWUtils;

/**
 * An RSIResponse that returns empid and score.
 **/
public class RSIResponseLastResult extends RSIResponse {
	protected byte[] empid = new byte[5];
	protected int score = 0;

	/** create a RSIResponseLastResult from a valid RSIResponse */
	public RSIResponseLastResult(RSIResponse resp) {
		super(resp);

		if (parse_data == null) {
			// On null data, a nonzero rv marks the response as failed, and empid and score keep
			// their zero defaults.
			rv = 1;
			return;
		}

		int i = 0;

		for (int idx = 0; idx < 5; idx++)
			this.empid[idx] = this.parse_data[i++];

		// The score is read from bytes 5 and 6, right after the id, so the payload must hold at
		// least 7 bytes.
		this.score = MWUtils.MAKEINT(this.parse_data[i],
				this.parse_data[i + 1]);
	}

	public String getEmployeeId() {
		return RSIPunch.UNPACK_NUM(empid, 5);
	}

	public String toString() {
		StringBuffer ret = new StringBuffer();

		ret.append("LastResult (").append(this.getEmployeeId()).append(") ");
		ret.append(" Score: ").append(this.score);
		ret.append(" DataLength: ").append(this.dataLen);
		ret.append(" DataCount: ").append(this.dataCount);

		return ret.toString();
	}

}
