package zeyt.mw.terms.upload.filters;

import java.io.FileFilter;

/**
 * Filter class for directory filtering
 */
public abstract class DirectoryFilterBase implements FileFilter
{
	/**
	 * Filter expression
	 */
	protected String expression; 
	
	/**
	 * Common constructor
	 * @param expression
	 */
	public DirectoryFilterBase(String expression)
	{
		this.expression = expression;
	}
	
	/**
	 * Convenient method to create filter based on filter type
	 * @param type
	 * @param expression
	 * @return
	 */
	public static DirectoryFilterBase createFileFilter(String type, String expression)
	{
		// Only type "2" selects a prefix match; any other non-null type, including a blank one,
		// falls back to exact equality.
		if (type==null || expression==null) throw new IllegalArgumentException("Type and expression can't be null");
		else if ("2".equals(type)) return new StartsWithDirectoryFilter(expression);
		else return new EqualityDirectoryFilter(expression);
	}

}
