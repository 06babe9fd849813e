package zeyt.mw.terms.rsi;

/**
 * An RSIResponse signalling success.
 **/
public class RSIResponseSuccess extends RSIResponse
{	/** create a RSIResponseSuccess from a valid RSIResponse*/
	/**
	 * Parses nothing; the type alone marks the reply as success.
	 */
	public RSIResponseSuccess(RSIResponse resp) {
		super(resp);
	}
}
