/*
 * Tests the part-copying helpers. PartCloner relates a copied header, together with the image it
 * relates to, into another package, and PartMerger.load returns copies of a part and its related
 * parts. withHeader gives every package the same part names for its header and image. The first
 * test therefore checks that copies get distinct relationship ids and coexist as separate parts,
 * resolving each relationship back to the right text and bytes, both in memory and after a save
 * and reload.
 */
package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.datastorage.CustomXmlDataStorageImpl;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImagePngPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.P;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class PartClonerTest {

	/** A package whose main document part relates to a header that holds an image. */
	static WordprocessingMLPackage withHeader(String text, byte[] image) throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		HeaderPart header = new HeaderPart();
		Hdr hdr = Context.getWmlObjectFactory().createHdr();
		hdr.getContent().add(pkg.getMainDocumentPart().createParagraphOfText(text));
		header.setJaxbElement(hdr);
		pkg.getMainDocumentPart().addTargetPart(header);
		// This fixed name is identical in every package built here, so copying between them forces
		// a new name for the image.
		ImagePngPart png = new ImagePngPart(new PartName("/word/media/image1.png"));
		png.setBinaryData(image);
		header.addTargetPart(png);
		return pkg;
	}

	static HeaderPart header(WordprocessingMLPackage pkg, Relationship rel) {
		return (HeaderPart) pkg.getMainDocumentPart().getRelationshipsPart().getPart(rel);
	}

	/**
	 * Takes the header's first relationship, which in these packages is its only one, the PNG.
	 */
	static byte[] imageOf(Part header) {
		Relationship rel = header.getRelationshipsPart().getRelationships().getRelationship().get(0);
		return ((BinaryPart) header.getRelationshipsPart().getPart(rel)).getBytes();
	}

	/**
	 * Marshals with no XML declaration and no pretty-printing, then strips every tag, leaving only
	 * the text, e.g. "source 1".
	 */
	static String textOf(Object o) {
		return XmlUtils.marshaltoString(o, true, false).replaceAll("<[^>]*>", "");
	}

	@Test
	void copiesAHeaderWithItsImageIntoATargetThatUsesTheNames() throws Exception {
		// The target's own header and image, byte 0, form the baseline that the two copies are
		// added to.
		WordprocessingMLPackage target = withHeader("target", new byte[] { 0 });
		List<Relationship> rels = new ArrayList<Relationship>();
		for (int s = 1; s <= 2; s++) {
			WordprocessingMLPackage source = withHeader("source " + s, new byte[] { (byte) s });
			HeaderPart sourceHeader = (HeaderPart) source.getParts().get(new PartName("/word/header.xml"));
			// A fresh cloner per source; copyRelationship comes before mergePart, and its returned
			// relationship is kept to find the copy afterwards.
			PartCloner cloner = new PartCloner();
			rels.add(cloner.copyRelationship(sourceHeader, target, target.getMainDocumentPart()));
			cloner.mergePart(sourceHeader, target);
		}
		// The second copy must not reuse the relationship id of the first.
		assertEquals(2, new HashSet<String>(List.of(rels.get(0).getId(), rels.get(1).getId())).size());

		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		target.save(saved);
		WordprocessingMLPackage loaded = WordprocessingMLPackage.load(new ByteArrayInputStream(saved.toByteArray()));
		for (WordprocessingMLPackage pkg : List.of(target, loaded)) {
			// Three is the target's own header or image plus one copy per source.
			assertEquals(3, pkg.getParts().getParts().values().stream().filter(p -> p instanceof HeaderPart).count());
			assertEquals(3, pkg.getParts().getParts().values().stream().filter(p -> p instanceof ImagePngPart).count());
			for (int s = 1; s <= 2; s++) {
				HeaderPart copy = header(pkg, rels.get(s - 1));
				assertEquals("source " + s, textOf(copy.getJaxbElement()));
				// The image byte equals the source number, so each copied header must still point
				// at its own image.
				assertArrayEquals(new byte[] { (byte) s }, imageOf(copy));
			}
		}
	}

	@Test
	void eachCloneKindKeepsItsContent() throws Exception {
		WordprocessingMLPackage source = withHeader("header text", new byte[] { 1, 2, 3 });
		HeaderPart header = (HeaderPart) source.getParts().get(new PartName("/word/header.xml"));

		// JAXB part, and the binary part it relates to
		List<Part> copies = new PartMerger().load(header);
		// The header copy comes first and the copy of its single related image second.
		assertEquals(2, copies.size());
		assertEquals("header text", textOf(((HeaderPart) copies.get(0)).getJaxbElement()));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((BinaryPart) copies.get(1)).getBytes());

		// custom XML data
		Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream("<data><item>42</item></data>".getBytes()));
		// The custom XML part is related from the main part before loading, so it belongs to the
		// source package like the header.
		CustomXmlDataStoragePart customXml = new CustomXmlDataStoragePart(new PartName("/customXml/item1.xml"));
		CustomXmlDataStorageImpl data = new CustomXmlDataStorageImpl();
		data.setDocument(dom);
		customXml.setData(data);
		source.getMainDocumentPart().addTargetPart(customXml);
		Part copy = new PartMerger().load(customXml).get(0);
		// The copy must still hold a DOM whose root element text is 42.
		assertEquals("42", ((CustomXmlDataStoragePart) copy).getData().getDocument().getDocumentElement().getTextContent());
	}
}
