/*
 * Contract for elements that lay themselves out within a page column and return a column as the
 * result.
 */
package zeyt.layout;

public interface ZLColumnElement {
	abstract public ZLPageColumn layout(ZLPageColumn column);
}
