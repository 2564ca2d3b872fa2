/*
 * Copies a part and every part it reaches through internal relationships, then places the copies
 * in a target package. load makes detached copies that keep their source names, each with its own
 * copied relationships part. merge takes a map from source names to target names, points internal
 * relationship targets at the renamed copies, and registers each copy and its content type in the
 * target. Names missing from the map are kept.
 */
package com.seltario.merge;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a part, with the parts it relates to, into another package.
 */
class PartMerger {

	protected static Logger log = LoggerFactory.getLogger(PartMerger.class);

	/**
	 * @return copies of the part and of each part it reaches through internal
	 * relationships, each with a copy of its relationships, under their own names
	 */
	List<Part> load(Part sourcePart) throws InvalidFormatException {
		List<Part> copies = new ArrayList<Part>();
		// The source part comes first, then each reachable part once, even when relationships form
		// a cycle.
		for (Part part : PartUtils.reachableParts(sourcePart)) {
			Part copy = cloneOfKind(part);
			RelationshipsPart rp = part.getRelationshipsPart(false);
			if (rp != null) {
				// The copied relationships part is re-sourced to the copy, so it belongs to the
				// copy and not to the original part.
				RelationshipsPart rpCopy = (RelationshipsPart) PartCloner.cloneJaxbXmlPart(rp);
				rpCopy.setSourceP(copy);
				copy.setRelationships(rpCopy);
			}
			copies.add(copy);
		}
		return copies;
	}

	private static Part cloneOfKind(Part part) throws InvalidFormatException {
		// Subclasses are tested before their base classes, since a DrawingML part is also a
		// JaxbXmlPart. Part kinds not listed here throw.
		if (part instanceof BinaryPart) {
			return PartCloner.cloneBinaryPart((BinaryPart) part);
		} else if (part instanceof CustomXmlDataStoragePart) {
			return PartCloner.cloneCustomXmlDataStoragePart((CustomXmlDataStoragePart) part);
		} else if (part instanceof JaxbDmlPart) {
			return PartCloner.cloneJaxbDmlPart((JaxbDmlPart) part);
		} else if (part instanceof JaxbXmlPart) {
			return PartCloner.cloneJaxbXmlPart((JaxbXmlPart) part);
		} else if (part instanceof XmlPart) {
			return PartCloner.cloneXmlPart((XmlPart) part);
		}
		throw new InvalidFormatException("Can't copy a part of class " + part.getClass().getName());
	}

	/**
	 * Adds the copies to pkg under their mapped names, with their internal
	 * relationships pointing at the copies.
	 */
	void merge(WordprocessingMLPackage pkg, List<Part> copies,
			Map<PartName, PartName> partNameMap) throws Exception {

		for (Part copy : copies) {
			PartName name = partNameMap.getOrDefault(copy.getPartName(), copy.getPartName());
			RelationshipsPart rp = copy.getRelationshipsPart(false);
			if (rp != null) {
				for (Relationship rel : rp.getRelationships().getRelationship()) {
					if (PartUtils.isInternal(rel)) {
						// Targets are resolved against the copy's old name, which is why the
						// renaming comes after this loop. For example, if header1.xml becomes
						// header3.xml and its target media/image1.png maps to media/image2.png,
						// the target is rewritten relative to header3.xml. Targets that are not in
						// the map stay unchanged.
						PartName target = new PartName(URIHelper.resolvePartUri(
								copy.getPartName().getURI(), new URI(rel.getTarget())), true);
						if (partNameMap.containsKey(target)) {
							rel.setTarget(PartUtils.relativeTarget(name, partNameMap.get(target)));
						}
					}
				}
				rp.setPackage(pkg);
			}
			log.debug("adding " + copy.getPartName().getName() + " as " + name.getName());
			// The copy is renamed, attached and stored under its new name. The content type
			// override is also registered under that name.
			PartUtils.setPartName(copy, name);
			copy.setPackage(pkg);
			pkg.getParts().put(copy);
			pkg.getContentTypeManager().addOverrideContentType(name.getURI(), copy.getContentType());
		}
	}
}
