/*
 * Holds one finger number with its template bytes; the constructor keeps the given array reference
 * and getTemplate returns that same array.
 */
package zeyt.mw.terms.zksoftwareV2;

public class FingerPrint
 {
  protected int finger = 0;
  protected byte[] template;

  public FingerPrint(int f, byte[] data)
   {
    finger = f;
    template = data;
   }
  
  public int getFinger()
   {
    return finger;
   }

  /**
   * @return the template
   */
  public byte[] getTemplate()
   {
    return template;
   }
 }
