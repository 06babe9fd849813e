/*
 * Contract for output back ends that accept named numeric settings and then write either a whole
 * ZLDocument or a list of page elements to an output stream.
 */
package zeyt.layout;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public interface Renderer {
	abstract public void setAttribute(String name,int value);
	abstract public void setAttribute(String name,double value);
	abstract public void render(ZLDocument doc, OutputStream out) throws IOException;
	abstract public void render(List<? extends ZLPageElement> pdfElements, OutputStream out) throws IOException;
}
