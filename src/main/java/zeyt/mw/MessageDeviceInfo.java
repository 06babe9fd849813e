/*
 * Builds a message describing one terminal. The constructor copies the device's id, type, external
 * id, name and time zone into Terminal.* values, then adds each extra key/value pair of the device
 * as Terminal.ExtraInfo.<key>.
 */
package zeyt.mw;

import java.util.Iterator;
import java.util.Map;

public class MessageDeviceInfo extends Message
{
	MWDeviceInfo devInfo;
	public MessageDeviceInfo(HandPunchMW hpMW, String type, MWDeviceInfo _devInfo)
	{
		super(hpMW,type);
		
		devInfo = _devInfo;
		
		// Id and type are concatenated with an empty string so they are stored as text.
		addValue("Terminal.Id", devInfo.getId()+"");
		addValue("Terminal.Type", devInfo.getType()+"");
		addValue("Terminal.ExternalId", devInfo.getExternalId());
		addValue("Terminal.Name", devInfo.getName());
		addValue("Terminal.TZ", devInfo.getTimeZone());
		
		Map<String,String> m = devInfo.getValues();
		Iterator<String> itr = m.keySet().iterator();
		while(itr.hasNext())
		{
			String key = itr.next();
			String val = m.get(key);
			addValue("Terminal.ExtraInfo."+key, val);
		}
	}
	
	public MWDeviceInfo getDeviceInfo() { return devInfo; }

	public String toString()
	{ return "DeviceInfo: "+devInfo.getName(); }
}
