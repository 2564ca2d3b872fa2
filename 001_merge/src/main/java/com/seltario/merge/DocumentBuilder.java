/*
 * Builds one new package from an ordered list of ranges by appending each range's body to the
 * result's main document in turn. For each range it repoints the body's relationship ids into the
 * result, ends the range with a section-break paragraph unless it is the last, and copies the
 * header and footer parts. It then renames table-bound styles, merges the range's styles into the
 * result, and maps style ids in the body and in the copied headers and footers. The style merger,
 * font handler and set of generated styles are shared by all ranges, while the cloner and id map
 * are new for each range. Fonts and structured document tags are settled once, after the loop.
 */
package com.seltario.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import com.seltario.merge.sdt.SdtContentMerger;

/**
 * Merges the content of several packages, each as a BlockRange, into a new package.
 */
public class DocumentBuilder {

	protected static Logger log = LoggerFactory.getLogger(DocumentBuilder.class);

	/* True while a build runs */
	public static boolean building;

	/**
	 * Collects the hyperlinks in a part's content.
	 */
	public static class PartHyperlinks extends TraversalUtil.CallbackImpl {

		JaxbXmlPart part;
		List<Object> hyperlinks = new ArrayList<Object>();

		public PartHyperlinks(JaxbXmlPart part) {
			this.part = part;
		}

		@Override
		public List<Object> apply(Object o) {
			if (o instanceof P.Hyperlink) {
				hyperlinks.add(o);
			}
			return null;
		}
	}

	/**
	 * @return a new package holding the content of the ranges, in order
	 */
	public WordprocessingMLPackage buildOpenDocument(List<BlockRange> ranges) throws Exception {

		// The flag is reset in the finally block, so it is cleared even when a range fails.
		building = true;
		try {
			WordprocessingMLPackage result = WordprocessingMLPackage.createPackage();
			MainDocumentPart resultPart = result.getMainDocumentPart();
			Styles resultStyles = resultPart.getStyleDefinitionsPart().getJaxbElement();
			// The new package's own styles are dropped so that only merged styles remain. The
			// document defaults are a deep copy of the first range's, so the list must hold at
			// least one range or get(0) throws.
			resultStyles.getStyle().clear();
			resultStyles.setDocDefaults(XmlUtils.deepCopy(ranges.get(0).getUnderlyingPkg()
					.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getDocDefaults()));

			StyleMerger styleMerger = new StyleMerger();
			FontHandler fontHandler = new FontHandler();
			Set<Style> generatedStyles = new HashSet<Style>();

			for (int i = 0; i < ranges.size(); i++) {
				BlockRange range = ranges.get(i);
				// Indexes start at 1, so the third range gets index 3. This index is passed to the
				// style merger and used as the renamer's counter, which keeps generated ids apart
				// between ranges.
				range.index = i + 1;
				WordprocessingMLPackage rangePkg = range.getUnderlyingPkg();
				MainDocumentPart rangePart = rangePkg.getMainDocumentPart();
				// The cloner and id map are made fresh for each range because relationship ids are
				// only unique within one package: rId5 in range 1 and rId5 in range 2 can lead to
				// different parts.
				PartCloner cloner = new PartCloner();
				Map<String, String> newIds = new HashMap<String, String>();

				// Relationships of the content other than headers and footers
				Document document = repointRelationships(rangePart, result, cloner, newIds);
				// The repointed copy replaces the range's own document, and getElements reads it
				// afterwards, so this order is required; the range's package is changed by the
				// build.
				rangePart.setJaxbElement(document);
				List<Object> content = range.getElements();

				// Sections
				SectPr sectPr = document.getBody().getSectPr();
				boolean last = i == ranges.size() - 1;
				// Only one body-level sectPr can stand at the end of the result. Every earlier
				// range with a sectPr therefore carries it in a trailing empty paragraph, and the
				// last range's sectPr becomes the result's body sectPr.
				if (!last && sectPr != null) {
					P p = Context.getWmlObjectFactory().createP();
					PPr pPr = Context.getWmlObjectFactory().createPPr();
					pPr.setSectPr(sectPr);
					p.setPPr(pPr);
					content.add(p);
				}

				// Headers and footers
				HeaderFooterCollector headerFooters = new HeaderFooterCollector();
				// For a range that is not last, the content already holds the new section
				// paragraph, so its header and footer references are found here. The last range's
				// sectPr lies outside the content and is walked separately.
				new TraversalUtil(content, headerFooters);
				if (last && sectPr != null) {
					new TraversalUtil(sectPr, headerFooters);
					resultPart.getJaxbElement().getBody().setSectPr(sectPr);
				}
				List<CTRel> references = new ArrayList<CTRel>(headerFooters.headers);
				references.addAll(headerFooters.footers);
				List<ContentAccessor> copiedParts = new ArrayList<ContentAccessor>();
				// Each header or footer reference gets the result's id for a copy of its part.
				// Because copyRelationship caches by id, two references to the same rId share one
				// copy. The cast assumes header and footer parts expose their content.
				for (CTRel reference : references) {
					Relationship rel = rangePart.getRelationshipsPart().getRelationshipByID(reference.getId());
					reference.setId(copyRelationship(rel, rangePart, result, cloner, newIds));
					copiedParts.add((ContentAccessor) resultPart.getRelationshipsPart().getPart(reference.getId()));
				}

				// Styles
				Styles rangeStyles = rangePart.getStyleDefinitionsPart().getJaxbElement();
				Style defaultStyle = StyleMerger.findDefaultStyle(rangeStyles, "paragraph");
				// When the range has no default paragraph style, one is added and taken to be the
				// last style in the list.
				if (defaultStyle == null) {
					styleMerger.addDefaultStyle(rangeStyles, range.index);
					defaultStyle = rangeStyles.getStyle().get(rangeStyles.getStyle().size() - 1);
				}
				String defaultStyleId = defaultStyle.getStyleId();

				TableStyleRenamer.StyleRenameCallback renamer = new TableStyleRenamer.StyleRenameCallback();
				renamer.indexStyles(rangeStyles);
				renamer.setStyles(rangeStyles);
				renamer.setGeneratedStyles(generatedStyles);
				renamer.counter = range.index;
				renamer.defaultStyleId = defaultStyleId;
				// The renamer runs before mergeStyles, so the styles it adds to rangeStyles are
				// merged along with the rest. The shared generatedStyles set lets an equivalent
				// style generated for an earlier range be reused.
				new TraversalUtil(content, renamer);

				Style defaultTableStyle = StyleMerger.findDefaultStyle(rangeStyles, "table");
				Map<String, String> translations = styleMerger.mergeStyles(range.getStyleHandler(),
						rangeStyles, resultStyles, rangePkg, range.index);

				StyleMerger.StyleMapCallback styleMapper = new StyleMerger.StyleMapCallback();
				styleMapper.styleIdMap = translations;
				styleMapper.defaultStyleId = defaultStyleId;
				styleMapper.defaultStyle = defaultTableStyle;
				styleMapper.fontHandler = fontHandler;
				// The body and every copied header and footer are mapped from range style ids to
				// the result's ids.
				new TraversalUtil(content, styleMapper);
				for (ContentAccessor part : copiedParts) {
					new TraversalUtil(part.getContent(), styleMapper);
				}

				// Content is appended only after all rewriting, keeping the range order.
				resultPart.getContent().addAll(content);
			}

			// This runs after every range has been mapped, so the recorded font names cover all of
			// them.
			fontHandler.copyFonts(ranges, result);
			SdtContentMerger.fillSdtContent(resultPart.getJaxbElement());
			return result;
		} finally {
			building = false;
		}
	}

