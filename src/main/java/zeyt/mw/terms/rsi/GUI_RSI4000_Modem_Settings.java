/*
 * Subclass of GUI_RSI_Modem_Settings that adds only a serialization id.
 */
package zeyt.mw.terms.rsi;

public class GUI_RSI4000_Modem_Settings extends GUI_RSI_Modem_Settings {
	private static final long serialVersionUID = -5094404209419345863L;

}
