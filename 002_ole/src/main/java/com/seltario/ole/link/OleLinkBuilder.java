package com.seltario.ole.link;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import jakarta.xml.bind.JAXBException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.ExternalLinkPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.root.Xml;
import org.xlsx4j.sml.CTExternalLink;
import org.xlsx4j.sml.CTExternalReference;
import org.xlsx4j.sml.CTExternalReferences;
import org.xlsx4j.sml.CTOleItem;
import org.xlsx4j.sml.CTOleItems;
import org.xlsx4j.sml.CTOleLink;
import org.xlsx4j.sml.CTOleObject;

/**
 * Entry point for building and inserting OLE links into workbooks and worksheets.
 */
public class OleLinkBuilder {
    static final org.xlsx4j.sml.ObjectFactory factory = new org.xlsx4j.sml.ObjectFactory();
    private int shapeId;

    // Encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[18];
        int count = decodeStrings("", 'F', decoded, 0);
        decodeStrings("", '\u0012', decoded, count);
        STRINGS = decoded;
    }

    /**
     * Decodes length-prefixed chunks of the packed text into the target array.
     * The first chunk's length is given; each following chunk is preceded by a
     * character holding its length.
     */
    private static int decodeStrings(String packed, int firstLength, String[] target, int start) {
        int count = start;
        int length = firstLength;
        int pos = -1;
        while (pos + 1 < packed.length()) {
            pos++;
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ keyAt(i % 7));
            }
            target[count++] = new String(chars).intern();
            pos += length;
            if (pos >= packed.length()) {
                return count;
            }
            length = packed.charAt(pos);
        }
        return count;
    }

    private static int keyAt(int index) {
        switch (index) {
            case 0:
                return 60;
            case 1:
                return 22;
            case 2:
                return 116;
            case 3:
                return 125;
            case 4:
                return 81;
            case 5:
                return 103;
            default:
                return 56;
        }
    }

    /**
     * Creates the object that defines the properties of an OLE object.
     *
     * @param type
     *            Supplies the program id of the object.
     * @param relationshipId
     *            The relationship id set on the object.
     * @param iconify
     *            If true, present as an icon, otherwise, present with content.
     * @return An {@link CTOleObject}
     */
    public CTOleObject createObjectFromType(EmbeddingType type,
            String relationshipId,
            boolean iconify) {

        return createOleObject(type.getProgId(),
                type.getIcon(),
                relationshipId,
                iconify);
    }

    /**
     * Builds an OLE object with the current shape id. Normally called by
     * {@link #createObjectFromType(EmbeddingType, String, boolean)}.
     *
     * @param progId
     *            The value for the progId attribute
     * @param icon
     *            Not used.
     * @param relationshipId
     *            The value for the id attribute
     * @param iconify
     *            If true, present as an icon, otherwise, present with content.
     * @return The new {@link CTOleObject}
     */
    private CTOleObject createOleObject(String progId, String icon, String relationshipId, boolean iconify) {
        CTOleObject oleObject = factory.createCTOleObject();
        if (!iconify) {
            oleObject.setDvAspect(org.xlsx4j.sml.STDvAspect.DVASPECT_CONTENT);
        } else {
            oleObject.setDvAspect(org.xlsx4j.sml.STDvAspect.DVASPECT_ICON);
        }

        oleObject.setShapeId(shapeId);

        oleObject.setProgId(progId);
        oleObject.setId(relationshipId);

        return oleObject;
    }

    long bookId;
    public static int flag = 0;

    public OleLinkBuilder(long bookId) {
        this.bookId = bookId;
    }

    public CTOleObject createLinkedObject(String progId, int refId) {
        CTOleObject oleObject = factory.createCTOleObject();

        oleObject.setLink("" + refId + STRINGS[14]);
        oleObject.setShapeId(shapeId);
        oleObject.setOleUpdate(org.xlsx4j.sml.STOleUpdate.OLEUPDATE_ALWAYS);
        oleObject.setProgId(progId);
        return oleObject;
    }

    public static int addExternalLink(WorkbookPart wbPart, String entryName, String progId)
            throws OLEException, InvalidFormatException {
        // Create ExternalLinkPart
        RelationshipsPart rp = wbPart.getRelationshipsPart(true);
        String workbookId = rp.getNextId();
        String partName = PartName.generateUniqueName(wbPart, workbookId, STRINGS[16],
                "", STRINGS[3]);
        ExternalLinkPart linkPart = new ExternalLinkPart(new PartName(partName));
        CTExternalLink link = factory.createCTExternalLink();
        linkPart.setJaxbElement(factory.createExternalLink(link));
        CTOleLink oleLink = factory.createCTOleLink();
        link.setOleLink(oleLink);

        CTOleItems linkItems = factory.createCTOleItems();
        oleLink.setOleItems(linkItems);
        CTOleItem linkItem = factory.createCTOleItem();
        linkItems.getOleItem().add(linkItem);
        linkItem.setName("");
        linkItem.setAdvise(Boolean.TRUE);
        linkItem.setPreferPic(Boolean.TRUE);

        // Add to Workbook: an external references element
        // and a reference to the new external link part
        CTExternalReferences externalLinks;
        try {
            // retrieve external reference aggregates
            externalLinks = wbPart.getContents().getExternalReferences();
            if (externalLinks == null) {
                // When you've to, create one
                externalLinks = factory.createCTExternalReferences();
                wbPart.getContents().setExternalReferences(externalLinks);
            }
        } catch (Exception e) {
            throw new OLEException(e);
        }
        // link the external link id to the newly created ExternalLink
        CTExternalReference linkReference = factory.createCTExternalReference();
        linkReference.setId(wbPart.addTargetPart(linkPart).getId());
        externalLinks.getExternalReference().add(linkReference);

        Relationship linkRelationship = new org.docx4j.relationships.ObjectFactory().createRelationship();
        linkRelationship.setType(STRINGS[1]);
        linkRelationship.setTarget(entryName);
        linkRelationship.setTargetMode(STRINGS[6]);
        linkPart.getRelationshipsPart(true).addRelationship(linkRelationship);

        oleLink.setId(linkRelationship.getId());
        oleLink.setProgId(progId);
        return externalLinks.getExternalReference().size();
    }

    /**
     * Replaces the contents of the VML part with a single new shape.
     *
     * @param vmlPart
     *            The part whose contents are replaced
     * @param resourceId
     *            Value placed in the shape markup
     * @param dimensions
     *            Eight values joined into the shape markup
     * @param vmlSignatureId
     *            Alias placed in the shape markup; a default is used when null
     * @throws OLEException on failure to build the markup
     */
    public void replaceVmlPart(VMLPart vmlPart, String resourceId, int[] dimensions, String vmlSignatureId)
            throws OLEException {

        try {
            shapeId = composeShapeId(25);
            vmlPart.setJaxbElement(
                    unmarshalVml(resourceId,
                            formatDimensions(dimensions),
                            vmlSignatureId)
            );
        } catch (Exception e) {
            throw new OLEException(e);
        }
    }

    private static String formatDimensions(int[] dimensions) throws OLEException {
        if (dimensions == null ||
                dimensions.length != 8) {

            throw new OLEException(STRINGS[7]);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dimensions.length; i++) {
            if (i <= 6) {
                sb.append(dimensions[i] + STRINGS[2]);
            } else {
                sb.append(dimensions[i]);
            }
        }
        return sb.toString();
    }

    public void appendVmlShape(VMLPart vmlPart, String resourceId, int[] shapeDimensions, String vmlSignatureId)
            throws OLEException {
        try {
            Object shape;
            Xml xml = vmlPart.getContents();

            // pick a shape id not yet used in the part
            shapeId = nextShapeId(xml.getAny());

            shape = XmlUtils.unmarshalString(
                    buildVmlMarkup(
                            resourceId,
                            formatDimensions(shapeDimensions),
                            vmlSignatureId));

            xml.getAny().add(shape);
        } catch (Exception e) {
            throw new OLEException(e);
        }
    }

    private int nextShapeId(List<Object> anyList) {
        int i = 25;
        do {
            i++;
        } while (containsShapeId(anyList, shapeKey(i)));
        return composeShapeId(i);
    }

    private int composeShapeId(int idx) {
        return Integer.parseInt(
                StringUtils.leftPad("" + bookId, 3, '0') +
                        StringUtils.leftPad("" + idx, 3, '0'));
    }

    private String shapeKey(int index) {
        if (bookId > 999) {
            throw new RuntimeException(STRINGS[13]);
        }
        return STRINGS[17] + composeShapeId(index);
    }

    private String shapeName() {
        return STRINGS[12] + shapeId;
    }

    private static boolean containsShapeId(List<Object> anyList, String dupeKey) {
        boolean isDupe = false;
        for (Object oXML : anyList) {
            Object shapeNode = XmlUtils.unwrap(oXML);
            CTShape elm;
            if (shapeNode instanceof CTShape) {
                elm = (CTShape) shapeNode;
                if (null != elm.getVmlId()
                        && elm.getVmlId().equals(dupeKey)) {
                    isDupe = true;
                    break;
                }
            }
        }
        return isDupe;
    }

    /**
     * Builds the shape markup, wraps it and unmarshals the result.
     *
     * @param resourceId value placed in the shape markup
     * @param dimensions joined shape dimensions
     * @param signatureAlias alias placed in the shape markup
     * @return the unmarshalled {@link Xml} root
     * @throws JAXBException if the markup cannot be unmarshalled
     */
    private Xml unmarshalVml(String resourceId, String dimensions, String signatureAlias)
            throws JAXBException {
        String xmlString = buildVmlMarkup(resourceId, dimensions, signatureAlias);
        return (Xml) XmlUtils.unmarshalString(
                STRINGS[11]
                        + xmlString +
                        STRINGS[8]);
    }

    private String buildVmlMarkup(String resourceId, String dimensions, String signatureAlias) {
        if (null == signatureAlias) {
            signatureAlias = STRINGS[4];
        }
        return STRINGS[10] + shapeName() +
                STRINGS[0] + signatureAlias +
                STRINGS[15] + resourceId +
                STRINGS[9] + dimensions +
                STRINGS[5];
    }
}
