/*
 * Writes CSV rows to a writer, sending each field's text through a CSVEncodeWriter that shares the
 * same writer. A field goes startField, text, endField: startField puts the delimiter before every
 * field but the first of the row, and endField writes the encoded text. Callers must call startRow
 * before each row's fields and endRow after it, or colCount keeps growing and the next row opens
 * with a delimiter.
 */
package zeyt.util;

import java.io.IOException;
import java.io.Writer;

public class CSVOutput{

  protected Writer out;

  public CSVOutput(Writer _out){
    cvsEncodeWriter=new CSVEncodeWriter(_out);
    out=_out;
  }

  protected CSVEncodeWriter cvsEncodeWriter=null;
  public void setAlwaysDoQuotes(boolean b){
    cvsEncodeWriter.setAlwaysDoQuotes(b);
  }

  public void setQuoteChar(char c, String escape){
    cvsEncodeWriter.setQuoteChar(c, escape);
  }

  public char getQuoteChar(){
    return cvsEncodeWriter.getQuoteChar();
  }

  public String getQuoteCharEscape(){
    return cvsEncodeWriter.getQuoteCharEscape();
  }

  public boolean getAlwaysDoQuotes(){
    return cvsEncodeWriter.getAlwaysDoQuotes();
  }

  protected String newLine = "\n";
  public void setNewLine(String s){
    newLine = s;
  }

  public String getNewLine(){
    return newLine;
  }

  protected int numColumns = -1;
  public void setNumColumns(int b){
    numColumns=b;
  }

  protected int colCount = 0;
  protected int rowCount = 0;
  public void startRow(){
    rowCount++;
    colCount = 0;
  }

  public void endRow() throws IOException{
    out.write(newLine);
  }

  public void emptyField() throws IOException{
    startField();
    endField();
  }

  public void field(String s) throws IOException{
    field(s, false);
  }

  public void field(String s, boolean quote) throws IOException{
    startField();
    writeField(s);
    endField(quote);
  }

  public void startField() throws IOException{
    colCount++;
    if (colCount>1)
      out.write(fieldDelim);
  }

  protected String fieldDelim=",";
  /**
   * The full string is written between fields, but only its first character is given to the
   * encoder to trigger quoting; for example "; " makes a ';' inside a value force quotes.
   */
  public void setFieldDelim(String s){
    fieldDelim=s;
    if (s!=null&&s.length()>0)
      cvsEncodeWriter.setFieldDelim(s.charAt(0));
  }

  public void endField() throws IOException{
    endField(false);
  }

  public void endField(boolean quote) throws IOException{
    cvsEncodeWriter.flushField(quote);
  }

  public void writeField(String s) throws IOException{
    if (s!=null)
      cvsEncodeWriter.write(s);
  }

  public void flush()throws IOException{
    out.flush();
  }
  public int getNumRowsWritten(){
    return rowCount;
  }

}
