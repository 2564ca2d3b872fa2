/*
 * Tests StyleMerger's static comparison and default-style lookup and its id generator, using
 * styles built from XML strings. The style helper writes a w:style whose id is also its name, with
 * an optional type and basedOn and run properties given as raw XML. A null type or basedOn leaves
 * that attribute or element out, which sameStyle must treat as differing from any value.
 * DocumentBuilderTest reuses the helper.
 */
package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.junit.jupiter.api.Test;

class StyleMergerTest {

	static Style style(String id, String type, String basedOn, String rPr) throws Exception {
		return (Style) XmlUtils.unmarshalString("<w:style" + DocumentBuilderTest.NAMESPACES
				+ (type == null ? "" : " w:type=\"" + type + "\"") + " w:styleId=\"" + id + "\"><w:name w:val=\"" + id + "\"/>"
				+ (basedOn == null ? "" : "<w:basedOn w:val=\"" + basedOn + "\"/>") + "<w:rPr>" + rPr + "</w:rPr></w:style>");
	}

	@Test
	void sameStyleComparesBasedOnTypeAndRunProperties() throws Exception {
		// The ids differ within every pair, so sameStyle must ignore id and name and compare only
		// type, basedOn and run properties.
		assertTrue(StyleMerger.sameStyle(style("A", "paragraph", null, "<w:b/>"), style("B", "paragraph", null, "<w:b/>")));
		assertTrue(StyleMerger.sameStyle(style("A", "character", "X", "<w:b/>"), style("B", "character", "X", "<w:b/>")));

		// basedOn present on one side only, or different on both, makes the styles differ; so does
		// a missing or different type, and bold against italic.
		assertFalse(StyleMerger.sameStyle(style("A", "paragraph", null, "<w:b/>"), style("B", "paragraph", "X", "<w:b/>")));
		assertFalse(StyleMerger.sameStyle(style("A", "paragraph", "X", "<w:b/>"), style("B", "paragraph", null, "<w:b/>")));
		assertFalse(StyleMerger.sameStyle(style("A", "paragraph", "X", "<w:b/>"), style("B", "paragraph", "Y", "<w:b/>")));
		assertFalse(StyleMerger.sameStyle(style("A", null, null, "<w:b/>"), style("B", "paragraph", null, "<w:b/>")));
		assertFalse(StyleMerger.sameStyle(style("A", "paragraph", null, "<w:b/>"), style("B", "character", null, "<w:b/>")));
		assertFalse(StyleMerger.sameStyle(style("A", "paragraph", null, "<w:b/>"), style("B", "paragraph", null, "<w:i/>")));
	}

	@Test
	void uniqueStyleIdAvoidsTakenIds() throws Exception {
		StyleMerger merger = new StyleMerger();
		merger.setSeparator("_");
		Map<String, Style> source = new HashMap<String, Style>();
		Map<String, Style> target = new HashMap<String, Style>();
		// With separator "_" and number 2, the first candidate is Custom_2 whenever neither map
		// holds it.
		assertEquals("Custom_2", merger.uniqueStyleId("Custom", 2, source, target));

		target.put("Custom_2", style("Custom_2", "paragraph", null, ""));
		source.put("Custom2_2", style("Custom2_2", "paragraph", null, ""));
		// Custom_2 taken in the target and Custom2_2 taken in the source push the result on to
		// Custom3_2, so both maps are checked and a counter goes before the separator.
		assertEquals("Custom3_2", merger.uniqueStyleId("Custom", 2, source, target));
	}

	@Test
	void findDefaultStyleTakesTheDefaultOfTheType() throws Exception {
		Styles styles = WordprocessingMLPackage.createPackage().getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement();
		// A fresh package's styles have Normal as the default paragraph style and TableNormal as
		// the default table style, but no default numbering style, so that lookup gives null.
		assertEquals("Normal", StyleMerger.findDefaultStyle(styles, "paragraph").getStyleId());
		assertEquals("TableNormal", StyleMerger.findDefaultStyle(styles, "table").getStyleId());
		assertNull(StyleMerger.findDefaultStyle(styles, "numbering"));
	}
}
