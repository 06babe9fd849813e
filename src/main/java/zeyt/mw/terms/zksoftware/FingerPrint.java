/*
 * Holds one enrolled fingerprint: a finger index with its raw template bytes, both set only by the
 * constructor.
 */
package zeyt.mw.terms.zksoftware;

public class FingerPrint {
	protected int finger=0;
	protected byte[] template;
	
	public FingerPrint(int finger, byte[] data) {
		this.finger=finger;
		this.template=data;
	}
	
	public int getFinger() {
		return finger;
	}
	public byte[] getTemplate() { return this.template;}
}
