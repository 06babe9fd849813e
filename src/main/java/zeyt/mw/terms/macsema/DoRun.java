/*
 * Defines a yes/no check with two shared constants that always answer true or false.
 */
package zeyt.mw.terms.macsema;

public interface DoRun {
	public boolean check();
	public static DoRun TRUE = new DoRun() {
		public boolean check() {
			return true;
		}
	};
	public static DoRun FALSE = new DoRun() {
		public boolean check() {
			return false;
		}
	};
}
