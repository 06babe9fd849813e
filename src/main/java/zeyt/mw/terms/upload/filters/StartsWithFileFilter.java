package zeyt.mw.terms.upload.filters;

/**
 * File name filter based on prefix of file that equals filter expression
 */
public class StartsWithFileFilter extends FileFilterBase
{
	/**
	 * Constructor
	 * @param fileNameExpression file name filter expression
	 * @param fileExtensionFilter file extension filter
	 */
	public StartsWithFileFilter(String fileNameExpression, FileExtenstionFilterBase fileExtensionFilter)
	{
		super(fileNameExpression, fileExtensionFilter);
	}

	@Override
	protected boolean acceptFilteredFile(String fileName)
	{
		// The full name with extension is tested; names with a timestamp prefix were already
		// rejected in accept.
		return fileName.startsWith(fileNameExpression);
	}
}
