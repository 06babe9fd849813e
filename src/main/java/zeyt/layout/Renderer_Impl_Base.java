/*
 * Base for renderers that supplies substitution of the page-number placeholders in text.
 */
package zeyt.layout;

import zeyt.util.StringUtils;

public abstract class Renderer_Impl_Base implements Renderer {

	protected String populateStringFromTemplate(ZLDocument zlDoc, ZLPage p, String text) {
		// Example: page index 0 with an adjustment of 2 gives {PageNumber} = 3; a null page skips
		// this placeholder.
		if(p!=null){text=StringUtils.replaceString(text, "{PageNumber}", ((p.getPageNum()+1) + zlDoc.getAdjustPageNumbersBy())+"");}
		if(zlDoc!=null){text=StringUtils.replaceString(text, "{TotalPages}", (zlDoc.getNumPages() + zlDoc.getAdjustPageNumbersBy())+"");}
		return text;
	}

}
