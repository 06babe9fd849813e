package zeyt.layout;

/**
 * Contract for classes that build a ZLDocument, optionally as preview.
 */
public interface ZLayoutProducer {
	public ZLDocument getPages(boolean bPreview);
}
