/*
 * Reads one sheet of an Excel workbook through the jxl library into an in-memory list of string
 * rows, which getLine then hands out one at a time. An init overload opens the workbook, picks a
 * sheet by index or by name, converts every cell to text through processCell, and closes the
 * workbook. Read failures are collected as error strings instead of being thrown. setOrientation
 * must be called before init, because init reads the orientation to decide whether sheet rows or
 * sheet columns become output rows. Rows whose cells all come out blank are dropped.
 */
package zeyt.util.csv;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jxl.Cell;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.PasswordException;

/**
 * Excel parser reads Excel workbook files and returns string arrays of rows.
 * It is geared towards parsing spreadsheets with a single relatively
 * simple table of data where the first row or column is 
 * the header and contains column names, 
 * and the rest of data is below the header (for rows) or to the right (for columns).
 */
public class ExcelParser implements Parser {

	/**
	 * setOrientation compares against these two values, and any other value falls back to
	 * header-is-row.
	 */
	public static int ORIENTATION_HEADER_IS_ROW = 1;
	public static int ORIENTATION_HEADER_IS_COLUMN = 2;
	
	/**
	 * Filled by init and read by getLine. Each init call appends, so calling init for two sheets
	 * yields the rows of both in sequence.
	 */
	protected ArrayList<String[]> data = new ArrayList<String[]>();
	/**
	 * Index of the next row getLine returns. It only moves forward and is never reset.
	 */
	protected int curLine = 0;
	private int orientation = ORIENTATION_HEADER_IS_ROW; // default
	
	public void init(File file) {
		init(file, 0);
	}
	
	/**
	 * Created lazily by addError, so getErrors returns null until the first error is recorded.
	 */
	protected List<String> myErrors;
	
	protected void addError(String err) {
		if (myErrors == null) {
			myErrors = new ArrayList<String>();
		}
		myErrors.add(err);
	}
	
	public List<String> getErrors() {
		return myErrors;
	}
	
	public boolean hasErrors() {
		return ((myErrors != null) && (myErrors.size() > 0));
	}
	
	/**
	 * The buffer settings only size how jxl reads the file. This overload alone reports
	 * password-protected files with their own message.
	 */
	public void init(File file, int sheetIndex) {
		Workbook workbook=null;
		try {
			WorkbookSettings ws = new WorkbookSettings();
			ws.setInitialFileSize(2048);
			ws.setArrayGrowSize(2048);
			workbook = Workbook.getWorkbook(file, ws);
			Sheet sheet = workbook.getSheet(sheetIndex);
			init(sheet);
		}
		catch(PasswordException ex) {
			addError(file.getName() + " is password protected.");
		}
		catch(Exception e) {
			addError(file.getName() + " could not be read: " + e);
			
		}
		finally {
			// workbook stays null when getWorkbook failed, so only an opened workbook is closed.
			// Failures while closing are ignored.
			if (workbook != null) {
				try {
					workbook.close();
				}
				catch(Exception e) {
					
				}
			}
		}
	}
	
	/**
	 * Uses default workbook settings, and every failure gets the generic message.
	 */
	public void init(File file, String sheetName) {
		Workbook workbook=null;
		try {
			workbook = Workbook.getWorkbook(file);
			Sheet sheet = workbook.getSheet(sheetName);
			init(sheet);
		}
		catch(Exception e) {
			addError(file.getName() + " could not be read: " + e);
			
		}
		finally {
			// If getWorkbook threw, workbook is still null here, and the exception from close is
			// swallowed by the empty catch.
			try {
				workbook.close();
			}
			catch(Exception e) {
				
			}
		}
	}
	
	private void init(Sheet sheet) throws Exception {
		// All three formatters use GMT, so the text does not depend on the default time zone of
		// the machine running it.
		TimeZone gmtZone = TimeZone.getTimeZone("GMT");
		
		SimpleDateFormat dateFormat     = new SimpleDateFormat("MM/dd/yyyy");
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		SimpleDateFormat timeFormat     = new SimpleDateFormat("HH:mm:ss");
		
		dateFormat.setTimeZone(gmtZone);
		dateTimeFormat.setTimeZone(gmtZone);
		timeFormat.setTimeZone(gmtZone);
		
		int numRows=0, numCols=0;
		Cell cell;
		numRows = sheet.getRows();
		numCols = sheet.getColumns();
		// Each sheet column becomes one output row of length numRows, with the cell from sheet row
		// iRow at index iRow. For example, a sheet of 3 rows by 2 columns yields 2 output rows of
		// 3 entries each.
		if (orientation == ORIENTATION_HEADER_IS_COLUMN) {
			for(int iCol=0; iCol<numCols; iCol++) { // iCol is the data column, but row for us
		        String[] s = new String[numRows];
		        boolean bAdd = false;
				for(int iRow=0; iRow<numRows; iRow++) {
					cell = sheet.getCell(iCol, iRow);
					// processCell runs before the || operator, so every cell is converted even
					// after bAdd is true. Swapping the operands would short-circuit and leave
					// later entries null.
					bAdd = processCell(sheet, iRow, s, cell, dateFormat, dateTimeFormat, timeFormat) || bAdd;
				}
				if (bAdd) {
					data.add(s);
				}
			}
		}
		else { // ORIENTATION_HEADER_IS_ROW
			for(int iRow=0; iRow<numRows; iRow++) {
		        // Each sheet row becomes one output row of length numCols, indexed by column.
		        String[] s = new String[numCols];
		        boolean bAdd = false;
				for(int iCol=0; iCol<numCols; iCol++) {
					cell = sheet.getCell(iCol, iRow);
					bAdd = processCell(sheet, iCol, s, cell, dateFormat, dateTimeFormat, timeFormat) || bAdd;
				}
				if (bAdd) {
					data.add(s);
				}
			}
		}
	}
	
