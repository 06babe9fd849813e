package zeyt.mw.terms.upload.filters;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import zeyt.util.StringUtils;

/**
 * File name filter with extension filtering
 */
public abstract class FileFilterBase implements FileFilter
{
	/**
	 * File name filter expression
	 */
	protected String fileNameExpression;
	/**
	 * File extension filter
	 */
	protected FileExtenstionFilterBase fileExtensionFilter;

	/**
	 * Construtor
	 * @param fileNameExpression File name filter expression
	 * @param fileExtensionFilter File extension filter
	 */
	public FileFilterBase(String fileNameExpression, FileExtenstionFilterBase fileExtensionFilter)
	{
		this.fileNameExpression = fileNameExpression;
		this.fileExtensionFilter = fileExtensionFilter;
	}

	@Override
	public boolean accept(File pathname)
	{
		// Missing paths, directories and files the extension filter rejects fail before any name
		// check. With no extension filter, any extension passes.
		if (!pathname.exists() || !pathname.isFile()
				|| (fileExtensionFilter!=null && !fileExtensionFilter.accept(pathname))) return false;

		// Read once so that both bounds of the timestamp window below use the same instant.
		long currentTime = System.currentTimeMillis();

		String fileName = pathname.getName();
		//If multiple files test prefix, for skip filtering of already processed files with timestamp name
		String[] split = fileName.split("_");

		// A name made only of underscores splits into an empty array, which this guard skips.
		if (split.length > 0)
		{
			//Check if name is a timestamp
			String time_str = split[0];
			// With the 0 default, a prefix that is not a number falls outside the window below.
			Long parsedTime = StringUtils.parseLong(time_str,0L);
			// The prefix is treated as a millisecond timestamp if it lies within a factor of ten
			// of now. For now = 1,700,000,000,000, the window is 170,000,000,000 to
			// 17,000,000,000,000. So "1699999999999_a.csv" is rejected, while a seconds value like
			// 1699999999 is too small to be rejected.
			if (parsedTime > currentTime / 10 && parsedTime < currentTime * 10) return false;

		}

		// The name still has its extension here; subclasses strip it themselves if they need to.
		return acceptFilteredFile(fileName);
	}
	
	/**
	 * Check if file name after extension filter matches name expression
	 * @param fileName
	 * @return
	 */
	protected abstract boolean acceptFilteredFile(String fileName);

	/**
	 * Create file filter based on file name filter type & extension filter type
	 * @param fileNameFilterType file name filter type: <br>
	 *  2 - contains <br>
	 *  3 - starts with <br>
	 *  4 - equality with one of comma/semicolon separated values <br>
	 *  anything else - equality
	 * @param fileNameFilterExpression file name filter expression
	 * @param fileExtenstionFilterType file extension filter type: <br>
	 *  1 - equality <br>
	 *  2 - contains <br>
	 *  3 - starts with <br>
	 *  4 - equality with comma/semicolon separated values<br>
	 *  anything else - any extension accepted <br>
	 * @param fileExtenstionFilterExpression file extension filter expression
	 * @return file filter object
	 */
	public static FileFilterBase createFileFilter(String fileNameFilterType,
			String fileNameFilterExpression, String fileExtenstionFilterType,
			String fileExtenstionFilterExpression)
	{
		// Only the name type and expression are required; the extension arguments may be null.
		if (fileNameFilterType==null || fileNameFilterExpression==null)
			throw new IllegalArgumentException("Type and expression can't be null");

		FileExtenstionFilterBase fileExtensionFilter = null;
		// Types 1-4 map to specific extension filters. Any other non-blank type gives a filter
		// that accepts every extension and is always skippable.
		if (!StringUtils.isBlank(fileExtenstionFilterType))
		{
			if ("1".equals(fileExtenstionFilterType))
				fileExtensionFilter = new EqualityFileExtenstionFilter(fileExtenstionFilterExpression);
			else if ("2".equals(fileExtenstionFilterType))
				fileExtensionFilter = new LikeFileExtenstionFilter(fileExtenstionFilterExpression);
			else if ("3".equals(fileExtenstionFilterType))
				fileExtensionFilter = new StartsWithFileExtenstionFilter(fileExtenstionFilterExpression);
			else if ("4".equals(fileExtenstionFilterType))
				fileExtensionFilter = new InFileExtenstionFilter(fileExtenstionFilterExpression);
			else fileExtensionFilter = new NoneFileExtenstionFilter(fileExtenstionFilterExpression);
		}
		else if (!StringUtils.isBlank(fileExtenstionFilterExpression))
		{
			// With no type but a non-blank expression, exact equality is used. If both are blank
			// there is no extension filter, so no extension is checked or stripped.
			fileExtensionFilter = new EqualityFileExtenstionFilter(fileExtenstionFilterExpression);
		}

		if ("2".equals(fileNameFilterType)) return new LikeFileFilter(fileNameFilterExpression,fileExtensionFilter);
		else if ("3".equals(fileNameFilterType)) return new StartsWithFileFilter(fileNameFilterExpression,fileExtensionFilter);
		else if ("4".equals(fileNameFilterType)) return new InFileFilter(fileNameFilterExpression,fileExtensionFilter);
		else return new EqualityFileFilter(fileNameFilterExpression,fileExtensionFilter);
	}

	/**
	 * Base file extension filter class
	 */
	public static abstract class FileExtenstionFilterBase implements FileFilter
	{
		/**
		 * File extension filter expression
		 */
		protected String fileExtenstionExpression;

		/**
		 * Constructor
		 * @param fileExtenstionExpression File extension filter expression
		 */
		private FileExtenstionFilterBase(String fileExtenstionExpression)
		{
			this.fileExtenstionExpression = fileExtenstionExpression;
		}