	/**
	 * Copies what the content's relationships, other than those of headers
	 * and footers, lead to into the result.
	 * @return the range's document, with its relationship ids those of the result
	 */
	private static Document repointRelationships(MainDocumentPart rangePart, WordprocessingMLPackage result,
			PartCloner cloner, Map<String, String> newIds) throws Exception {

		// Marshalling to DOM finds every attribute in the office relationships namespace, whatever
		// element carries it, such as r:embed on an image or r:id on a hyperlink.
		org.w3c.dom.Document dom = XmlUtils.marshaltoW3CDomDocument(rangePart.getJaxbElement());
		NodeList elements = dom.getElementsByTagNameNS("*", "*");
		for (int e = 0; e < elements.getLength(); e++) {
			NamedNodeMap attributes = ((Element) elements.item(e)).getAttributes();
			for (int a = 0; a < attributes.getLength(); a++) {
				Attr attribute = (Attr) attributes.item(a);
				if (!Namespaces.RELATIONSHIPS_OFFICEDOC.equals(attribute.getNamespaceURI())) {
					continue;
				}
				Relationship rel = rangePart.getRelationshipsPart().getRelationshipByID(attribute.getValue());
				// Ids that are unknown to the part are left unchanged. Header and footer ids are
				// skipped here and copied later, together with the section properties.
				if (rel != null && !rel.getType().equals(Namespaces.HEADER)
						&& !rel.getType().equals(Namespaces.FOOTER)) {
					attribute.setValue(copyRelationship(rel, rangePart, result, cloner, newIds));
				}
			}
		}
		// Unmarshalling yields a new Document tree rather than changing the range's existing one.
		return (Document) XmlUtils.unwrap(XmlUtils.unmarshal(dom));
	}

	/**
	 * Copies what the relationship of the range's part leads to into the result,
	 * once for each id.
	 * @return the id of the result's relationship
	 */
	private static String copyRelationship(Relationship rel, MainDocumentPart rangePart,
			WordprocessingMLPackage result, PartCloner cloner, Map<String, String> newIds) throws Exception {

		// A cached id means this relationship was already copied for this range.
		String newId = newIds.get(rel.getId());
		if (newId != null) {
			return newId;
		}
		if (PartUtils.isInternal(rel)) {
			Part part = rangePart.getRelationshipsPart().getPart(rel);
			newId = cloner.copyRelationship(part, result, result.getMainDocumentPart()).getId();
			cloner.mergePart(part, result);
		} else {
			Relationship copy = XmlUtils.deepCopy(rel, Context.jcRelationships);
			// The id is cleared so the copy takes a new id in the result instead of one that might
			// clash.
			copy.setId(null);
			result.getMainDocumentPart().getRelationshipsPart().addRelationship(copy);
			newId = copy.getId();
		}
		newIds.put(rel.getId(), newId);
		return newId;
	}
}
