/*
 * Sends document files to the server as messages. The files come from a local folder, or from an
 * FTP directory when the file location setting is not "LOCAL". init starts a CheckThread that
 * calls process at once and then every ten minutes, and a "DO_UPLOAD" message through sendMessage
 * also calls it at once; because process is synchronized, the two never run it at the same time.
 * Each file goes through sendFile, which builds the message from device settings, and then
 * cleanupFile, which moves local files into a "processed" subfolder or deletes FTP copies. Every
 * device setting key is fieldName followed by a suffix such as "_LOCAL_DIRECTORY".
 */
package zeyt.mw.terms.upload;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.net.NetUtils;

/**
 * For sending company documents.
 */

public class CompanyDocumentUpload_Base implements MWDevice{
    
    protected MWDeviceInfo devInfo;
    protected HandPunchMW hpMW = null;
    protected MWLogger mwLog = null;
    protected MWPreferences mwPrefs = null;
    /**
     * Created and started by init; it is null until then, which stopRunning checks for.
     */
    protected CheckThread checkThread = null;
    private final String messageFullName;
    /**
     * Prefix for every device setting read here; for example, "COMPANY_DOCUMENT_UPLOAD" plus
     * "_FTP_USER".
     */
    private final String fieldName;
    private final String logPrefix;
    private final String threadName;
    private final String mwMessageType;
    /**
     * Decides which fields sendFile adds: company credentials when false, file and document name
     * patterns when true.
     */
    private final boolean isAdmin;
    /**
     * Rejects directories, so the "processed" subfolder created by cleanupFile is never listed as
     * a file to send.
     */
    private class Filter implements FilenameFilter{
        public boolean accept(File dir, String name){
            File f = new File(dir, name);
            if (f.isDirectory()){
                return false;
            }
            return true;
        }
    }
    /**
     * @param messageFullName
     * @param fieldName 
     * @param logPrefix 
     * @param threadName 
     * @param mwMessageType
     * @param isAdmin if admin interface.
     */
    public CompanyDocumentUpload_Base(String messageFullName, String fieldName, String logPrefix, String threadName, String mwMessageType, boolean isAdmin){
        this.messageFullName = messageFullName;
        this.fieldName = fieldName;
        this.logPrefix = logPrefix;
        this.threadName = threadName;
        this.mwMessageType = mwMessageType;
        this.isAdmin = isAdmin;
    }
    