	/**
	 * Writes the converted text of one cell into s[iCol] and returns whether it is non-blank. iCol
	 * is the index into s, which is the sheet row in column mode.
	 */
	private boolean processCell(Sheet sheet, int iCol, String[] s, Cell cell, 
			SimpleDateFormat dateFormat, 
			SimpleDateFormat dateTimeFormat, 
			SimpleDateFormat timeFormat) {
		s[iCol] = zeyt.util.StringUtils.asciitrim(cell.getContents(), "");
		if (!zeyt.util.StringUtils.isBlank(s[iCol])) {
			// Dashes are removed one at a time, so "42--" becomes "42", and a value made only of
			// dashes becomes empty and counts as blank in the return value.
			if (cell instanceof NumberCell) {
				// strip the "[<=9999999]" marker and trailing dashes from numbers
				s[iCol] = zeyt.util.StringUtils.replaceString(s[iCol], "[<=9999999]", "");
				while(s[iCol].length() > 0 && s[iCol].charAt(s[iCol].length()-1) == '-') {
					s[iCol] = s[iCol].substring(0, s[iCol].length()-1);
				}
			}
			// Dollar prefixes: -"$"12.50 becomes -12.50, ("$"12.50) becomes -12.50, and "$"12.50
			// becomes 12.50. This chain is exclusive, so a date cell whose text starts with one of
			// these prefixes is not reformatted as a date.
			if (s[iCol].startsWith("-\"$\"")) {
				s[iCol] = "-" + s[iCol].substring(4);
			}
			else if (s[iCol].startsWith("(\"$\"")) {
				// Drops whatever the last character is, assuming it is the closing parenthesis.
				s[iCol] = "-" + s[iCol].substring(4, s[iCol].length()-1);
			}
			else if (s[iCol].startsWith("\"$\"")) {
				s[iCol] = s[iCol].substring(3);
			}
			else if (cell instanceof DateCell) {
				Date d = ((DateCell)cell).getDate();
				if (d != null) {
					// The format letters decide which parts to print: h or H means a time part,
					// and y or Y means a date part. For example, "mm/dd/yyyy" gives a date only
					// and is printed as MM/dd/yyyy.
					String frmt = cell.getCellFormat().getFormat().getFormatString();
					boolean bHasTime, bHasDate;
					if (frmt != null) {
						bHasTime = ((frmt.indexOf('h') >= 0) || (frmt.indexOf('H') >= 0));
						bHasDate = ((frmt.indexOf('y') >= 0) || (frmt.indexOf('Y') >= 0));
					}
					else {
						// Without a format string, a negative getYear (a year before 1900) is
						// treated as a time-only value. The time is shown when there is no date
						// part or when any hour, minute or second is nonzero.
						bHasDate = (d.getYear() >= 0);
						bHasTime = (!bHasDate || (d.getHours()>0) || (d.getMinutes()>0) || (d.getSeconds()>0));
					}
					
					// When neither part is found, the cell keeps its original text.
					if ((bHasDate) && (!bHasTime)) {
						String dateString = dateFormat.format(d);
						s[iCol] = dateString;
					}
					else if ((bHasDate) && (bHasTime)) {
						String dateString = dateTimeFormat.format(d);
						s[iCol] = dateString;
					}
					else if ((!bHasDate) && (bHasTime)) {
						String dateString = timeFormat.format(d);
						s[iCol] = dateString;
					}
				}
			}
		}
		return !zeyt.util.StringUtils.isBlank(s[iCol]);
	}

	/**
	 * Returns the stored array itself, and returns null once every row has been read.
	 */
	public String[] getLine()
		throws IOException
	{
		if (data.size() > curLine) {
			String[] ret = data.get(curLine);
			curLine ++;
			return ret;
		}
		else {
			return null;
		}
	}

	/**
	 * Takes effect only for init calls made afterwards.
	 */
	public void setOrientation(int orientation) {
		if (orientation == ORIENTATION_HEADER_IS_COLUMN) {
			this.orientation = ORIENTATION_HEADER_IS_COLUMN;
		}
		else {
			this.orientation = ORIENTATION_HEADER_IS_ROW;
		}
	}
}
