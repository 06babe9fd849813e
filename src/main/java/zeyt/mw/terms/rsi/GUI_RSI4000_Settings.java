/*
 * Subclass of GUI_RSI_Settings that adds only a serialization id.
 */
package zeyt.mw.terms.rsi;

public class GUI_RSI4000_Settings extends GUI_RSI_Settings {
	private static final long serialVersionUID = -5392998389843238455L;

}
