/*
 * Parses a geocoding JSON reply, taking Placemark[0].Point.coordinates with longitude at index 0
 * and latitude at index 1; if any level is absent, hasError stays true and both values stay 0.
 */
package zeyt.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleMapPoint{
  
  protected double latitude;
  protected double longitude;
  boolean bError=true;
  public GoogleMapPoint(String json){
    
    JSONObject j = new JSONObject(json);
    if (!j.has("Placemark")) return;
    
    JSONArray ja = j.getJSONArray("Placemark");
    j= ja.getJSONObject(0);
    if (!j.has("Point")) return;
    
    j= j.getJSONObject("Point");
    if (!j.has("coordinates")) return;
    
    ja=j.getJSONArray("coordinates");
    latitude=ja.getDouble(1);
    longitude=ja.getDouble(0);
    bError=false;
  }

  public boolean hasError(){
    return bError;
  }

  public double getGeoLatitude(){
    return latitude;
  }
  
  public double getGeoLongitude(){
    return longitude;
  }
}
