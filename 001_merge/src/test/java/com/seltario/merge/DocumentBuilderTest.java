/*
 * Tests that merging whole packages through DocumentBuilder.buildOpenDocument keeps each source's
 * body content in order and re-points every header, image and hyperlink relationship to the right
 * source's part or target. The static helpers build small packages in memory. document assembles a
 * paragraph, a table, an inline image, an external hyperlink and a default header. styled adds a
 * paragraph style whose id collides between sources while its run properties differ. build wraps
 * each package in a default BlockRange. Assertions marshal parts to XML, pull relationship ids out
 * with regular expressions through ids, and resolve those ids through the merged main part's
 * relationships.
 */
package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.docx4j.XmlUtils;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.jaxb.Context;
import org.docx4j.model.table.TblFactory;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.FontTablePart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Fonts;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.junit.jupiter.api.Test;

class DocumentBuilderTest {

	/**
	 * Shared WML object factory that the helpers use to create drawings, runs, headers and header
	 * references.
	 */
	static final ObjectFactory factory = Context.getWmlObjectFactory();
	/**
	 * Namespace declarations spliced into hand-written XML fragments so the w: and r: prefixes
	 * resolve when unmarshalled; StyleMergerTest reuses it.
	 */
	static final String NAMESPACES = " xmlns:w=\"" + Namespaces.NS_WORD12 + "\" xmlns:r=\"" + Namespaces.RELATIONSHIPS_OFFICEDOC + "\"";

	/**
	 * Only the top-left pixel gets the color and the other three stay black, so each color gives
	 * different PNG bytes that assertArrayEquals can tell apart.
	 */
	static byte[] png(Color color) throws Exception {
		BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A document with a text, a table, an image, a hyperlink and a default header. */
	static WordprocessingMLPackage document(String name, byte[] image) throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		MainDocumentPart part = pkg.getMainDocumentPart();
		part.addParagraphOfText("Text " + name);
		// One row and one column with cells 2000 wide, giving each document exactly one w:tbl for
		// the merge test to count.
		Tbl table = TblFactory.createTable(1, 1, 2000);
		part.getContent().add(table);

		// Adds the image part to pkg, related from the main part; the inline's r:embed carries
		// that relationship id, which the merge test later resolves.
		Inline inline = BinaryPartAbstractImage.createImagePart(pkg, image).createImageInline(null, null, 1, 2, false);
		// The empty paragraph is appended first and then fetched back as the last content item, so
		// the drawing run lands inside it.
		part.addObject(part.createParagraphOfText(""));
		org.docx4j.wml.Drawing drawing = factory.createDrawing();
		drawing.getAnchorOrInline().add(inline);
		org.docx4j.wml.R run = factory.createR();
		run.getContent().add(drawing);
		((P) part.getContent().get(part.getContent().size() - 1)).getContent().add(run);

		// The relationship is external, so its target is a URL string rather than a part, and the
		// merged id must still resolve to it.
		Relationship link = new org.docx4j.relationships.ObjectFactory().createRelationship();
		link.setType(Namespaces.HYPERLINK);
		link.setTarget("https://" + name + ".example/");
		link.setTargetMode("External");
		part.getRelationshipsPart().addRelationship(link);
		// The r:id must be the id that addRelationship has just assigned, so this paragraph can
		// only be built after the relationship is added.
		part.addObject(XmlUtils.unmarshalString("<w:p" + NAMESPACES + "><w:hyperlink r:id=\"" + link.getId()
				+ "\"><w:r><w:t>link</w:t></w:r></w:hyperlink></w:p>"));

		HeaderPart header = new HeaderPart();
		header.setJaxbElement(factory.createHdr());
		header.getContent().add(part.createParagraphOfText("Header " + name));
		HeaderReference reference = factory.createHeaderReference();
		// addTargetPart relates the header from the main part and returns the relationship whose
		// id the section's header reference needs.
		reference.setId(part.addTargetPart(header).getId());
		reference.setType(HdrFtrRef.DEFAULT);
		// Putting the reference in the body's sectPr makes this header the section's default
		// header.
		part.getJaxbElement().getBody().getSectPr().getEGHdrFtrReferences().add(reference);
		return pkg;
	}

