/*
 * Receives status text through its single method, setStatus.
 */
package zeyt.mw;

public interface StatusConsumer
{
	public void setStatus(String s);
}
