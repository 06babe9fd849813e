/*
 * Group ACL upload job configured wholly through Upload_Base, passing "3" where most siblings pass
 * "0".
 */
package zeyt.mw.terms.upload;

public class GroupACLUpload extends Upload_Base {

	public GroupACLUpload() {
		super("Upload Group ACL", "GroupACLUpload", "GROUP_ACL_UPLOAD", "GROUP_ACL_UPLOAD_FILE", "3");
	}

}
