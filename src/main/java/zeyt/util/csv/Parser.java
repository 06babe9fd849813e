package zeyt.util.csv;

import java.io.IOException;
import java.util.List;

/**
 * Parser is a basic interface for parsing formats like CSV and Excel.
 */
public interface Parser {
	public String[] getLine() throws IOException;
	public List<String> getErrors();
	public boolean hasErrors();
}
