package zeyt.util.csv;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import zeyt.util.CSVOutput;

/**
 * Simple utility to convert an Excel file to CSV.
 */
public final class ExcelToCSV {

	private ExcelToCSV() {
	}

	public static void excelToCSV(File excel, File csv) throws IOException {
		ExcelParser p = new ExcelParser();
		p.init(excel);
		FileWriter fw = new FileWriter(csv);
		try {
			CSVOutput out = new CSVOutput(fw);
			String[] s;
			int realityCheck = 0;
		    while(realityCheck++ < 100000) { // the line below will exit the loop when out of data
		      s = p.getLine();
		      if (s == null) {
		        break;
		      }
			  out.startRow();
			  for(int i=0; i<s.length; i++) {
				  out.startField();
				  out.writeField(s[i]);
				  out.endField();
			  }
			  out.endRow();
		    }
		    out.flush();
		} finally {
		    fw.close();
		}
	}
}
