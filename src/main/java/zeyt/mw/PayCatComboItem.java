/*
 * Wraps a pay category as a combo-box entry that shows its name, or a placeholder when null, and
 * compares and hashes by category id.
 */
package zeyt.mw;

import zeyt.util.Util;

public class PayCatComboItem
{
	protected PayCategory pc;
	
	public PayCatComboItem(PayCategory p)
	{
		pc = p;
	}
	
	public String toString()
	{
		if (pc == null)
			return "- Not Selected -";
		
		return pc.getName();
	}
	
	public PayCategory getPayCategory()
	{
		return pc;
	}
	
	public boolean equals(Object o)
	{
		if (o instanceof PayCatComboItem)
		{
			if (pc == ((PayCatComboItem)o).pc)
				return true;
			if (pc==null || ((PayCatComboItem)o).pc == null)
				return false;
			return (pc.getId() == ((PayCatComboItem)o).pc.getId());
		}
		return false;
	}
	
	public int hashCode()
	{
		return Util.hashCode(pc == null ? 0: pc.getId());
	}
}
