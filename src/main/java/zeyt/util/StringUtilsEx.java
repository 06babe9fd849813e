/*
 * Encrypts and decrypts strings with Blowfish, carrying the ciphertext as hex behind a fixed
 * prefix and ':'. getInstance hands out an Encrypter from a small shared pool or builds one with
 * the built-in key, then marks it as owned by the calling thread; returnInstance clears that mark
 * and pools it again. The static getDataE and getDataD wrap that borrow-use-return cycle, and
 * getStringE and getStringD add and strip the prefix, leaving unprefixed input unchanged.
 */
package zeyt.util;

import com.sun.crypto.provider.SunJCE;

import java.security.Security;
import java.util.LinkedList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringUtilsEx {

  static final String ENCRYPTION_PREFIX_FIRST_PART = "FEuDFI5N";
  static final String ENCRYPTION_PREFIX_DELIM = ":";

  public static class Encrypter
  {
    private static final String BLOWFISH = "Blowfish";

    /**
     * Owner while checked out, null while pooled; assertCurrentThread fails for any other thread
     * and for a pooled instance, so each Encrypter serves one thread at a time.
     */
    Thread currentThread;

    Encrypter()throws Exception
    {
      skeySpec = new SecretKeySpec(defaultKey, BLOWFISH);
      cipher = Cipher.getInstance(BLOWFISH);
    }

    /**
     * Marks the building thread as owner at once, so the caller can use it without getInstance.
     */
    public Encrypter(byte[] encryptionKey)throws Exception
    {
      skeySpec = new SecretKeySpec(encryptionKey, BLOWFISH);
      cipher = Cipher.getInstance(BLOWFISH);
      initOnGetInstance();

    }

    Cipher cipher = null;
    SecretKeySpec skeySpec = null;

    void initOnGetInstance()
    {
      if (currentThread!=null)
        throw new RuntimeException();

      currentThread = Thread.currentThread();
    }

    void initOnReturnInstance()
    {
      assertCurrentThread();
      currentThread = null;
    }

    void assertCurrentThread()
    {
      if (currentThread!=Thread.currentThread())
        throw new RuntimeException();

    }

    public String getDataD(String s) throws Exception
    {
      assertCurrentThread();

      if (s == null)
        s = "";
      else
        s = s.trim();

      byte[] dataIN = getHexByteArray(s);
      cipher.init(Cipher.DECRYPT_MODE, skeySpec);
      byte[] dataOUT = cipher.doFinal(dataIN, 0, dataIN.length);
      // Bytes become text with the platform default charset, matching getBytes in getDataE.
      return new String(dataOUT);
    }

    public String getDataE(String s) throws Exception
    {
      assertCurrentThread();

      if (s == null)
        s = "";

      cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
      byte[] ss = cipher.doFinal(s.getBytes());
      return StringUtils.getHexString(ss);
    }

  }

  /**
   * Holds at most three idle instances, guarded by its own lock; extra returned ones are not kept.
   */
  static LinkedList<Encrypter> pool = new LinkedList<Encrypter>();

  public static void returnInstance(Encrypter e)
  {
    e.initOnReturnInstance();

    synchronized(pool)
    {
      if (pool.size()<3)
      {
        pool.add(e);
      }
    }
  }

  public static Encrypter getInstance() throws Exception
  {
    Encrypter e = null;
    synchronized(pool)
    {
      if (!pool.isEmpty())
        e = pool.pop();
    }

    if (e==null)
    {
      initialize();
      e = new Encrypter();
    }

    e.initOnGetInstance();
    return e;
  }

  private static boolean bInitialized = false;
  private static Object LOCK = new Object();

  static{
    initialize();
  }

  /**
   * Adds the SunJCE provider once, checking again inside LOCK so two threads cannot both add it; a
   * failure is rethrown unchecked.
   */
  private static void initialize()
  {
    if (bInitialized)
      return;

    synchronized(LOCK){
      if (bInitialized)
        return;

      try{
        Security.addProvider(new SunJCE());
        bInitialized = true;
      }catch(Exception e){
        throw new RuntimeException("ProgramFunctions:initializeCipher - Could not add security provider...", e);
      }
    }
  }

  static String getDataE(String s)
  {
    try
    {
      // If either call throws, returnInstance is skipped, so that instance never goes back to the
      // pool.
      Encrypter e = getInstance();
      String r =e.getDataE(s);
      returnInstance(e);
      return r;
    }catch(Exception e)
    {
      throw new RuntimeException("ProgramFunctions:getDataE", e);
    }
  }

  static String getDataD(String s)
  {
    try
    {
      Encrypter e = getInstance();
      String r = e.getDataD(s);
      returnInstance(e);
      return r;
    }catch(Exception e)
    {
      throw new RuntimeException("ProgramFunctions:getDataD: "+s, e);
    }
  }

  public static String getStringE(String s)
  {
    return ENCRYPTION_PREFIX_FIRST_PART+ENCRYPTION_PREFIX_DELIM+getDataE(s);
  }

  public static String getStringD(String s)
  {
    // Example: ENCRYPTION_PREFIX_FIRST_PART + ":ab12" splits into the prefix and "ab12", and only
    // "ab12" is decrypted.
    return isStringEncrypted(s) ? getDataD(s.split(ENCRYPTION_PREFIX_DELIM)[1]): s;
  }

  public static boolean isStringEncrypted(String s)
  {
    if (s == null) {
      return false;
    }
    // split drops trailing empty parts, so prefix plus ":" gives one part and counts as plain;
    // prefix plus ":a:b" gives three and also counts as plain.
    String[] split = s.split(ENCRYPTION_PREFIX_DELIM);
    if (split.length != 2 || !ENCRYPTION_PREFIX_FIRST_PART.equals(split[0])) {
      return false;
    }
    return true;
  }

  // Key should be according to BlowFish key size requirements (32 to 448 bits)
  private static byte[] defaultKey = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  /**
   * Two hex characters per byte, high nibble first: "1f" becomes 0x1F. Odd length throws, and
   * letter case does not matter.
   */
  private static byte[] getHexByteArray(String s)
  {
    if (s == null)
      return null;
    int stringLength = s.length();
    if ((stringLength & 1) != 0)
      throw new IllegalArgumentException(
      "fromHexString requires an even number of hex characters: "+s);
    byte[] b = new byte[stringLength / 2];

    for (int i = 0, j = 0; i < stringLength; i += 2, j++) {
      int high = charToNibble(s.charAt(i));
      int low = charToNibble(s.charAt(i + 1));
      b[j] = (byte) ((high << 4) | low);
    }
    return b;
  }

  private static int charToNibble(char c) {
    if ('0' <= c && c <= '9') {
      return c - '0';
    } else if ('a' <= c && c <= 'f') {
      return c - 'a' + 0xa;
    } else if ('A' <= c && c <= 'F') {
      return c - 'A' + 0xa;
    } else {
      throw new IllegalArgumentException("Invalid hex character: " + c);
    }
  }

}
