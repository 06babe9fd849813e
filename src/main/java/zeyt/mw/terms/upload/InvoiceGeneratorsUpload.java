/*
 * Invoice generators upload job whose behaviour comes entirely from Upload_Base, configured by
 * name and setting keys.
 */
package zeyt.mw.terms.upload;

public class InvoiceGeneratorsUpload extends Upload_Base {
	
	public InvoiceGeneratorsUpload() {
		super("Upload Invoice Generators", "InvoiceGeneratorsUpload", "INVOICE_GENERATORS_UPLOAD", "INVOICE_GENERATORS_UPLOAD_FILE", "0");		
	}
	
}
