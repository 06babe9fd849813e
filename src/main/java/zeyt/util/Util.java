package zeyt.util;

public final class Util {
private Util() {}


/**
 * These constants are built with new, so they are distinct from the autoboxing cache. Comparing
 * them with == against an autoboxed 0 or 1 is false, so use equals.
 */
public static final java.lang.Integer iZERO =new java.lang.Integer(0);
public static final java.lang.Integer iONE =new java.lang.Integer(1);
public static final java.lang.Integer iNEG_ONE =new java.lang.Integer(-1);

public static final java.lang.Long lZERO =new java.lang.Long(0l);
public static final java.lang.Long lONE =new java.lang.Long(1l);
public static final java.lang.Long lNEG_ONE =new java.lang.Long(-1l);

public static final java.lang.Double dZERO =new java.lang.Double(0d);
public static final java.lang.Double dNAN =new java.lang.Double(Double.NaN);

public static final java.lang.Float fZERO =new java.lang.Float(0f);
public static final java.lang.Float fNAN =new java.lang.Float(Float.NaN);

public static final Boolean bTRUE = Boolean.TRUE;
public static final Boolean bFALSE = Boolean.FALSE;

public static final Boolean primToObj(boolean i) {
	return i?bTRUE:bFALSE;
}

public static final Boolean primToObj(boolean i, boolean nullValue) {
	return (i==nullValue)?null:i?bTRUE:bFALSE;
}

public static final Byte primToObj(byte i) {
	return new Byte(i);
}

public static final Byte primToObj(byte i, byte nullValue) {
	return (i==nullValue)?null:(new Byte(i));
}

public static final Character primToObj(char i) {
	return new Character(i);
}

public static final Character primToObj(char i, char nullValue) {
	return (i==nullValue)?null:(new Character(i));
}

public static final Integer primToObj(int i) {
	// For -1, 0 and 1 this returns the shared constants, so every call gives the same instance for
	// those values. Other values get fresh objects.
	switch (i) {
		case -1: return iNEG_ONE;
		case 0: return iZERO;
		case 1: return iONE;
		default: return new Integer(i);
	}
}

public static final Integer primToObj(int i, int nullValue) {
	if (nullValue==i)
		return null;
	return primToObj(i);
}

public static final Float primToObj(float i) {
	return new Float(i);
}

public static final Float primToObj(float i, float nullValue) {
	// == never holds for NaN, so a NaN nullValue never matches and NaN inputs are boxed, not
	// nulled.
	return (i==nullValue)?null:(new Float(i));
}

public static final Long primToObj(long i) {
	if (i==0) return lZERO;
	if (i==1) return lONE;
	if (i==-1) return lNEG_ONE;
 	return new Long(i);
}

public static final Long primToObj(long i, long nullValue) {
	return (i==nullValue)?null:primToObj(i);
}

public static final Double primToObj(double i) {
	return new Double(i);
}

public static final Double primToObj(double i, double nullValue) {
	// As with float, a NaN nullValue never matches.
	return (i==nullValue)?null:(new Double(i));
}

public static final boolean equals(java.lang.String s1, java.lang.String s2) {
	if (s1==null && s2==null)
		return true;
	if (s1==null || s2==null)
		return false;
	return s1.equals(s2);
}

public static final boolean equals(java.lang.String s1, java.lang.String s2, java.lang.String ifNull) {
	if (ifNull==null)
		return equals(s1, s2);
	// A null on either side stands for ifNull, so equals(null, "x", "x") is true. A null ifNull
	// falls back to plain null-safe equality.
	if (s1==null)
		s1=ifNull;
	if (s2==null)
		s2=ifNull;
	return s1.equals(s2);
}

public static final boolean equalsIgnoreCase(java.lang.String s1, java.lang.String s2) {
	if (s1==null && s2==null)
		return true;
	if (s1==null || s2==null)
		return false;
	return s1.equalsIgnoreCase(s2);
}

public static final boolean equals(int i1, int i2) {
	return i1==i2;
}
public static final boolean equals(long l1, long l2) {
	return l1==l2;
}
public static final boolean equals(float l1, float l2) {
	// Here NaN equals NaN, unlike with ==, while 0.0 and -0.0 still compare equal.
	return l1==l2 || (Float.isNaN(l1) && Float.isNaN(l2));
}
public static final boolean equals(double l1, double l2) {
	return l1==l2 || (Double.isNaN(l1) && Double.isNaN(l2));
}

public static final boolean equals(double l1, double l2, double ifNaN) {
	// If ifNaN is itself NaN, two NaNs still compare unequal.
	if (Double.isNaN(l1))
		l1=ifNaN;
	if (Double.isNaN(l2))
		l2=ifNaN;
	return l1==l2;
}

public static final boolean equals(boolean b1, boolean b2) {
	return b1==b2;
}

/**Consider NULL matching NULL*/
public static final boolean equals(java.lang.Long l1, java.lang.Long l2) {
	if (l1==null && l2==null)
		return true;
	if (l1==null || l2==null)
		return false;
	return l1.equals(l2);
}

public static final boolean equals(Object o1, Object o2) {
	if (o1==null && o2==null)
		return true;
	if (o1==null || o2==null)
		return false;
	return o1.equals(o2);
}

/**Consider NULL matching NULL*/
public static final boolean equals(Object o1, Object o2, Object ifNull) {
	if (ifNull==null)
		return equals(o1, o2);
	if (o1==null)
		o1=ifNull;
	if (o2==null)
		o2=ifNull;
	return o1.equals(o2);
}

public static final boolean equals(int[] o1, int[] o2)
{
  if( o1 == null && o2 == null )
    return true;

  if( o1 == null || o2 == null )
    return false;

  if( o1.length != o2.length )
    return false;

  for( int i = 0; i < o1.length; i++ )
    if( o1[i] != o2[i] )
      return false;

  return true;
}

public static final boolean equals(byte[] o1, byte[] o2)
{
  if( o1 == null && o2 == null )
    return true;

  if( o1 == null || o2 == null )
    return false;

  if( o1.length != o2.length )
    return false;

  for( int i = 0; i < o1.length; i++ )
    if( o1[i] != o2[i] )
      return false;

  return true;
}

public static final boolean equals(boolean[] o1, boolean[] o2)
{
  if( o1 == null && o2 == null )
    return true;

  if( o1 == null || o2 == null )
    return false;

  if( o1.length != o2.length )
    return false;

  for( int i = 0; i < o1.length; i++ )
    if( o1[i] != o2[i] )
       return false;

  return true;
}

public static final boolean equals(float[] o1, float[] o2)
{
  if( o1 == null && o2 == null )
    return true;

  if( o1 == null || o2 == null )
    return false;

  if( o1.length != o2.length )
    return false;

  for( int i = 0; i < o1.length; i++ )
    if( o1[i] != o2[i] )
      return false;

  return true;
}

public static final boolean equals(double[] o1, double[] o2)
{
  if( o1 == null && o2 == null )
    return true;

  if( o1 == null || o2 == null )
    return false;

  if( o1.length != o2.length )
    return false;

  for( int i = 0; i < o1.length; i++ )
    if( o1[i] != o2[i] )
      return false;

  return true;
}


public static final boolean equals(Object[] o1, Object[] o2)
{
  if( o1 == null && o2 == null )
    return true;

  if( o1 == null || o2 == null )
    return false;

  if( o1.length != o2.length )
    return false;

  for( int i = 0; i < o1.length; i++ )
    if( !equals(o1[i],o2[i]) )
      return false;

  return true;
}

public static final int X_INVALID =0;
public static final int X_A_BEFORE_B =1;
public static final int X_A_ENDS_B_STARTS =2;
public static final int X_A_STARTS_BEFORE_B_ENDS_IN_B =3;
public static final int X_A_STARTS_BEFORE_B_ENDS_WITH_B =4;
public static final int X_A_STARTS_BEFORE_B_ENDS_AFTER_B =5;
public static final int X_A_STARTS_WITH_B_ENDS_IN_B =6;
public static final int X_A_EQUALS_B =7;
public static final int X_A_STARTS_WITH_B_ENDS_AFTER_B =8;
public static final int X_A_STARTS_IN_B_ENDS_IN_B =9;
public static final int X_A_STARTS_IN_B_ENDS_WITH_B =10;
public static final int X_A_STARTS_IN_B_ENDS_AFTER_B =11;
public static final int X_A_STARTS_B_ENDS =12;
public static final int X_A_STARTS_AFTER_B =13;

/**
 * Check Intersection TYPE Between Two Span Of Dates
 * @param A_Start Start Date of A Span
 * @param A_End End Date Of A Span
 * @param B_Start Start Date Of B Span
 * @param B_End End Date Of B Span
 * @return Intersection Type. X_*
 */
public static final int getIntersectionType(long A_Start, long A_End, long B_Start, long B_End)
{
	// OK, Generate All Possible Varaitions
	if (A_Start>=A_End)
		throw new IllegalArgumentException();
	// Both spans must be non-empty. A start equal to its end is rejected, just like a start after
	// its end.
	if (B_Start>=B_End)
		throw new IllegalArgumentException();
	// The two checks for A ending at or before B's start run first, because the start comparisons
	// below assume A ends after B starts. Worked: A=[0,5], B=[5,10] gives X_A_ENDS_B_STARTS.
	if (A_End<B_Start) { // A Before B
		return X_A_BEFORE_B;
	}
	if (A_End==B_Start) { // A Ends When B Starts
		return X_A_ENDS_B_STARTS;
	}
	if (A_Start<B_Start) { // A Starts First & B Not Started Yet
		if (A_End>B_Start &&A_End<B_End) // A Stops In B
			return X_A_STARTS_BEFORE_B_ENDS_IN_B;
		if (A_End==B_End) // A & B Stops At Same Time
			return X_A_STARTS_BEFORE_B_ENDS_WITH_B;
		if (A_End>B_End) // B Stops B4 A
			return X_A_STARTS_BEFORE_B_ENDS_AFTER_B;
	}
	if (A_Start==B_Start) { // A & B Starts At The Same Time
		if (A_End<B_End) // A Stops Before B
			return X_A_STARTS_WITH_B_ENDS_IN_B;
		if (A_End==B_End) // Both Stops At Same Time
			return X_A_EQUALS_B;
		if (A_End>B_End) // A Stops After B
			return X_A_STARTS_WITH_B_ENDS_AFTER_B;
	}
	if (A_Start>B_Start) { // A's Starts After B Started
		if (A_End<B_End) // A Also Stops Before B
			return X_A_STARTS_IN_B_ENDS_IN_B;
		if (A_End==B_End) // A & B Stops At Same Time
			return X_A_STARTS_IN_B_ENDS_WITH_B;
		// When A starts at or after B's end, this block returns nothing and falls through to the
		// checks below. For example, A=[10,12], B=[0,10] reaches X_A_STARTS_B_ENDS.
		if (A_Start<B_End && A_End>B_End) // A Ends After B Stops
			return X_A_STARTS_IN_B_ENDS_AFTER_B;
	}
	if (A_Start==B_End) {// A Starts Right As B Stops
		return X_A_STARTS_B_ENDS;
	}
	if (A_Start>B_End) { //A Starts Sometime After B Ended
		return X_A_STARTS_AFTER_B;
	}
	// For spans that passed the checks above this is unreachable, since every ordering of the four
	// ends is covered.
	throw new RuntimeException("Impossible, should of found one of the above conditions");
}

/**
 * The classification is the same as in the long overload.
 */
public static final int getIntersectionType(int A_Start, int A_End, int B_Start, int B_End)
{
	// OK, Generate All Possible Varaitions
	if (A_Start>=A_End)
		throw new IllegalArgumentException();
	if (B_Start>=B_End)
		throw new IllegalArgumentException();
	if (A_End<B_Start) { // A Before B
		return X_A_BEFORE_B;
	}
	if (A_End==B_Start) { // A Ends When B Starts
		return X_A_ENDS_B_STARTS;
	}
	if (A_Start<B_Start) { // A Starts First & B Not Started Yet
		if (A_End>B_Start &&A_End<B_End) // A Stops In B
			return X_A_STARTS_BEFORE_B_ENDS_IN_B;
		if (A_End==B_End) // A & B Stops At Same Time
			return X_A_STARTS_BEFORE_B_ENDS_WITH_B;
		if (A_End>B_End) // B Stops B4 A
			return X_A_STARTS_BEFORE_B_ENDS_AFTER_B;
	}
	if (A_Start==B_Start) { // A & B Starts At The Same Time
		if (A_End<B_End) // A Stops Before B
			return X_A_STARTS_WITH_B_ENDS_IN_B;
		if (A_End==B_End) // Both Stops At Same Time
			return X_A_EQUALS_B;
		if (A_End>B_End) // A Stops After B
			return X_A_STARTS_WITH_B_ENDS_AFTER_B;
	}
	if (A_Start>B_Start) { // A's Starts After B Started
		if (A_End<B_End) // A Also Stops Before B
			return X_A_STARTS_IN_B_ENDS_IN_B;
		if (A_End==B_End) // A & B Stops At Same Time
			return X_A_STARTS_IN_B_ENDS_WITH_B;
		if (A_Start<B_End && A_End>B_End) // A Ends After B Stops
			return X_A_STARTS_IN_B_ENDS_AFTER_B;
	}
	if (A_Start==B_End) {// A Starts Right As B Stops
		return X_A_STARTS_B_ENDS;
	}
	if (A_Start>B_End) { //A Starts Sometime After B Ended
		return X_A_STARTS_AFTER_B;
	}
	throw new RuntimeException("Impossible, should of found one of the above conditions");
}
public static final int getIntersectionType2(int A_Start, int A_End, int B_Start, int B_End)
{
	// Like getIntersectionType, but empty spans are allowed and touching ends count as overlapping
	if (A_Start>A_End)
		throw new IllegalArgumentException();
	if (B_Start>B_End)
		throw new IllegalArgumentException();
	if (A_End<B_Start) { // A Before B
		return X_A_BEFORE_B;
	}
	if (A_End==B_Start) { // A Ends When B Starts
		// Touching ends count as overlap. A=[0,5], B=[5,10] gives X_A_STARTS_BEFORE_B_ENDS_IN_B,
		// so this method never returns X_A_ENDS_B_STARTS. This test comes before the start
		// comparisons, so an empty A sitting at B's start also lands here.
		return X_A_STARTS_BEFORE_B_ENDS_IN_B;
	}
	if (A_Start<B_Start) { // A Starts First & B Not Started Yet
		if (A_End>B_Start &&A_End<B_End) // A Stops In B
			return X_A_STARTS_BEFORE_B_ENDS_IN_B;
		if (A_End==B_End) // A & B Stops At Same Time
			return X_A_STARTS_BEFORE_B_ENDS_WITH_B;
		if (A_End>B_End) // B Stops B4 A
			return X_A_STARTS_BEFORE_B_ENDS_AFTER_B;
	}
	if (A_Start==B_Start) { // A & B Starts At The Same Time
		if (A_End<B_End) // A Stops Before B
			return X_A_STARTS_WITH_B_ENDS_IN_B;
		if (A_End==B_End) // Both Stops At Same Time
			return X_A_EQUALS_B;
		if (A_End>B_End) // A Stops After B
			return X_A_STARTS_WITH_B_ENDS_AFTER_B;
	}
	if (A_Start>B_Start) { // A's Starts After B Started
		if (A_End<B_End) // A Also Stops Before B
			return X_A_STARTS_IN_B_ENDS_IN_B;
		if (A_End==B_End) // A & B Stops At Same Time
			return X_A_STARTS_IN_B_ENDS_WITH_B;
		if (A_Start<B_End && A_End>B_End) // A Ends After B Stops
			return X_A_STARTS_IN_B_ENDS_AFTER_B;
	}
	if (A_Start==B_End) {// A Starts Right As B Stops
		// This is the mirror case: A=[5,10], B=[0,5] gives X_A_STARTS_IN_B_ENDS_AFTER_B, so
		// X_A_STARTS_B_ENDS is never returned.
		return X_A_STARTS_IN_B_ENDS_AFTER_B;
	}
	if (A_Start>B_End) { //A Starts Sometime After B Ended
		return X_A_STARTS_AFTER_B;
	}
	throw new RuntimeException("Impossible, should of found one of the above conditions");
}
/**
 * The mapping is the same as in the int overload.
 */
public static final int getIntersectionType2(long A_Start, long A_End, long B_Start, long B_End)
{
	// Like getIntersectionType, but empty spans are allowed and touching ends count as overlapping
	if (A_Start>A_End)
		throw new IllegalArgumentException();
	if (B_Start>B_End)
		throw new IllegalArgumentException();
	if (A_End<B_Start) { // A Before B
		return X_A_BEFORE_B;
	}
	if (A_End==B_Start) { // A Ends When B Starts
		return X_A_STARTS_BEFORE_B_ENDS_IN_B;
	}
	if (A_Start<B_Start) { // A Starts First & B Not Started Yet
		if (A_End>B_Start &&A_End<B_End) // A Stops In B
			return X_A_STARTS_BEFORE_B_ENDS_IN_B;
		if (A_End==B_End) // A & B Stops At Same Time
			return X_A_STARTS_BEFORE_B_ENDS_WITH_B;
		if (A_End>B_End) // B Stops B4 A
			return X_A_STARTS_BEFORE_B_ENDS_AFTER_B;
	}
	if (A_Start==B_Start) { // A & B Starts At The Same Time
		if (A_End<B_End) // A Stops Before B
			return X_A_STARTS_WITH_B_ENDS_IN_B;
		if (A_End==B_End) // Both Stops At Same Time
			return X_A_EQUALS_B;
		if (A_End>B_End) // A Stops After B
			return X_A_STARTS_WITH_B_ENDS_AFTER_B;
	}
	if (A_Start>B_Start) { // A's Starts After B Started
		if (A_End<B_End) // A Also Stops Before B
			return X_A_STARTS_IN_B_ENDS_IN_B;
		if (A_End==B_End) // A & B Stops At Same Time
			return X_A_STARTS_IN_B_ENDS_WITH_B;
		if (A_Start<B_End && A_End>B_End) // A Ends After B Stops
			return X_A_STARTS_IN_B_ENDS_AFTER_B;
	}
	if (A_Start==B_End) {// A Starts Right As B Stops
		return X_A_STARTS_IN_B_ENDS_AFTER_B;
	}
	if (A_Start>B_End) { //A Starts Sometime After B Ended
		return X_A_STARTS_AFTER_B;
	}
	throw new RuntimeException("Impossible, should of found one of the above conditions");
}

public static final <T extends Comparable<? super T>> int compare(T s1, T s2) {
	// Plain compare puts nulls first.
	return compareNullToFront(s1, s2);
}

public static final <T extends Comparable<? super T>> int compareNullToFront(T s1, T s2) {
	if (s1==null) {
		if (s2==null)
			return 0;
		return -1;
	}
	if (s2==null)
		return 1;
	return s1.compareTo(s2);
}

public static final <T extends Comparable<? super T>> int compareNullToBack(T s1, T s2) {
	if (s1==null) {
		if (s2==null)
			return 0;
		return 1;
	}
	if (s2==null)
		return -1;
	return s1.compareTo(s2);
}

public static final int compare(int i1, int i2)
{
	// This uses comparisons rather than subtraction, so extreme pairs such as Integer.MIN_VALUE
	// and 1 cannot overflow into the wrong sign.
	return i1<i2?-1:i1>i2?1:0;
}
public static final int compare(long i1, long i2)
{
	return i1<i2?-1:i1>i2?1:0;
}
public static final int compare(float l1, float l2)
{
	// Float.compare orders -0.0 before 0.0 and NaN after everything, unlike <.
	return Float.compare(l1, l2);
}
public static final int compare(double l1, double l2)
{
	return Double.compare(l1, l2);
}
public static final int compare(boolean b1, boolean b2)
{
	// false sorts before true.
	return (b1?1:0)-(b2?1:0);
}

/**
 * Null Appears In Front
 */
public static final <T > int compareNullToFront(T s1, T s2, java.util.Comparator<? super T> comp) {
	if (s1==null) {
		if (s2==null)
			return 0;
		return -1;
	}
	if (s2==null)
		return 1;
	return comp.compare(s1, s2);
}

public static final <T > int compareNullToBack(T s1, T s2, java.util.Comparator<? super T> comp) {
	if (s1==null) {
		if (s2==null)
			return 0;
		return 1;
	}
	if (s2==null)
		return -1;
	return comp.compare(s1, s2);
}
public static final int X_TYPE_PARTLY_INCLUSIVE =20;
public static final int X_TYPE_A_FULLY_INCLUDED_IN_B =21;
public static final int X_TYPE_FULLY_EXCLUSIVE =22;
public static final int X_TYPE_A_STARTS_BEFORE_B =23;
public static final int X_TYPE_A_STARTS_IN_B =24;
public static final int X_TYPE_A_STARTS_AFTER_B =25;
public static final int X_TYPE_A_ENDS_BEFORE_B =26;
public static final int X_TYPE_A_ENDS_IN_B =27;
public static final int X_TYPE_A_ENDS_AFTER_B =28;

/**
 * Check Whether An Intersection Belongs To A Span Intersection Category
 * @param intersection Intersection Type. X_*
 * @param type Span Intersection Indicator. X_TYPE_*
 * @return true If The Intersection Falls In The Given Category
 */
public static final boolean checkIntersectionType(int intersection, int type) {
	// X_INVALID lies below X_A_BEFORE_B, so it is rejected here rather than mapped.
	if (intersection<X_A_BEFORE_B || intersection>X_A_STARTS_AFTER_B)
		throw new IllegalArgumentException();
	if (type<X_TYPE_PARTLY_INCLUSIVE ||type>X_TYPE_A_ENDS_AFTER_B)
		throw new IllegalArgumentException();
	switch (type) {
		// Touching spans (X_A_ENDS_B_STARTS, X_A_STARTS_B_ENDS) count as partly inclusive. Only
		// strictly separate spans are excluded.
		case X_TYPE_PARTLY_INCLUSIVE: switch (intersection) {
			case X_A_BEFORE_B: return false;
			case X_A_STARTS_AFTER_B: return false;
			default: return true;
		}
		case X_TYPE_A_FULLY_INCLUDED_IN_B: switch (intersection) {
			case X_A_STARTS_WITH_B_ENDS_IN_B: return true;
			case X_A_EQUALS_B: return true;
			case X_A_STARTS_IN_B_ENDS_IN_B: return true;
			case X_A_STARTS_IN_B_ENDS_WITH_B: return true;
			default: return false;
		}
		case X_TYPE_FULLY_EXCLUSIVE: switch (intersection) {
			case X_A_BEFORE_B: return true;
			case X_A_STARTS_AFTER_B: return true;
			default: return false;
		}
		case X_TYPE_A_STARTS_BEFORE_B: switch (intersection) {
			case X_A_BEFORE_B: return true;
			case X_A_ENDS_B_STARTS: return true;
			case X_A_STARTS_BEFORE_B_ENDS_IN_B: return true;
			case X_A_STARTS_BEFORE_B_ENDS_WITH_B: return true;
			case X_A_STARTS_BEFORE_B_ENDS_AFTER_B: return true;
			default: return false;
		}
		case X_TYPE_A_STARTS_IN_B: switch (intersection) {
			case X_A_STARTS_WITH_B_ENDS_IN_B: return true;
			case X_A_EQUALS_B:					return true;
			case X_A_STARTS_WITH_B_ENDS_AFTER_B:return true;
			case X_A_STARTS_IN_B_ENDS_IN_B: 	return true;
			case X_A_STARTS_IN_B_ENDS_WITH_B: 	return true;
			case X_A_STARTS_IN_B_ENDS_AFTER_B: 	return true;
			// Boundaries are inclusive. Starting exactly at B's end counts as starting in B, just
			// as X_TYPE_A_ENDS_IN_B counts ending exactly at B's start.
			case X_A_STARTS_B_ENDS: 			return true;
			default: return false;
		}
		case X_TYPE_A_STARTS_AFTER_B: switch (intersection) {
			case X_A_STARTS_AFTER_B:	return true;
			default: return false;
		}
		case X_TYPE_A_ENDS_BEFORE_B: switch (intersection) {
			case X_A_BEFORE_B:			return true;
			default: return false;
		}
		case X_TYPE_A_ENDS_IN_B: switch (intersection) {
			case X_A_ENDS_B_STARTS:						return true;
			case X_A_STARTS_BEFORE_B_ENDS_IN_B:			return true;
			case X_A_STARTS_BEFORE_B_ENDS_WITH_B:		return true;
			case X_A_STARTS_WITH_B_ENDS_IN_B:			return true;
			case X_A_EQUALS_B:							return true;
			case X_A_STARTS_IN_B_ENDS_IN_B:				return true;
			case X_A_STARTS_IN_B_ENDS_WITH_B:			return true;
			default: return false;
		}
		case X_TYPE_A_ENDS_AFTER_B: switch (intersection) {
			case X_A_STARTS_B_ENDS: return true;
			case X_A_STARTS_BEFORE_B_ENDS_AFTER_B:		return true;
			case X_A_STARTS_WITH_B_ENDS_AFTER_B:		return true;
			case X_A_STARTS_IN_B_ENDS_AFTER_B:			return true;
			case X_A_STARTS_AFTER_B:					return true;
			default: return false;
		}
		// This is unreachable, because type was range-checked above.
		default : throw new IllegalStateException();
	}
}
public static final int pow(int base, int pw) {
	switch (pw) {
		case 0: return 1;
		default:
			// Negative exponents give 0, and products past the int range wrap: pow(2,31) is
			// Integer.MIN_VALUE.
			if (pw<0)
				return 0;
			int result = base;
			for (int i=1;i<pw;i++) {
				result *= base;
			}
			return result ;
	}

}

public static final int hashCode(int i1, int i2) {
	// XOR makes every overload of this kind order-insensitive and lets equal inputs cancel.
	// hashCode(3,5) equals hashCode(5,3), and hashCode(7,7) is 0.
	return i1 ^ i2;
}
public static final int hashCode(int i1, int i2, int i3) {
	return i1 ^ i2 ^ i3;
}
public static final int hashCode(int i1, int i2, int i3, int i4) {
	return i1 ^ i2 ^ i3 ^ i4;
}
public static final int hashCode(int i1, int i2, int i3, int i4, int i5) {
	return i1 ^ i2 ^ i3 ^ i4 ^ i5;
}
public static final int hashCode(int i1, long i2) {
	return i1 ^ Util.hashCode(i2);
}
public static final int hashCode(int i1, int i2, long i3) {
	return i1 ^ i2 ^ Util.hashCode(i3);
}
public static final int hashCode(int i1, int i2, long i3, long i4) {
	return i1 ^ i2 ^ Util.hashCode(i3) ^ Util.hashCode(i4);
}
public static final int hashCode(int i1, int i2, java.lang.Object i3, java.lang.Object i4) {
	// Here a null object contributes -1, which flips every bit. hashCode(Object, Object) uses 0
	// instead.
	return i1 ^ i2 ^ (i3==null?-1:i3.hashCode()) ^(i4==null?-1:i4.hashCode());
}
public static final int hashCode(int i1, int i2, int i3, java.lang.Object i4, java.lang.Object i5) {
	return i1 ^ i2 ^ i3 ^ (i4==null?-1:i4.hashCode()) ^(i5==null?-1:i5.hashCode());
}
public static final int hashCode(long i2) {
	// This folds the high 32 bits onto the low ones, the same formula as Long.hashCode, so
	// hashCode(double) below matches Double.hashCode.
	return (int)(i2 ^ (i2 >>> 32));
}
public static final int hashCode(Object o) {
	return o==null?0:o.hashCode();
}

public static final int hashCode(long i1, long i2) {
	return Util.hashCode(i1)^ Util.hashCode(i2);
}

public static final int hashCode(float i2) {
	// This is the same value as Float.hashCode. floatToIntBits maps every NaN to one bit pattern.
	return Float.floatToIntBits(i2);
}
public static final int hashCode(double d) {
	long l = Double.doubleToLongBits(d);
	return hashCode(l);
}
public static final int hashCode(java.lang.Object o, int i) {
	return o==null?i:o.hashCode();
}
public static final int hashCode(java.lang.Object o1, java.lang.Object o2) {
	return hashCode(o1, 0) ^ hashCode(o2, 0);
}
public static final int hashCode(java.lang.Object o1, java.lang.Object o2, java.lang.Object o3) {
	return hashCode(o1, 0) ^ hashCode(o2, 0) ^ hashCode(o3, 0);
}

public static java.util.List<java.lang.StackTraceElement> getJavaStack(int from, int to) {
	// to must not be below from, or the negative initial capacity makes the ArrayList constructor
	// throw IllegalArgumentException. The +1 skips this method's own frame, so from=0 names the
	// caller of this method.
	java.util.List<java.lang.StackTraceElement> list = new java.util.ArrayList<java.lang.StackTraceElement>(to-from);
	getJavaStack(list, from+1 , to+1);
	return list;
}
public static void getJavaStack(java.util.List<java.lang.StackTraceElement> list, int from, int to) {
	Exception e = new Exception();
	e.fillInStackTrace();
	// Index 0 of the trace is this method, where the exception was created. The increments skip
	// it, so from=0 is this method's caller. A to past the end of the trace just yields fewer
	// elements, and some JVMs omit frames from traces.
	from ++;
	to ++;
	java.lang.StackTraceElement elements[] = e.getStackTrace();
	for (int i=from;i<to && i<elements.length;i++) {
		list.add(elements[i]);
	}
}

public static final int equalsEx_ALL_NULLS =0;
public static final int equalsEx_LEFT_NULL =1;
public static final int equalsEx_RIGHT_NULL =2;
public static final int equalsEx_EQUAL =3;
public static final int equalsEx_NOT_EQUAL =4;

public static int equalsEx(Object o1, Object o2)
{
  // The separate codes tell the caller which side was null, instead of folding that case into
  // unequal.
  if( o1 == null )
    return o2 == null?equalsEx_ALL_NULLS:equalsEx_LEFT_NULL;
  else if( o2 == null )
    return equalsEx_RIGHT_NULL;
  else if(o1.equals(o2))
	  return equalsEx_EQUAL;
  else
  	return equalsEx_NOT_EQUAL;
}

/**
 * Round To Nearest RoundTo. roundUp Nos < 0 Round To Negative And Values >=0 Round To Positive.
 * Does Not Work If t = Long.MIN_VALUE And roundTo > 0
 * 
 * @param t				Time/Number To Round
 * @param roundTo		Nearing Number
 * @param roundUpPos	Values >0, Round UP To +ve At this margin. Range from [0 roundTo)
 * @param roundUpNeg	Values <0, Round UP To -ve At this margin. Range from on OR before (-roundTo, -1]
 */
public static long round(long t, long roundTo, long roundUpPos, long roundUpNeg)
{
	// Java's % takes the sign of t, so rem is negative for negative t, and each branch below
	// compares it against a margin of the same sign. A roundTo of zero throws ArithmeticException.
	long rem = t % roundTo;
	if (rem == 0)
		return t;

	if (t >= 0){
		// Pos Val
		if (rem < roundUpPos)
			return t - rem;
		// Worked: t=17, roundTo=10, roundUpPos=5 gives rem 7, which is not below 5, so the result
		// is 20. t=13 gives rem 3 and a result of 10.
		return t - rem + roundTo;
	} else {
		// -ve Val
		if (rem >= roundUpNeg)
			return t - rem;
		// Worked: t=-17, roundTo=10, roundUpNeg=-5 gives rem -7, which is below -5, so the result
		// is -20. t=-13 gives rem -3 and a result of -10.
		return t - rem - roundTo;
	}
}

/**
 * Round To Nearest RoundTo. roundUp Nos < 0 Round To Negative And Values >=0 Round To Positive.
 * Does Not Work If t = Long.MIN_VALUE And roundTo > 0
 * 
 * @param t				Time/Number To Round
 * @param roundTo		Nearing Number
 * @param bRoundUpNeg	Numbers > 0 Will Always RoundUp To + (roundTo/2)
 * 						Numbers < 0 Will RoundUp To - (roundTo/2)+ (-1) {rounded UP as it is -ve nos} if false 
 * 						Numbers < 0 Will RoundUp To - (roundTo/2){rounded DOWN as it is -ve nos} if true 
 * 						Numbers = 0 unchanged
 */
public static long round(long t, long roundTo, boolean bRoundUpNeg)
{
	// This is half of roundTo, truncated. roundTo=7 gives 3, so positive remainders of 3 or more
	// round up.
	long roundUpPos = (roundTo)>>1;
	long roundUpNeg = -roundUpPos;
	if (!bRoundUpNeg) {
		// roundTo=10 gives margins 5 and -5. When bRoundUpNeg is false the odd margin becomes -4,
		// so t=-15 (rem -5) goes to -20; with true it goes to -10. An even margin, such as -10
		// from roundTo=20, is left alone either way.
		if ((roundUpNeg%2)!=0) {
			roundUpNeg +=1;
		}
	}
	return round(t, roundTo, roundUpPos, roundUpNeg);
}

/**
 * 
 * Round To Nearest RoundTo. roundUp Nos < 0 Round To Negative And Values >=0 Round To Positive.
 * 
 * @param t				Time/Number To Round
 * @param roundTo		Nearing Number
 * @param roundUpPos	Values >0, Round UP To +ve At this margin. Range from [0 roundTo)
 * @param roundUpNeg	Values <0, Round UP To -ve At this margin. Range from on OR before (-roundTo, -1]
 */
public static int round(int t, int roundTo, int roundUpPos, int roundUpNeg)
{
	int rem = t % roundTo;
	if (rem == 0)
		return t;

	if (t >= 0){
		// Pos Val
		if (rem < roundUpPos)
			return t - rem;
		return t - rem + roundTo;
	} else {
		// -ve Val
		if (rem >= roundUpNeg)
			return t - rem;
		return t - rem - roundTo;
	}
}

public static final long roundToLong(double d) {
	return Math.round(d);
}
public static final long roundToLong(long l) {
	return l;
}
public static final long roundToLong(float f) {
	// Math.round(float) returns an int, so results saturate at the int bounds before widening.
	return Math.round(f);
}
public static final long roundToLong(int i) {
	return i;
}

public static final int limit(int min, int max, int i) {
	return i<min?min:i>max?max:i;
}
public static final long limit(long min, long max, long l) {
	return l<min?min:l>max?max:l;
}
public static final float limit(float min, float max, float l) {
	return l<min?min:l>max?max:l;
}
public static final double limit(double min, double max, double l) {
	return l<min?min:l>max?max:l;
}

public static final <T extends Comparable<? super T>> void sort(java.util.List<T> list) {
	java.util.Collections.sort(list);
}
public static final <T> void sort(java.util.List<T> list, java.util.Comparator<? super T> c) {
	java.util.Collections.sort(list, c);
}

public static final <T extends Object & Comparable<? super T>> T min(java.util.Collection<? extends T> coll) {
	return java.util.Collections.min(coll);
}

public static final <T> T min(java.util.Collection<? extends T> coll, java.util.Comparator<? super T> comp) {
	return java.util.Collections.min(coll, comp);
}

public static final <T> T min(java.util.Iterator<T> iter, java.util.Comparator<? super T> comp) {
	// An empty iterator gives null rather than throwing as Collections.min does. The strict <
	// keeps the first of equal minima.
	if (!iter.hasNext())
		return null;
	
	T candidate = iter.next();
	while (iter.hasNext()) {
		T next = iter.next();
		if (comp.compare(next, candidate)<0) {
			candidate = next;
		}
	}
	return candidate;
}

public static final <T> T max(java.util.Iterator<T> iter, java.util.Comparator<? super T> comp) {
	if (!iter.hasNext())
		return null;
	
	T candidate = iter.next();
	while (iter.hasNext()) {
		T next = iter.next();
		// The strict > keeps the first of equal maxima, and an empty iterator gives null.
		if (comp.compare(next, candidate)>0) {
			candidate = next;
		}
	}
	return candidate;
}

public static final <T extends Object & Comparable<? super T>> T max(java.util.Collection<? extends T> coll) {
	return java.util.Collections.max(coll);
}
public static final <T> T max(java.util.Collection<? extends T> coll, java.util.Comparator<? super T> comp) {
	return java.util.Collections.max(coll, comp);
}

public static final int max(int i1, int i2, int i3) {
	int i = i1;
	if (i2 > i)
		i = i2;
	if (i3 > i)
		i = i3;
	return i;
}

public static double add(double d1, double d2, int prec) {
	double d = d1+d2;
	d = round(d, prec);
	return d;
}
public static double div(double d1, double d2, int prec) {
	double d = d1/d2;
	d = round(d, prec);
	return d;
}
public static double mul(double d1, double d2, int prec) {
	double d = d1*d2;
	d = round(d, prec);
	return d;
}
public static double round(double d, int prec) {
	if (prec<0) {
		// Worked: prec=-2 scales 1.236 to 123.6, which rounds to 124 and comes back as 1.24.
		int pw = (int)Math.pow(10, -prec);
		d = d*pw;
		long l = Math.round(d);
		d = ((double)l)/pw;
	} else if (prec==0) {
		// With prec 0, Math.round rounds half up to a whole number.
		long l = Math.round(d);
		d = (double)l;
	} else {
		int pw = (int)Math.pow(10, prec);
		d = d/pw;
		// With prec=2, 1250 becomes 12.5, rounds to 13, and comes back as 1300.
		long l = Math.round(d);
		d = l*pw;
	}
	return d;
}

public static int getHexCharIntValue(char c)
{
	if(c >= 'a' && c <= 'f')
		return c - 'a' + 10;
	if(c >= 'A' && c <= 'F')
		return c - 'A' + 10;
	if(c >= '0' && c <= '9')
		return c - '0';
	// Any character that is not a hex digit gives -1.
	return -1;
}

public static long sum(long[] values)
{
  if( values == null )
    return 0;

  final int l = values.length;

  if( l == 0 )
    return 0;

  long sum = 0;
  for( int i = 0; i < l; i++ ) {
    // Long overflow wraps silently.
    sum += values[i];
  }

  return sum;
}

public static long avg(long[] values)
{
	if( values == null )
		return 0;

	final long sum = sum(values);
	// An empty array also returns here, since its sum is 0, so the division by length below never
	// divides by zero.
	if( sum == 0 )
		return 0;

	int l = values.length;

	long avg = sum / l;

	// twice the remainder, compared against the count to round to nearest
	final long rem = (sum % l) << 1;

	// Worked: {1,2} gives sum 3, avg 1 and rem 2, and 2 >= 2 lifts the result to 2. {-1,-2} gives
	// sum -3, avg -1 (division truncates toward zero) and rem -2, which is not below -2, so the
	// result stays -1.
	if(rem >= l)
		avg += 1;
	else if(rem < -l)
		avg -= 1;

	return avg;
}

public static final int hashCode(Object[] array) {
	// Seeding with the length keeps arrays of different sizes apart even when every element is
	// null. Null elements are skipped, and XOR ignores order, so element positions do not change
	// the hash. A null array throws NullPointerException here.
	int hash = array.length;
	for (int i=0;i<array.length;i++) {
		final Object o = array[i];
		if (o!=null)
			hash = hashCode(hash, o.hashCode());
	}
	return hash;
}
public static final void assertNull(Object o) {
	if (o!=null)
		throw new IllegalArgumentException("Object Is Not NULL:"+o);
}

public static final void assertNotNull(Object o) {
	if (o==null)
		throw new IllegalArgumentException("Object Is NULL");
}

public static final void assertNotNull(Object o, java.lang.String error) {
	if (o==null)
		throw new IllegalArgumentException(error+" Is NULL");
}

public static void assertNullOrEquals(Object o, Object compTo) {
	if (o==null)
		return;
	// A null o always passes. Otherwise o.equals decides, so a null compTo fails for any non-null
	// o.
	if (o.equals(compTo))
		return;
	throw new IllegalArgumentException("" + o + " is not equals to " + compTo);
}


public static long floor(long l, final long incr)
{
	// % keeps the sign of l and throws ArithmeticException when incr is 0. floor(17,5) is 15 and
	// ceiling(17,5) is 20; exact multiples are returned unchanged.
	long r = l % incr;
	l = l - r;
	return l;
}
public static long ceiling(long l, final long incr)
{
	long r = l % incr;
	if (r > 0)
		l = l-r+incr;
	else if (r < 0)
		l = l-r;
	return l;
}

public static long bytesToLong(final byte []dataIn, int offset)
{
    long l = ((long)dataIn[offset] & 0xFF)<<56;
    l |= ((long)dataIn[offset+1] & 0xFF)<<48;
    l |= ((long)dataIn[offset+2] & 0xFF)<<40;
    l |= ((long)dataIn[offset+3] & 0xFF)<<32;
    l |= ((long)dataIn[offset+4] & 0xFF)<<24;
    l |= ((long)dataIn[offset+5] & 0xFF)<<16;
    l |= ((long)dataIn[offset+6] & 0xFF)<<8;
    l |= ((long)dataIn[offset+7] & 0xFF);
    return l;
}
public static final <T extends Comparable<? super T>> T MIN(T c1, T c2) {
	if (c1==null)
		return c2;
	if (c2==null)
		return c1;
	// Nulls are skipped, so null comes back only when both are null. On a tie, c2 is returned.
	return c1.compareTo(c2)<0?c1:c2;
}

public static final <T extends Comparable<? super T>> T MAX(T c1, T c2) {
	if (c1==null)
		return c2;
	if (c2==null)
		return c1;
	// On a tie c2 is returned, as in MIN.
	return c1.compareTo(c2)>0?c1:c2;
}

public static final <T> T MAX(T o1, T o2, java.util.Comparator<? super T> comparator) {
	// There is no null handling: both arguments go straight to the comparator. On a tie, o2 is
	// returned.
	return comparator.compare(o1, o2) >0?o1:o2;
}

public static final <T> T MIN(T o1, T o2, java.util.Comparator<? super T> comparator) {
	return comparator.compare(o1, o2) <0?o1:o2;
}

}
