/*
 * Subclass of GUI_ZK_Settings that declares no members of its own.
 */
package zeyt.mw.terms.zksoftware;

public class GUI_ZKA8_Settings extends GUI_ZK_Settings {
}
