/*
 * Keeps the available terminal types parsed from the TerminalTypes preference, both indexed by
 * type id and as a list in preference order. updateAvailableTerminalTypes stores a new preference
 * string and rebuilds both collections.
 */
package zeyt.mw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TerminalTypes
{
	protected MWPreferences mwPrefs = null;
	protected MWLogger mwLog = null;
	
	public TerminalTypes(MWLogger mwLogger, MWPreferences mwPreferences)
	{
		mwLog = mwLogger;
		mwPrefs = mwPreferences;
		
		init();
	}
	
	public void updateAvailableTerminalTypes(String termTypes)
	{
		mwPrefs.setPref("TerminalTypes",termTypes);
		init();
	}
	
	protected void init()
	{
		HashMap<Integer,TerminalType> types = new HashMap<Integer,TerminalType>();
		ArrayList<TerminalType> models = new ArrayList<TerminalType>();
		// Entries are separated by | and fields by ~ in the form id~name~type~package, with the
		// last two optional. An id that does not parse becomes -1, and a later entry with the same
		// id replaces the earlier one in the map while both stay in the list.
		String[] info = MWUtils.splitString(mwPrefs.getPref("TerminalTypes",""),"|");
		for (int i=0; i<info.length; i++)
		{
			String[] s = MWUtils.splitString(info[i],"~");
			int typeId = MWUtils.parseInt(s[0],-1);
			String name = s[1];
			String mwType = "";
			String mwPackage = "";
			if (s.length > 2)
				mwType = s[2];
			if (s.length > 3)
				mwPackage = s[3];
			TerminalType ht = new TerminalType(typeId,name,mwType,mwPackage);
			types.put(new Integer(typeId),ht);
			models.add(ht);	
		}
		// New collections replace the old ones as a whole instead of being cleared and refilled.
		allTypes = types;
		allTerminalTypes = models;
	}
	
	protected Map<Integer,TerminalType> allTypes = new HashMap<Integer,TerminalType>();
	protected List<TerminalType> allTerminalTypes = new ArrayList<TerminalType>();
	
	public TerminalType getTerminalType(int typeId)
	{
		return allTypes.get(new Integer(typeId));
	}
	
	public List<TerminalType> getAllTerminalTypes()
	{
		return allTerminalTypes;
	}
}
