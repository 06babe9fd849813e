package zeyt.mw.terms.upload.filters;

import java.util.ArrayList;
import java.util.List;

import zeyt.util.StringUtils;

/**
 * File name filter that accept values equal to any of comma/semicolon separated values
 */
public class InFileFilter extends FileFilterBase
{
	private final List<String> fileNameList = new ArrayList<>();

	/**
	 * Constructor
	 * @param fileNameExpression File name filter expression
	 * @param fileExtensionFilter File extension filter
	 */
	public InFileFilter(String fileNameExpression, FileExtenstionFilterBase fileExtensionFilter)
	{
		super(fileNameExpression, fileExtensionFilter);

		String[] values = null;
		// Commas take priority over semicolons. A single name with neither separator is taken
		// as the only value.
		if (fileNameExpression.contains(",")) values = fileNameExpression.split(",");
		else if (fileNameExpression.contains(";")) values = fileNameExpression.split(";");
		else values = new String[] { fileNameExpression };
		if (values != null) for(int i=0;i<values.length;i++)
		{
			String value = values[i].trim();
			if (!StringUtils.isBlank(value)) fileNameList.add(value);
		}
	}

	@Override
	protected boolean acceptFilteredFile(String fileName)
	{
		//Strip the extension before comparing the name
		if (fileExtensionFilter!=null && (fileExtensionFilter.canBeSkipped() ||
				(!StringUtils.isBlank(fileExtensionFilter.getExpression())
						&& fileName.endsWith(fileExtensionFilter.getExpression()))))
		{
			// The extension is stripped under the same rule as in the equality filter, and a
			// leading dot is kept.
			int index = fileName.lastIndexOf(".");
			if (index > 0) fileName = fileName.substring(0,index);
		}
		for(String fileNameValue : fileNameList)
		{
			if (fileName.equals(fileNameValue)) return true;
		}
		return false;
	}
}