    /**
     * Stores the given objects and starts the periodic upload thread.
     *
     * @param _devInfo
     * @param _hpMW
     * @param _mwLog
     * @param _mwPrefs
     * @return boolean, whether construction of object was success
     */
    @Override
    public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs){

        devInfo = _devInfo;
        hpMW = _hpMW;
        mwLog = _mwLog;
        mwPrefs = _mwPrefs;
        
        
        checkThread = new CheckThread();
        checkThread.setName("CheckThread-" + threadName + ": " + devInfo.getId());
        checkThread.start();

        return true;
    }
    
    /*
     * Gets the MWDeviceInfo instance linked with this interface.
     */
    @Override
    public MWDeviceInfo getDevInfo(){
        return devInfo;
    }
    
    @Override
    public Object sendMessage(String messageType, String data){
        Object objToRet = null;
        log(messageFullName + " Message: " + messageType);
        try{
            if ("DO_UPLOAD".equals(messageType)){
                process();
            }
            log(messageFullName + " Message SENT: " + messageType);
        }catch (Exception e){
            error("Could not send message: " + messageType, e);
        }
        return objToRet;
    }
    
    /**
     * Reads the FTP connection settings and lets NetUtils fetch the directory. The map keys are
     * used as the names sent and its values as the files read. process treats a null map as
     * nothing to do.
     */
    private Map<String, File> getFTPFileList(){
        String ftpUrl = devInfo.getValue(fieldName + "_FTP_SERVER", "");
        String ftpUser = devInfo.getValue(fieldName + "_FTP_USER", "");
        String ftpPassword = devInfo.getValue(fieldName + "_FTP_PASSWORD", "");
        String ftpDirectory = devInfo.getValue(fieldName + "_FTP_DIRECTORY", "");
        boolean ftpPassive = devInfo.getValue(fieldName + "_FTP_PASSIVE", true);
        // The timeout is stored in seconds and passed on in milliseconds, so 30 becomes 30000; an
        // unset value gives 0.
        int timeoutMS = devInfo.getValue(fieldName + "_FTP_TIMEOUT", 0) * 1000;
        Map<String, File> filesToRet = NetUtils.processFTPDirectory(mwLog, devInfo.getName(), ftpUrl, ftpUser, ftpPassword, ftpDirectory, timeoutMS, ftpPassive);
        return filesToRet;
    }
    
    /**
     * Logs an error and returns null when the configured path is missing or is not a directory.
     * process stops on null, which File.listFiles also returns on an I/O error.
     */
    private File[] getLocalFilesList(){
        File directory = new File(devInfo.getValue(fieldName + "_LOCAL_DIRECTORY", ""));
        if (!directory.exists()){
            error("Local directory does not exist");
            return null;
        }
        if (directory.isDirectory()){
            File[] files = directory.listFiles(new Filter());
            return files;
        }
        error("Path does not correspond to a directory");
        return null;
    }
    
    private boolean sendFile(File outgoing, String filename){
        // 10485760 bytes is 10 × 1024 × 1024. A file of exactly that size is already rejected, and
        // it is reported as a system event as well as logged.
        if (outgoing.length() >= 10485760L){ // 10 MB limit
            error("File too large: " + filename);
            hpMW.addSystemEvent(2, logPrefix + "-" + devInfo.getName(), "File too large: " + filename);
            return false;
        }
        Message m = new Message(hpMW, mwMessageType);
        if (!isAdmin){
            m.addValue("CompShortName", devInfo.getValue(fieldName + "_COMP_SHORT_NAME", ""));
            m.addValue("CompUploadPassword", devInfo.getValue(fieldName + "_UPLOAD_PWD", ""));
        }
        // Appending "" converts the id to a String for the message.
        m.addValue("TerminalId", devInfo.getId() + "");
        m.addValue("DocumentCategory", devInfo.getValue(fieldName + "_DOCUMENT_CATEGORY", ""));
        m.addValue("DocumentType", devInfo.getValue(fieldName + "_DOCUMENT_TYPE", ""));
        
        if (isAdmin){
            String fileNameInputPattern = devInfo.getValue(fieldName + "_FILE_NAME_INPUT_PATTERN", "");
            m.addValue("FileNameInputPattern", fileNameInputPattern);
            String documentNameOutputPattern = devInfo.getValue(fieldName + "_DOCUMENT_NAME_OUTPUT_PATTERN", "");
            m.addValue("DocumentNameOutputPattern", documentNameOutputPattern);
        }
        // The same name fills both DocumentName and Filename: the local file name, or the FTP map
        // key.
        m.addValue("DocumentName", filename);
        m.addValue("Filename", filename);
        m.addValue("Type", devInfo.getValue(fieldName + "_TYPE", "HR_DOCUMENT"));

        // The whole file becomes one byte array, whose size the check above limits. A null result
        // stops the send before any message goes out.
        byte[] data = MWUtils.getBytes(outgoing);
        if (data == null){
            error("Could Not Get Hex");
            return false;
        }
        m.addValue("File", data);
        hpMW.sendMessage(m);
        return true;
    }
    
    /**
     * Moves a local file to "processed/<millis>_<name>" inside its own folder, so the next scan
     * skips it and the timestamp prefix keeps repeated names apart. FTP copies are deleted
     * instead. Returns true only when the rename or delete succeeded.
     */
    private boolean cleanupFile(File uploadComplete, boolean local){
        if (local){
            try{
                File processedDir = new File(uploadComplete.getParent(), "processed");
                if (!processedDir.exists()){
                    // mkdir creates just this one level; the parent folder exists because the file
                    // was listed from it.
                    processedDir.mkdir();
                }
                File newFileLoc = new File(processedDir, Calendar.getInstance().getTimeInMillis() + "_" + uploadComplete.getName());
                if (uploadComplete.renameTo(newFileLoc)){
                    debug("File renamed: " + uploadComplete.getName());
                    return true;
                }else{
                    debug("Could Not Rename: " + uploadComplete.getName());
                }
            }catch (Exception e){
                error("", e);
            }
            return false;
        }else{
            try{
                return uploadComplete.delete();
            }catch (Exception e){
                return false;
            }
        }
    }
    
    /**
     * Reads the location setting on every call, so a change between runs switches the source
     * without a restart; the default is "LOCAL". Each listed file is sent and then cleaned up, one
     * at a time.
     */
    protected synchronized void process() throws Exception{
        boolean local = devInfo.getValue(fieldName + "_FILE_LOCATION", "LOCAL").equals("LOCAL");
        if (local){
            File[] files = getLocalFilesList();
            if (files == null){
                return;
            }
            if (files.length == 0){
                log("No files to upload");
                return;
            }

            for (int i = 0; i < files.length; i++){
                sendFile(files[i], files[i].getName());
                cleanupFile(files[i], local);
            }
        }else{
            Map<String, File> files = getFTPFileList();
            if (files == null){
                return;
            }
            if (files.isEmpty()){
                log("No files to upload");
                return;
            }

            Iterator<String> iFiles = files.keySet().iterator();
            while (iFiles.hasNext()){
                String name = iFiles.next();
                File tempFile = files.get(name);
                sendFile(tempFile, name);
                cleanupFile(tempFile, local);
            }
        }
    }
    
    /**
     * Polling loop; its first process call runs as soon as the thread starts.
     */
    protected class CheckThread extends Thread{
        private final Object SLEEP_LOCK = new Object();
        
        protected boolean bRunning = true;
        public void stopRunning(){
            bRunning = false;
        }
        public void run(){
            // 600000 ms is 10 × 60 × 1000, so there are ten minutes between runs. The sleep starts
            // only after process returns, so the gap is counted from the end of one run.
            long interval = 600000;
            while (bRunning && !isInterrupted()){
                try{
                    process();
                }catch (Exception e){
                    error("", e);
                }finally{
                    try{
                        synchronized (SLEEP_LOCK){
                            sleep(interval);
                        }
                    }catch (InterruptedException e){
                        // An interrupt, sent by the outer stopRunning, ends the loop during the
                        // wait instead of after it.
                        break;
                    }
                }
            }
        }
    }
 
    /**
     * Passes the message to log only when the main object reports debug mode.
     */
    public void debug(String msg){
        if (hpMW.isDebug()){
            log(msg);
        }
    }
    
    /**
     * Each log line is tagged with logPrefix, "-" and the device name; for example,
     * "CompanyDocumentUpload-Front Desk".
     */
    public void log(String msg){
        mwLog.log(logPrefix + "-" + devInfo.getName(), msg);
    }

    public void error(String msg){
        mwLog.error(logPrefix + "-" + devInfo.getName(), msg);
    }
    
    public void error(String msg, Exception e){
        mwLog.error(logPrefix + "-" + devInfo.getName(), msg, e);
    }
    
    @Override
    public void stopRunning(){
        if (checkThread != null){
            checkThread.stopRunning();
            checkThread.interrupt();
        }
    }
}
