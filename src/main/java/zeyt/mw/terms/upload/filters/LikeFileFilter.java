package zeyt.mw.terms.upload.filters;

/**
 * File name filter based on file name filter expression included in file name
 */
public class LikeFileFilter extends FileFilterBase
{
	/**
	 * Constructor
	 * @param fileNameExpression file name filter expression
	 * @param fileExtensionFilter file extension filter
	 */
	public LikeFileFilter(String fileNameExpression, FileExtenstionFilterBase fileExtensionFilter)
	{
		super(fileNameExpression, fileExtensionFilter);
	}

	@Override
	protected boolean acceptFilteredFile(String fileName)
	{
		// Tested against the full name, extension included, since nothing is stripped here; an
		// empty expression matches any name.
		return fileName.contains(fileNameExpression);
	}
}
