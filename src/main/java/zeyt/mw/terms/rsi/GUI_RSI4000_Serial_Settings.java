/*
 * Empty subclass of GUI_RSI_Serial_Settings that inherits everything unchanged.
 */
package zeyt.mw.terms.rsi;

public class GUI_RSI4000_Serial_Settings extends GUI_RSI_Serial_Settings {

}
