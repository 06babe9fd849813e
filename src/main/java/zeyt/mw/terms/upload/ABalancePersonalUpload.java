/*
 * Accrual upload that, after the base class builds its message, adds a SpecificImportParams value
 * built from three device settings as key=value pairs, each ending in "&".
 */
package zeyt.mw.terms.upload;

import java.io.File;

import zeyt.mw.Message;

public class ABalancePersonalUpload extends Upload_Base{

    public ABalancePersonalUpload(){
        super("Upload Accrual Schedule", "ABalancePersonalUpload", "ABALANCE_PERSONAL_UPLOAD", "ACCRUAL_BALANCE_PERSONAL_UPLOAD_FILE", "0");
    }
    
    protected void processMessage(Message m, String fileType, File uploadFile){
        super.processMessage(m, fileType, uploadFile);    
        StringBuilder builder = new StringBuilder();
        // With settings "1", "A" and "B", the result is
        // "CanForceUpdate=1&DefaultStartType=A&DefaultTimeTitledType=B&"; an unset setting gives
        // an empty value such as "CanForceUpdate=&".
        builder.append(prepareMapParam("CanForceUpdate", devInfo.getValue(fieldName + "_FORCE_UPDATE", "")));
        builder.append(prepareMapParam("DefaultStartType", devInfo.getValue(fieldName + "_TIER_DURATION_TYPE", "")));
        builder.append(prepareMapParam("DefaultTimeTitledType", devInfo.getValue(fieldName + "_ENTITLED__DURATION_TYPE", "")));
        m.addValue("SpecificImportParams", builder.toString());
    }
    private String prepareMapParam(String key, String value){
        return  key + "=" + value + "&";
    }
}
