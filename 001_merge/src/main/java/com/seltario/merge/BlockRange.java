package com.seltario.merge;

import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * The whole body of a package, as one range of blocks for DocumentBuilder.
 */
public class BlockRange {

	/**
	 * How a style whose name the earlier ranges already use is handled:
	 * USE_EARLIER takes the earlier style, RENAME_RETAIN keeps this range's
	 * style under a new id.
	 */
	public enum StyleHandler {
		USE_EARLIER,
		RENAME_RETAIN
	}

	private final WordprocessingMLPackage pkg;

	private StyleHandler styleHandler;

	/* The range's number in a build, from 1; set by DocumentBuilder */
	int index;

	public BlockRange(WordprocessingMLPackage pkg) {
		this.pkg = pkg;
	}

	public List<Object> getElements() {
		return pkg.getMainDocumentPart().getContent();
	}

	public WordprocessingMLPackage getUnderlyingPkg() {
		return pkg;
	}

	public StyleHandler getStyleHandler() {
		return styleHandler;
	}

	public void setStyleHandler(StyleHandler styleHandler) {
		this.styleHandler = styleHandler;
	}
}
