/*
 * Tests OleLinkBuilder and EmbeddingPlaceholder. The OLE object built for an embedding type must
 * carry that type's ProgID, the given relationship id and an icon or content aspect. Builders
 * created with different book ids must hand out different shape ids. The placeholder PNG must be
 * 44 pixels high, with a width and VML size label that grow with the label text.
 */
package com.seltario.ole;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.seltario.ole.d.EmbeddingPlaceholder;
import com.seltario.ole.link.OleLinkBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.docx4j.openpackaging.parts.VMLPart;
import org.junit.jupiter.api.Test;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.STDvAspect;

class OleTest {

    @Test
    void createObjectFromTypeCarriesProgIdIdAndAspect() {
        OleLinkBuilder builder = new OleLinkBuilder(1);

        // The boolean chooses the aspect, true for DVASPECT_ICON and false for DVASPECT_CONTENT,
        // while the ProgID comes from the EmbeddingType constant.
        CTOleObject docx = builder.createObjectFromType(EmbeddingType.DOCX, "rId5", true);
        assertEquals("Word.Document.12", docx.getProgId());
        assertEquals("rId5", docx.getId());
        assertEquals(STDvAspect.DVASPECT_ICON, docx.getDvAspect());

        CTOleObject txt = builder.createObjectFromType(EmbeddingType.TXT, "rId6", false);
        assertEquals("Package", txt.getProgId());
        assertEquals("rId6", txt.getId());
        assertEquals(STDvAspect.DVASPECT_CONTENT, txt.getDvAspect());
    }

    @Test
    void buildersOfOtherBooksGiveOtherShapeIds() throws Exception {
        Set<Long> shapeIds = new HashSet<Long>();
        // The same call sequence on builders for books 1, 10 and 100 must yield three distinct
        // shape ids.
        for (long bookId : new long[] { 1, 10, 100 }) {
            OleLinkBuilder builder = new OleLinkBuilder(bookId);
            try {
                // Called with an empty VML part, eight zeros and null; an OLEException from it is
                // ignored.
                builder.replaceVmlPart(new VMLPart(), "rId1", new int[8], null);
            } catch (OLEException hiddenMarkup) {
                // the shape id is taken before the VML markup, whose strings are hidden, is built
            }
            shapeIds.add(builder.createObjectFromType(EmbeddingType.DOCX, "rId1", true).getShapeId());
        }
        assertEquals(3, shapeIds.size());
    }

    @Test
    void renderStreamDrawsIconAndLabel() throws Exception {
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        // The icon is a transparent 32 by 32 PNG, and each case re-reads it from the bytes because
        // each stream is consumed.
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", icon);
        EmbeddingPlaceholder placeholder = new EmbeddingPlaceholder();

        // Each case gives a label, the expected pixel width and the size label; the points follow
        // a 72/96 scale, e.g. 40*72/96 = 30, 180*72/96 = 135 and 44*72/96 = 33.
        String[][] cases = { { "a.txt", "40", "width:30pt;height:33pt" },
                { "a-rather-long-report-name.docx", "180", "width:135pt;height:33pt" } };
        for (String[] c : cases) {
            byte[] png = placeholder.renderStream(new ByteArrayInputStream(icon.toByteArray()), c[0]);

            BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
            assertEquals(Integer.parseInt(c[1]), image.getWidth());
            assertEquals(44, image.getHeight());
            // getWidth and getSizeLabel describe the most recent render, so they are checked right
            // after each call.
            assertEquals(image.getWidth(), placeholder.getWidth());
            assertEquals(c[2], placeholder.getSizeLabel());
        }
    }
}
