/*
 * Holds one account's fields as named byte arrays in a map, with typed getters and setters for the
 * known keys, and records the time of the last real change. saveToFile and loadFromFile keep these
 * values in accounts/Account<id>.dat, one key=encoded-bytes line per value, and record the file's
 * modification time. Work schedules are parsed on demand from the stored WorkSch string together
 * with the two grace values. An id of -1 turns off all file operations.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class Account implements Comparable<Account>{

    /*
     * Values :
     * 
     * Username
     * Password
     * BadgeId, BadgeId2, BadgeId3
     * EmployeeId
     * CompId
     * FirstName
     * LastName
     * HandTemplate
     * CheckSchedule
     * WorkSch ( ';' separated list of "inMIN-outMIN" entries )
     * EarlyPunchGraceMIN ( in Minutes )
     * LatePunchGraceMIN ( in Minutes )
     * 
     */
    
    protected HashMap<String,byte[]> values = new HashMap<String,byte[]>();
    /**
     * Stays -1 until addValue stores bytes that differ from what was there; loading from file does
     * not change it.
     */
    public long lastUpdated = -1;

    protected long myId;

    public Account( long id ) {
        myId = id;
    }
    
    public long getId(){
        return myId;
    }

    /**
     * Matches the three keys read by getAllBadgeIds.
     */
    public int getBadgeCount(){
        return 3;
    }
    
    /**
     * Index 0 maps to "BadgeId", 1 to "BadgeId2" and 2 to "BadgeId3", the same keys used by the
     * named badge setters.
     */
    public void setBadgeId( int index, String value ) {
        String key = "BadgeId";
        if ( index != 0 ){
            key = "BadgeId" + ( index + 1 );
        }
        // String.getBytes uses the platform default charset and throws NullPointerException on a
        // null value; getValue decodes with the same default.
        addValue( key, value.getBytes() );
    }

    public String getBadgeId( int index ) {
        String key = "BadgeId";
        if ( index != 0 ){
            key = "BadgeId" + ( index + 1 );
        }
        return getValue( key );
    }

    public void setBadgeId( String value ) {
        addValue( "BadgeId", value.getBytes() );
    }

    public String getBadgeId() {
        return getValue( "BadgeId" );
    }

    public void setUsername( String value ) {
        addValue( "Username", value.getBytes() );
    }

    public String getUsername() {
        return getValue( "Username" );
    }

    public void setPassword( String value ) {
        addValue( "Password", value.getBytes() );
    }

    public String getPassword() {
        return getValue( "Password" );
    }


    public void setFirstName(String value) {
        addValue( "FirstName", value.getBytes() );
    }

    public String getFirstName() {
        return getValue( "FirstName" );
    }

    public void setLastName(String value) {
        addValue( "LastName", value.getBytes() );
    }

    public String getLastName() {
        return getValue( "LastName" );
    }



    public void setBadgeId2(String value) {
        addValue( "BadgeId2", value.getBytes() );
    }

    public String getBadgeId2() {
        return getValue( "BadgeId2" );
    }

    public void setBadgeId3(String value) {
        addValue( "BadgeId3", value.getBytes() );
    }

    public String getBadgeId3() {
        return getValue( "BadgeId3" );
    }

    public String[] getAllBadgeIds(){
        return new String[]{ getBadgeId(), getBadgeId2(), getBadgeId3() };
    }
    
    
    
    public void setEmployeeId(String value) {
        addValue( "EmployeeId", value.getBytes() );
    }

    public String getEmployeeId() {
        return getValue( "EmployeeId" );
    }

    public String getCompId() {
        return getValue( "CompId" );
    }

    public void setCompId( String value ) {
        addValue( "CompId", value.getBytes() );
    }

    
    public void setHandTemplate( String value ) {
        addValue( "HandTemplate", value.getBytes() );
    }

    public String getHandTemplate() {
        return getValue( "HandTemplate" );
    }

    /**
     * Returns the stored bytes without turning them into a String.
     */
    public byte[] getHandTemplateAsBytes() {
        byte[] b = values.get( "HandTemplate" );
        return b;
    }


    
    /**
     * Gives null for an absent key, so callers such as the finders in Accounts can compare against
     * it with equalsIgnoreCase on the other side.
     */
    public String getValue( String key ) {
        byte[] b = values.get( key );
        if ( b == null ) {
            return null;
        } else {
            return new String( b );
        }
    }

    /**
     * lastUpdated moves only when MWUtils.equals says the old and new bytes differ, so storing the
     * same value again keeps the previous timestamp. The value is stored in either case.
     */
    public void addValue( String valueName, byte[] data ) {
        byte[] oldData = values.get( valueName );
        if ( !MWUtils.equals( oldData, data ) ) {
            lastUpdated = System.currentTimeMillis();
        }
        values.put( valueName, data );
    }

    public void clearAllValues() {
        values.clear();
    }

    public void addValue( String valueName, String data ) {
        addValue( valueName, data.getBytes() );
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Rewrites the whole file from the current map, relative to the working directory, and returns
     * false on any exception. Each line is the key, '=', then the bytes encoded by
     * MWUtils.getHexString.
     */
    public boolean saveToFile() {
        if ( myId == -1 ){
            return false;
        }
        try {
            File rootDir = new File( "accounts" );
            rootDir.mkdirs();

            File f = new File( rootDir, "Account" + myId + ".dat" );
            PrintWriter o = new PrintWriter( new FileWriter( f ) );

            for ( Iterator<String> itr = values.keySet().iterator(); itr.hasNext(); ){
                String key = itr.next();
                byte[] data = values.get( key );

                o.write( key );
                o.write( "=" );
                o.write( MWUtils.getHexString( data ) );
                o.println();
            }
            o.close();

            // The recorded modification time is what Accounts.purgeOldAccounts checks against its
            // one-hour limit.
            fileLastModified = f.lastModified();
            
            return true;
        } catch ( Exception e ) {
            return false;
        }
    }

    /**
     * Merges file entries into the existing map without clearing it, so keys held in memory but
     * absent from the file remain. Each line is split at its first '=', and lines with none are
     * skipped. A missing file makes FileReader throw, which returns false.
     */
    public boolean loadFromFile() {
        if ( myId == -1 ){
            return false;
        }
        try {
            File rootDir = new File( "accounts" );
            rootDir.mkdirs();

            File f = new File( rootDir, "Account" + myId + ".dat" );
            BufferedReader reader = new BufferedReader( new FileReader( f ) );
            try {
                String line = null;
                while( (line=reader.readLine()) != null ){
                    int indx = line.indexOf( "=" );
                    if ( indx != -1 ){
                        String key = line.substring( 0, indx );
                        String val = line.substring( indx + 1 );
                        values.put( key, MWUtils.getHexByteArray( val ) );
                    }
                }
            } finally {
                reader.close();
            }

            fileLastModified = f.lastModified();
            
            return true;
        } catch ( Exception e ) {
            return false;
        }
    }

    protected long fileLastModified = -1;
    public long getFileLastModified(){
        return fileLastModified;
    }
    
    /**
     * Returns true when the file existed before the delete call, and false for id -1 or when no
     * file is present.
     */
    public boolean deleteFile(){
        if ( myId == -1 ){
            return false;
        }
        File rootDir = new File( "accounts" );
        rootDir.mkdirs();

        File f = new File( rootDir, "Account" + myId + ".dat" );
        if ( f.exists() ){
            f.delete();
            return true;
        }
        return false;
    }
    
    
    /**
     * Orders accounts by id through the difference of the two ids cast to int.
     */
    public int compareTo( Account o ) {
        return (int) (myId - o.myId);
    }

    public String toString(){
        return myId + "";
    }


    /**
     * An absent CheckSchedule value uses true as the fallback passed to MWUtils.parseBoolean.
     */
    public boolean isCheckSchedule() {
        boolean bCheckSch = MWUtils.parseBoolean( getValue( "CheckSchedule" ), true );
        return bCheckSch;
    }
    
    /**
     * Each ';'-separated token must contain '-', or substring throws. For example,
     * "480-1020;1080-1200" gives two schedules, 480→1020 and 1080→1200 minutes, each sharing the
     * same grace values and time zone. With no WorkSch value, an empty immutable list is returned.
     */
    public List<WorkSch> getWorkSchedules( TimeZone tz ) {
        
        String sSchList = getValue( "WorkSch" );
        if ( sSchList == null ){
            return Collections.emptyList();
        }
        List<WorkSch> list = new ArrayList<WorkSch>();
        
        StringTokenizer st = new StringTokenizer( sSchList, ";" );
        
        // Fallbacks when the values are absent: 0 minutes of early grace and 180 (3 × 60) minutes
        // of late grace.
        int minInMIN = MWUtils.parseInt( getValue( "EarlyPunchGraceMIN" ), 0 );
        int maxOutMIN = MWUtils.parseInt( getValue( "LatePunchGraceMIN" ), 3 * 60 );
        
        while( st.hasMoreTokens() ){
            String sSch = st.nextToken();
            
            int dashIndex = sSch.indexOf( '-' );
            
            String sFrom = sSch.substring(0, dashIndex);
            String sTo = sSch.substring(dashIndex+1);
            
            int inTimeMIN = MWUtils.parseInt( sFrom, 0 );
            int outTimeMIN = MWUtils.parseInt( sTo, 0 );
            
            WorkSch sch = new WorkSch( inTimeMIN, outTimeMIN, minInMIN, maxOutMIN, tz );
            
            list.add( sch );
        }
        
        return list;
    }
    
    
}