	/**
	 * Collects capture group 1 of each match in document order; a pattern with an empty group ()
	 * just counts occurrences, e.g. "<w:tbl>()" yields one empty string per table.
	 */
	static List<String> ids(String xml, String pattern) {
		List<String> ids = new ArrayList<String>();
		Matcher m = Pattern.compile(pattern).matcher(xml);
		while (m.find()) {
			ids.add(m.group(1));
		}
		return ids;
	}

	/**
	 * Ranges follow argument order, and that order decides which document's content comes first in
	 * the result.
	 */
	static WordprocessingMLPackage build(WordprocessingMLPackage... documents) throws Exception {
		List<BlockRange> ranges = new ArrayList<BlockRange>();
		for (WordprocessingMLPackage document : documents) {
			ranges.add(new BlockRange(document));
		}
		return new DocumentBuilder().buildOpenDocument(ranges);
	}

	@Test
	void mergesTwoDocumentsWithTheirSectionsHeadersImagesAndLinks() throws Exception {
		byte[][] images = { png(Color.RED), png(Color.BLUE) };
		WordprocessingMLPackage result = build(document("a", images[0]), document("b", images[1]));

		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		result.save(saved);
		// The checks run on both the in-memory result and a saved-and-reloaded copy, so ids and
		// parts must also survive serialization.
		WordprocessingMLPackage loaded = WordprocessingMLPackage.load(new ByteArrayInputStream(saved.toByteArray()));
		for (WordprocessingMLPackage pkg : List.of(result, loaded)) {
			MainDocumentPart part = pkg.getMainDocumentPart();
			String xml = XmlUtils.marshaltoString(part.getJaxbElement());
			// indexOf greater than 0 means "Text a" is present, because the root element comes
			// first, and it must precede "Text b".
			assertTrue(xml.indexOf("Text a") < xml.indexOf("Text b") && xml.indexOf("Text a") > 0);
			assertEquals(2, ids(xml, "<w:tbl>()").size());

			// Header references, embeds and links are gathered in document order, so index 0
			// belongs to document a and index 1 to document b.
			List<String> headers = ids(xml, "<w:headerReference[^>]* r:id=\"(\\w+)\"");
			// Two sectPr elements mean each source keeps its own section, and with it its header
			// reference.
			assertEquals(2, ids(xml, "<w:sectPr()").size());
			assertEquals(2, headers.size());
			List<String> images1 = ids(xml, "r:embed=\"(\\w+)\"");
			List<String> links = ids(xml, "<w:hyperlink r:id=\"(\\w+)\"");
			for (int i = 0; i < 2; i++) {
				String name = i == 0 ? "a" : "b";
				String header = XmlUtils.marshaltoString(((HeaderPart) part.getRelationshipsPart().getPart(headers.get(i))).getJaxbElement());
				assertTrue(header.contains("Header " + name));
				// Each embed id must resolve to a binary part holding exactly that source's PNG
				// bytes, red for a and blue for b.
				assertArrayEquals(images[i], ((BinaryPart) part.getRelationshipsPart().getPart(images1.get(i))).getBytes());
				assertEquals("https://" + name + ".example/", part.getRelationshipsPart().getRelationshipByID(links.get(i)).getTarget());
			}
		}
	}

