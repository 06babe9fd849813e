package zeyt.mw.terms.upload.filters;

import java.io.File;

/**
 * Filter class for file name or directory path starting with filter expression
 */
public class StartsWithDirectoryFilter extends DirectoryFilterBase
{

	/**
	 * Constructor
	 * @param expression
	 */
	public StartsWithDirectoryFilter(String expression)
	{
		super(expression);
	}

	@Override
	public boolean accept(File file)
	{
		// Directories need a path prefix and files a name prefix, so one expression rarely suits
		// both.
		if (file.isDirectory()) return file.getAbsolutePath().startsWith(expression);
		else return file.getName().startsWith(expression);
	}

}
