/*
 * Builds a geocoding request URL for an address, fetches the reply text and parses it into a
 * GoogleMapPoint. getPoint keeps successful results in a synchronized map keyed by the exact
 * address string; failed lookups are not stored, so they are queried again on the next call.
 */
package zeyt.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GoogleUtil {

  public static String getGoogleMapURL(String addr, String key)
  {
    String googleURL="http://maps.google.com/maps/geo?q="+Encoder.URL.encode(addr)
                 +"&output=json&key="+key;
    return googleURL;
  }

  public static String getGoogleMapURL(String addr)
  {
    String googleURL="http://maps.google.com/maps/geo?q="+Encoder.URL.encode(addr)
                 +"&output=json";
    return googleURL;
  }

  protected static GoogleMapPoint doQuery(String sReq){
    String sRes = StringUtils.loadStringFromURL(sReq);
    MyGoogleMapPoint result=new MyGoogleMapPoint(sRes);
    return result;
  }

  static class MyGoogleMapPoint extends GoogleMapPoint{
    MyGoogleMapPoint(String sRes){
      super(sRes);
    }
  }

  static Map<String, GoogleMapPoint> addrToPoint = Collections.synchronizedMap(new HashMap<String, GoogleMapPoint>());
  public static GoogleMapPoint getPoint(String address){
    // containsKey and get are separate calls, so two threads may both query a new address; the
    // later put wins.
    if (addrToPoint.containsKey(address)){
      return addrToPoint.get(address);
    }
    String sReq = getGoogleMapURL(address, "");
    GoogleMapPoint gp = doQuery(sReq);
    if (gp!=null && !gp.hasError()){
      addrToPoint.put(address, gp);
    }
    return gp;
  }
}
