/*
 * Keeps the in-memory set of accounts in a map keyed by the id as a decimal string, and guards
 * every access with a lock on that map. On construction it loads every accounts/Account<id>.dat
 * file into the map and raises the LastAccountId preference if a file id exceeds it. Lookups by
 * badge, employee id or username scan all accounts case-insensitively, and the variants taking an
 * id array also require membership in it. Adding and removing keep the files and the map in step,
 * with the file step first.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Accounts {

    protected MWPreferences mwPrefs = null;
    protected MWLogger mwLog = null;
    
    public Accounts( MWLogger mwLogger, MWPreferences mwPreferences ) {
        this.mwLog = mwLogger;
        this.mwPrefs = mwPreferences;
        
        // serverAccounts is a field initializer, so it already exists here even though it is
        // declared further down the class.
        Map<String,Account> oldAccounts = getOldAccounts();
        if ( oldAccounts != null && oldAccounts.size() > 0 ){
            mwLog.log( "Accounts" , "WebApps: Recovered " + oldAccounts.size() + " Accounts" );
            synchronized( serverAccounts ){
                serverAccounts.putAll( oldAccounts );
            }
        }
    }
    
    /**
     * Deletes account files whose last modification is more than an hour (60 × 60 × 1000 ms) old.
     * Files that fail to load or parse are left in place, and their exception is printed. The
     * in-memory map is not touched.
     */
    public void purgeOldAccounts(){
        File[] listOfFiles = new File( "accounts" ).listFiles();
        for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
            File f = listOfFiles[i];
            if (f.isFile() && f.getName().startsWith("Account")
                    && f.getName().endsWith(".dat")) {
                try {
                    // Takes the text between the 7-character "Account" prefix and the first '.';
                    // for example, "Account42.dat" gives 42. A non-numeric part throws
                    // NumberFormatException, which the catch below prints.
                    long id = Long.parseLong(f.getName().substring(7,
                            f.getName().indexOf(".")));
                    Account a = new Account( id );
                    if( a.loadFromFile() ){
                        if ( a.getFileLastModified() + (60 * 60 * 1000 ) < System.currentTimeMillis() ){
                            a.deleteFile();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Synchronized on this rather than on serverAccounts; it fills a new local map, and the
     * constructor then copies that map in under the map lock.
     */
    private synchronized Map<String,Account> getOldAccounts(){
        Map<String,Account> oldAccounts = new HashMap<String,Account>();
        
        File[] listOfFiles = new File( "accounts" ).listFiles();
        long accountId = 0;
        for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
            File f = listOfFiles[i];
            if (f.isFile() && f.getName().startsWith("Account")
                    && f.getName().endsWith(".dat")) {
                try {
                    long id = Long.parseLong(f.getName().substring(7,
                            f.getName().indexOf(".")));
                    Account a = new Account( id );
                    if( a.loadFromFile() ){
                        oldAccounts.put( a.getId() + "", a );
                    }
                    
                    // The largest id is tracked even when loadFromFile fails, so an unreadable
                    // file still counts toward the id preference.
                    accountId = Math.max(accountId, id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // If the stored id is below the largest file id, it is set to that id plus one. For
        // example, a stored 5 and a largest file id of 9 give 10. When the stored value is 9 or
        // more, it is left alone.
        long l = mwPrefs.getPrefLong("LastAccountId", 0L);
        if (l < accountId) {
            mwPrefs.setPrefLong("LastAccountId", accountId + 1);
        }
        
        return oldAccounts;
    }
    
    private final Map<String,Account> serverAccounts = new HashMap<String,Account>();

    /**
     * Checks the three badge slots of each account and returns the first match in HashMap
     * iteration order. If two accounts share a badge id, which one is returned is not fixed.
     */
    public Account findAccountByBadgeId( String badgeId ) {
        if ( badgeId == null ){
            return null;
        }

        synchronized( serverAccounts ){
            for( Iterator<Account> itr = serverAccounts.values().iterator(); itr.hasNext(); ){
                Account a = itr.next();
                if ( badgeId.equalsIgnoreCase( a.getBadgeId() ) 
                        || badgeId.equalsIgnoreCase( a.getBadgeId2() ) 
                        || badgeId.equalsIgnoreCase( a.getBadgeId3() ) ){
                    return a;
                }
            }
            return null;
        }
        
    }
    
    
    /**
     * An account whose badge matches but whose id is not in accountIds is skipped, and the scan
     * goes on to the other accounts.
     */
    public Account findAccountByBadgeId( long[] accountIds, String badgeId ) {
        if ( badgeId == null ){
            return null;
        }

        synchronized( serverAccounts ){
            for( Iterator<Account> itr = serverAccounts.values().iterator(); itr.hasNext(); ){
                Account a = itr.next();
                
                if ( badgeId.equalsIgnoreCase( a.getBadgeId() ) 
                        || badgeId.equalsIgnoreCase( a.getBadgeId2() ) 
                        || badgeId.equalsIgnoreCase( a.getBadgeId3() ) ){

                    for(int i=0;i<accountIds.length;i++){
                        if ( accountIds[i] == a.getId() ){
                            return a;
                        }
                    }
                    
                }
            }
            return null;
        }
        
    }
    

    public Account findAccountByEmployeeId( String employeeId ) {
        if ( employeeId == null ){
            return null;
        }
        
        synchronized( serverAccounts ){
            for( Iterator<Account> itr = serverAccounts.values().iterator(); itr.hasNext(); ){
                Account a = itr.next();
                if ( employeeId.equalsIgnoreCase( a.getEmployeeId() ) ){
                    return a;
                }
            }
            return null;
        }
            
    }

    /**
     * Only the stored employee id goes through MWUtils.removePrecedingZeros; the argument is
     * compared as given, so the caller must pass it already stripped.
     */
    public Account findAccountByEmployeeIdNoZeros( String employeeId ) {
        if ( employeeId == null ){
            return null;
        }
        
        synchronized( serverAccounts ){
            for( Iterator<Account> itr = serverAccounts.values().iterator(); itr.hasNext(); ){
                Account a = itr.next();
                String emp = MWUtils.removePrecedingZeros( a.getEmployeeId() );
                if ( employeeId.equalsIgnoreCase( emp ) ){
                    return a;
                }
            }
            return null;
        }
            
    }
    
    public Account findAccountByEmployeeId( long[] accountIds, String employeeId ) {
        if ( employeeId == null ){
            return null;
        }
        
        synchronized( serverAccounts ){
            for( Iterator<Account> itr = serverAccounts.values().iterator(); itr.hasNext(); ){
                Account a = itr.next();
                if ( employeeId.equalsIgnoreCase( a.getEmployeeId() ) ){
                    for(int i=0;i<accountIds.length;i++){
                        if ( accountIds[i] == a.getId() ){
                            return a;
                        }
                    }
                }
            }
            return null;
        }
            
    }
    
    public Account findAccountByUsername( String username ){
        if ( username == null ){
            return null;
        }
        
        synchronized( serverAccounts ){
            for( Iterator<Account> itr = serverAccounts.values().iterator(); itr.hasNext(); ){
                Account a = itr.next();
                if ( username.equalsIgnoreCase( a.getUsername() ) ){
                    return a;
                }
            }
            return null;
        }
            
    }
    
    public Account findAccountByUsername( long[] accountIds, String username ){
        if ( username == null ){
            return null;
        }
        
        synchronized( serverAccounts ){
            for( Iterator<Account> itr = serverAccounts.values().iterator(); itr.hasNext(); ){
                Account a = itr.next();
                if ( username.equalsIgnoreCase( a.getUsername() ) ){
                    for(int i=0;i<accountIds.length;i++){
                        if ( accountIds[i] == a.getId() ){
                            return a;
                        }
                    }
                }
            }
            return null;
        }
        
    }
    
    /**
     * Keys are the id's decimal string, the same form used by addAccount and newAccount.
     */
    public Account getAccount( long id ) {
        synchronized( serverAccounts ){
            return serverAccounts.get( id+"" );
        }
    }

    public Account getAccount( String key ) {
        synchronized( serverAccounts ){
            return serverAccounts.get( key );
        }
    }
    
    /**
     * Ids are split with the delimiter set "|,", and ids with no loaded account are skipped rather
     * than giving null entries.
     */
    public List<Account> getAccounts(String accountIds) {
        List<Account> ret = new ArrayList<Account>();
        String[] ids = MWUtils.splitString( accountIds, "|," );
        for (int i = 0; i < ids.length; i++) {
            Account a = this.getAccount(ids[i]);
            if (a != null) {
                ret.add(a);
            }
        }
        return ret;
    }    
    
    /**
     * Writes the file before registering the account in the map; the boolean from saveToFile is
     * not checked, so the account is added even if the write failed.
     */
    public void addAccount( Account a ){
        a.saveToFile();
        synchronized ( serverAccounts ) {
            serverAccounts.put( a.getId()+"", a);
        }
    }

    /**
     * Creates an account that is neither saved nor added to the map, so lookups here will not find
     * it unless addAccount is called.
     */
    public Account newTempAccount( long id ) {
        Account a = new Account(id);
        return a;
    }

    public Account newAccount( long id ) {
        Account a = new Account(id);
        a.saveToFile();
        synchronized ( serverAccounts ) {
            serverAccounts.put(a.getId() + "", a);
        }
        return a;
    }

    /**
     * The stored password must equal digest(systemPassword + digest(password) + installationId),
     * compared with MWUtils.equals. A different system password or installation id therefore
     * rejects every stored password.
     */
    public boolean isValidPassword( Account a, String password ){
        String p = MWUtils.digest( password );
        p = mwPrefs.getSystemPassword()+p + mwPrefs.getInstallationId();
        p = MWUtils.digest( p );

        String aPassword = a.getPassword();
        
        return MWUtils.equals( aPassword, p );
    }

    /**
     * The file is deleted only if the account is in the map; the map entry is removed either way.
     */
    public void removeAccount(long id) {
        Account a = this.getAccount(id);
        if ( a != null ){
            a.deleteFile();
        }
        
        synchronized ( serverAccounts ) {
            serverAccounts.remove( id + "" );
        }
    }

    
}
