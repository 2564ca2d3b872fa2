/*
 * Gathers font names from run font settings during a build and later adds the matching font
 * entries to the result's font table. Names are kept in first-seen order without duplicates.
 * copyFonts only sees names recorded before it is called, which is why DocumentBuilder calls it
 * after its range loop.
 */
package com.seltario.merge;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.FontTablePart;
import org.docx4j.wml.Fonts;
import org.docx4j.wml.RFonts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the fonts the runs of a build use, and copies them into the result's font table.
 */
class FontHandler {

	protected static Logger log = LoggerFactory.getLogger(FontHandler.class);

	/**
	 * Duplicates are dropped and first-use order is kept, so a font named in both the ascii and
	 * hAnsi slots is stored once.
	 */
	private final Set<String> fontNames = new LinkedHashSet<String>();

	void processRFonts(RFonts rFonts) {
		// The four explicit name slots are read, and null slots are skipped.
		for (String name : new String[] { rFonts.getAscii(), rFonts.getHAnsi(), rFonts.getEastAsia(), rFonts.getCs() }) {
			if (name != null) {
				fontNames.add(name);
			}
		}
	}

	/**
	 * Copies each recorded font that the result's font table lacks from the
	 * font table of a range that has it.
	 */
	void copyFonts(List<BlockRange> ranges, WordprocessingMLPackage result) throws Docx4JException {

		FontTablePart fontTablePart = result.getMainDocumentPart().getFontTablePart();
		// A result without a font table gets an empty one attached to its main document part.
		if (fontTablePart == null) {
			fontTablePart = new FontTablePart();
			fontTablePart.setJaxbElement(Context.getWmlObjectFactory().createFonts());
			result.getMainDocumentPart().addTargetPart(fontTablePart);
		}
		List<Fonts.Font> fonts = fontTablePart.getContents().getFont();

		for (String name : fontNames) {
			// Fonts the result already lists are left as they are.
			if (findFont(fonts, name) != null) {
				continue;
			}
			// The first range in list order whose table lists the font supplies a deep copy of it.
			// A name that no range lists is skipped without error.
			for (BlockRange range : ranges) {
				FontTablePart rangeFonts = range.getUnderlyingPkg().getMainDocumentPart().getFontTablePart();
				Fonts.Font font = rangeFonts == null ? null : findFont(rangeFonts.getContents().getFont(), name);
				if (font != null) {
					log.debug("copying font " + name);
					fonts.add(XmlUtils.deepCopy(font));
					break;
				}
			}
		}
	}

	/**
	 * The match is exact and case-sensitive, and the first matching entry wins.
	 */
	private static Fonts.Font findFont(List<Fonts.Font> fonts, String name) {
		for (Fonts.Font font : fonts) {
			if (name.equals(font.getName())) {
				return font;
			}
		}
		return null;
	}
}