		@Override
		public boolean accept(File pathname)
		{
			String fileName = pathname.getName();
			// The extension is the text after the last dot, and a dotless name such as "README" is
			// tested whole. A name made only of dots splits into an empty array, so "" is tested
			// instead.
			String[] splitted = fileName.split("\\.");
			if (splitted.length > 0)
			{
				return acceptExtension(splitted[splitted.length-1]);
			}
			else return acceptExtension("");
		}

		/**
		 * By default doesn't allow to skip expression if filter itself is not blank
		 * @return
		 */
		public boolean canBeSkipped()
		{
			// When this returns true, the equality and list name filters strip the last dot suffix
			// before matching, even if the name does not end with the expression.
			return false;
		}

		/**
		 * Returns filter expression
		 * @return
		 */
		public String getExpression()
		{
			return fileExtenstionExpression;
		}

		/**
		 * Abstract method that checks if extension filter accepts required file extension
		 * @param extension
		 * @return
		 */
		protected abstract boolean acceptExtension(String extension);
	}

	/**
	 * Empty file extension filter - allows any file extension
	 */
	private static class NoneFileExtenstionFilter extends FileExtenstionFilterBase
	{
		/**
		 * Constructor
		 * @param fileExtenstionExpression
		 */
		private NoneFileExtenstionFilter(String fileExtenstionExpression)
		{
			super(fileExtenstionExpression);
		}

		@Override
		public boolean canBeSkipped()
		{
			return true;
		}

		@Override
		protected boolean acceptExtension(String extension)
		{
			return true;
		}
	}

	/**
	 * File extension filter based on file extension equality with filter expression
	 */
	private static class EqualityFileExtenstionFilter extends FileExtenstionFilterBase
	{
		/**
		 * Constructor (no upport fo comma/semicolon separated values)
		 * @param fileExtenstionExpression
		 */
		private EqualityFileExtenstionFilter(String fileExtenstionExpression)
		{
			super(fileExtenstionExpression);
		}
		@Override
		protected boolean acceptExtension(String extension)
		{
			// A blank expression accepts any non-blank extension; otherwise an exact,
			// case-sensitive match is required.
			if (!StringUtils.isBlank(extension)
					&& StringUtils.isBlank(fileExtenstionExpression)) return true;
			return extension.equals(fileExtenstionExpression);
		}
	}

	/**
	 * Filter that allows any extension which contains filter expression
	 */
	private static class LikeFileExtenstionFilter extends FileExtenstionFilterBase
	{
		/**
		 * Constructor
		 * @param fileExtenstionExpression
		 */
		private LikeFileExtenstionFilter(String fileExtenstionExpression)
		{
			super(fileExtenstionExpression);
		}
		@Override
		public boolean canBeSkipped()
		{
			// Skippable only when the expression is blank, so only then is the suffix always
			// stripped from the name.
			return StringUtils.isBlank(fileExtenstionExpression);
		}

		@Override
		protected boolean acceptExtension(String extension)
		{
			// If either side is blank, only an exact match passes, so a blank expression rejects
			// every ordinary extension.
			if (!StringUtils.isBlank(extension)
					&& !StringUtils.isBlank(fileExtenstionExpression))
			return extension.contains(fileExtenstionExpression);
			else return extension.equals(fileExtenstionExpression);
		}
	}

	/**
	 * Filter that allows any extension which starts with filter expression
	 */
	private static class StartsWithFileExtenstionFilter extends FileExtenstionFilterBase
	{
		/**
		 * Constructor
		 * @param fileExtenstionExpression
		 */
		private StartsWithFileExtenstionFilter(String fileExtenstionExpression)
		{
			super(fileExtenstionExpression);
		}
		@Override
		public boolean canBeSkipped()
		{
			return StringUtils.isBlank(fileExtenstionExpression);
		}

		@Override
		protected boolean acceptExtension(String extension)
		{
			// The same blank rule applies as in the contains filter: only an exact match passes
			// when either side is blank.
			if (!StringUtils.isBlank(extension)
					&& !StringUtils.isBlank(fileExtenstionExpression))
			return extension.startsWith(fileExtenstionExpression);
			else return extension.equals(fileExtenstionExpression);
		}
	}

	/**
	 * File extension filter accepts extension equal to one of the values
	 * in a comma/semicolon separated list
	 */
	private static class InFileExtenstionFilter extends FileExtenstionFilterBase
	{
		/**
		 * List of extensions
		 */
		private final List<String> fileExtensionList = new ArrayList<>();

		/**
		 * Constructor
		 * @param fileExtenstionExpression
		 */
		private InFileExtenstionFilter(String fileExtenstionExpression)
		{
			super(fileExtenstionExpression);

			String[] values = null;
			// The expression must not be null. Commas take priority, so "csv;txt,xml" yields
			// "csv;txt" and "xml". An expression without either separator is taken as the only
			// value.
			if (fileExtenstionExpression.contains(",")) values = fileExtenstionExpression.split(",");
			else if (fileExtenstionExpression.contains(";")) values = fileExtenstionExpression.split(";");
			else values = new String[] { fileExtenstionExpression };
			if (values != null) for(int i=0;i<values.length;i++)
			{
				String value = values[i].trim();
				if (!StringUtils.isBlank(value)) fileExtensionList.add(value);
			}
		}

		@Override
		public boolean canBeSkipped()
		{
			// Always skippable, so the last dot suffix is always removed from the name before name
			// matching.
			return true;
		}

		@Override
		protected boolean acceptExtension(String extension)
		{
			for(String fileExtensionValue : fileExtensionList)
			{
				// Exact, case-sensitive comparison; surrounding spaces were trimmed when the list
				// was built.
				if (fileExtensionValue.equals(extension)) return true;
			}
			return false;
		}
	}
}