	/**
	 * Every call defines the style id Custom and differs only in run properties, bold unless
	 * italic, so two styled packages collide on the id but not on the content.
	 */
	static WordprocessingMLPackage styled(String text, boolean italic) throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		Style style = (Style) XmlUtils.unmarshalString("<w:style" + NAMESPACES + " w:type=\"paragraph\" w:styleId=\"Custom\">"
				+ "<w:name w:val=\"Custom\"/><w:rPr>" + (italic ? "<w:i/>" : "<w:b/>") + "</w:rPr></w:style>");
		pkg.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getStyle().add(style);
		pkg.getMainDocumentPart().addStyledParagraphOfText("Custom", text);
		return pkg;
	}

	/**
	 * Finds the first top-level paragraph whose XML contains text, reads its pStyle id and returns
	 * the merged style with that id; returns null when no paragraph matches or no style has the
	 * id.
	 */
	static Style styleOfParagraph(WordprocessingMLPackage result, String text) {
		for (Object o : result.getMainDocumentPart().getContent()) {
			if (o instanceof P && XmlUtils.marshaltoString(o).contains(text)) {
				String id = ((P) o).getPPr().getPStyle().getVal();
				return result.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getStyle().stream()
						.filter(s -> id.equals(s.getStyleId())).findFirst().orElse(null);
			}
		}
		return null;
	}

	@Test
	void aStyleOfOneNameIsTakenFromTheEarlierOrRenamed() throws Exception {
		// By default the earlier definition wins: the second paragraph still points at Custom,
		// which is bold and not italic.
		WordprocessingMLPackage useEarlier = build(styled("first", false), styled("second", true));
		Style second = styleOfParagraph(useEarlier, "second");
		assertEquals("Custom", second.getStyleId());
		assertNotNull(second.getRPr().getB());
		assertNull(second.getRPr().getI());

		BlockRange first = new BlockRange(styled("first", false));
		BlockRange renamed = new BlockRange(styled("second", true));
		// RENAME_RETAIN on the second range keeps its own definition under a new id, so the first
		// keeps Custom and the second points to a renamed italic style.
		renamed.setStyleHandler(BlockRange.StyleHandler.RENAME_RETAIN);
		WordprocessingMLPackage renameRetain = new DocumentBuilder().buildOpenDocument(List.of(first, renamed));
		assertEquals("Custom", styleOfParagraph(renameRetain, "first").getStyleId());
		second = styleOfParagraph(renameRetain, "second");
		assertNotEquals("Custom", second.getStyleId());
		assertNotNull(second.getRPr().getI());
		assertNull(second.getRPr().getB());
	}

	@Test
	void aTableStyleSizeWinsOverTheDefaultStyleSizeInTheTable() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		Styles styles = pkg.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement();
		// The table style Small sets size 16 and the default paragraph style gets size 48; the
		// loop adds one table referencing Small and one with no table style.
		styles.getStyle().add(StyleMergerTest.style("Small", "table", null, "<w:sz w:val=\"16\"/>"));
		StyleMerger.findDefaultStyle(styles, "paragraph").setRPr(StyleMergerTest.style("Large", "paragraph", null, "<w:sz w:val=\"48\"/>").getRPr());
		for (String tblStyle : List.of("<w:tblStyle w:val=\"Small\"/>", "")) {
			pkg.getMainDocumentPart().addObject(XmlUtils.unmarshalString("<w:tbl" + NAMESPACES + "><w:tblPr>" + tblStyle
					+ "</w:tblPr><w:tr><w:tc><w:p><w:r><w:t>cell</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"));
		}

		List<Boolean> sized = new ArrayList<Boolean>();
		for (Object o : build(pkg).getMainDocumentPart().getContent()) {
			// unwrap is needed because a table may be held inside a JAXBElement.
			if (XmlUtils.unwrap(o) instanceof Tbl) {
				sized.add(XmlUtils.marshaltoString(o).contains("<w:sz w:val=\"48\"/>"));
			}
		}
		// Only the table without a table style is expected to carry size 48 explicitly; the Small
		// table must not.
		assertEquals(List.of(false, true), sized);
	}

	@Test
	void aFontOnlyTheSecondUsesIsInTheFontTable() throws Exception {
		// Only the second package uses Fancy Font in a run, and only its own font table lists it;
		// document a has no such entry.
		WordprocessingMLPackage second = WordprocessingMLPackage.createPackage();
		second.getMainDocumentPart().addObject(XmlUtils.unmarshalString("<w:p" + NAMESPACES
				+ "><w:r><w:rPr><w:rFonts w:ascii=\"Fancy Font\"/></w:rPr><w:t>fancy</w:t></w:r></w:p>"));
		FontTablePart fontTable = new FontTablePart();
		fontTable.setJaxbElement(factory.createFonts());
		Fonts.Font font = factory.createFontsFont();
		font.setName("Fancy Font");
		fontTable.getJaxbElement().getFont().add(font);
		second.getMainDocumentPart().addTargetPart(fontTable);

		WordprocessingMLPackage result = build(document("a", png(Color.RED)), second);
		// The merged font table is expected to list Fancy Font first.
		assertEquals("Fancy Font", result.getMainDocumentPart().getFontTablePart().getJaxbElement().getFont().get(0).getName());
	}
}
