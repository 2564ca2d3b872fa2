package com.seltario.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settles the names that the parts copied from a source package take in the
 * target package, and relates the target to the copies.
 */
class PartUtils {

	protected static Logger log = LoggerFactory.getLogger(PartUtils.class);

	/**
	 * @return for the source part and each part it reaches through internal
	 * relationships, the name it will have in pkg
	 */
	static Map<PartName, PartName> resolveRelationships(RelationshipsPart targetRelationships,
			Part sourcePart, WordprocessingMLPackage pkg) throws InvalidFormatException {

		Map<PartName, PartName> names = new HashMap<PartName, PartName>();
		for (Part part : reachableParts(sourcePart)) {
			names.put(part.getPartName(), settledName(part, pkg, names));
		}
		return names;
	}

	/**
	 * @return the part, then each part it reaches through internal relationships
	 */
	static List<Part> reachableParts(Part part) {
		List<Part> parts = new ArrayList<Part>();
		addReachableParts(part, parts);
		return parts;
	}

	private static void addReachableParts(Part part, List<Part> parts) {
		if (parts.contains(part)) {
			return;
		}
		parts.add(part);
		RelationshipsPart rp = part.getRelationshipsPart(false);
		if (rp == null) {
			return;
		}
		for (Relationship rel : rp.getRelationships().getRelationship()) {
			Part target = isInternal(rel) ? rp.getPart(rel) : null;
			if (target != null) {
				addReachableParts(target, parts);
			}
		}
	}

	/**
	 * The part's own name where pkg holds no part by that name, else a new one
	 * that neither package, nor any name settled so far, uses.
	 */
	private static PartName settledName(Part part, WordprocessingMLPackage pkg,
			Map<PartName, PartName> names) throws InvalidFormatException {

		PartName name = part.getPartName();
		if (pkg.getParts().get(name) == null) {
			return name;
		}
		String path = name.getName();
		int dot = path.lastIndexOf('.');
		String extension = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
		String base = path.substring(0, path.length() - extension.length()).replaceAll("[0-9]+$", "");
		for (int i = 1; ; i++) {
			PartName tryName = new PartName(base + i + extension);
			if (pkg.getParts().get(tryName) == null
					&& part.getPackage().getParts().get(tryName) == null
					&& !names.containsValue(tryName)) {
				log.debug(path + " becomes " + tryName.getName());
				return tryName;
			}
		}
	}

	/**
	 * @return a new relationship of targetPart, of the source's type, to the
	 * name that the copy of sourcePart takes in pkg
	 */
	static Relationship createRelationship(WordprocessingMLPackage pkg, Part targetPart,
			Part sourcePart) throws InvalidFormatException {

		Relationship rel = new org.docx4j.relationships.ObjectFactory().createRelationship();
		rel.setType(sourcePart.getRelationshipType());
		rel.setTarget(relativeTarget(targetPart.getPartName(),
				settledName(sourcePart, pkg, new HashMap<PartName, PartName>())));
		targetPart.getRelationshipsPart().addRelationship(rel);
		return rel;
	}

	static void setPartName(Part part, PartName partName) {
		part.setPartName(partName);
	}

	static boolean isInternal(Relationship rel) {
		return !"External".equals(rel.getTargetMode());
	}

	static String relativeTarget(PartName from, PartName to) {
		return URIHelper.relativizeURI(from.getURI(), to.getURI()).toString();
	}
}
