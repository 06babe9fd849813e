/*
 * Invoice generator items upload job; all behaviour comes from Upload_Base, configured here only
 * by name and setting keys.
 */
package zeyt.mw.terms.upload;

public class InvoiceGeneratorItemsUpload extends Upload_Base {
	
	public InvoiceGeneratorItemsUpload() {
		super("Upload Invoice Generator Items", "InvoiceGeneratorItemsUpload", "INVOICE_GENERATOR_ITEMS_UPLOAD", "INVOICE_GENERATOR_ITEMS_UPLOAD_FILE", "0");		
	}
	
}
