package zeyt.mw.terms.upload.filters;

import zeyt.util.StringUtils;

/**
 * File name filter based on equality between file name and filter expression
 */
public class EqualityFileFilter extends FileFilterBase
{
	/**
	 * Constructor
	 * @param fileNameExpression file name filter expression
	 * @param fileExtensionFilter file extension filter
	 */
	public EqualityFileFilter(String fileNameExpression, FileExtenstionFilterBase fileExtensionFilter)
	{
		super(fileNameExpression, fileExtensionFilter);
	}

	@Override
	protected boolean acceptFilteredFile(String fileName)
	{
		//Strip the extension before comparing the name
		if (fileExtensionFilter!=null && (fileExtensionFilter.canBeSkipped() ||
				(!StringUtils.isBlank(fileExtensionFilter.getExpression())
						&& fileName.endsWith(fileExtensionFilter.getExpression()))))
		{
			// The last dot suffix is cut only when the extension filter can be skipped or the name
			// ends with its expression. A dot at index 0 is kept, so ".csv" stays whole.
			int index = fileName.lastIndexOf(".");
			if (index > 0) fileName = fileName.substring(0,index);
		}
		return fileNameExpression.equals(fileName);
	}
}
