package zeyt.mw.terms.upload.filters;

import java.io.File;

/**
 * Filter class for exact equality between file name or directory path and filter expression
 */
public class EqualityDirectoryFilter extends DirectoryFilterBase
{
	/**
	 * Constructor
	 * @param expression
	 */
	public EqualityDirectoryFilter(String expression)
	{
		super(expression);
	}

	@Override
	public boolean accept(File file)
	{
		// Directories are compared by their full absolute path, and plain files only by their bare
		// name.
		if (file.isDirectory()) return expression.equals(file.getAbsolutePath());
		else return expression.equals(file.getName());
	}

}
