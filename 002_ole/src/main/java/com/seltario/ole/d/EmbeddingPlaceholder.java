/*
 * Produces placeholder images for embedded objects. It picks an icon resource for each
 * EmbeddingType and either returns the icon's bytes unchanged or draws the icon with a centred
 * text label into a PNG. Resource paths and messages are taken by index from the encodedStrings
 * table. The width and fileName fields are set as side effects of each render, so getWidth,
 * getFileName and getSizeLabel describe only the most recent createPlaceholderBytes or
 * renderStream call.
 */
package com.seltario.ole.d;

import com.seltario.ole.EmbeddingType;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.docx4j.org.capaxit.imagegenerator.Alignment;
import org.docx4j.org.capaxit.imagegenerator.Margin;
import org.docx4j.org.capaxit.imagegenerator.TextImage;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageType;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriter;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriterFactory;
import org.docx4j.org.capaxit.imagegenerator.impl.TextImageImpl;

public class EmbeddingPlaceholder {

    /**
     * Fixed height in pixels for every placeholder; the icon-only path also copies it into width.
     */
    private final int height = 44;
    /**
     * Zero until a render runs; set by createPlaceholderBytes for icon-only output and by
     * renderTextImage otherwise.
     */
    private int width;
    /**
     * Set by openIconStream on every lookup: entry 23 by default, and entry 30 for PDF.
     */
    private String fileName;
    public static int baseSize = 0;

    /**
     * Filled once by the static block and indexed by fixed positions from 0 to 32 throughout the
     * class.
     */
    private static final String[] encodedStrings;

    // Decodes the string table: chunks, each preceded by its length, XOR-ed with a 7-value key
    static {
        // The size 33 covers every index the class reads, the highest being 32.
        String[] strings = new String[33];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 4;
        int position = -1;
        boolean lastPart = false;
        while (dataLength > 0) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int n = 0;
            do {
                int key;
                switch (n % 7) {
                    case 0:
                        key = 57;
                        break;
                    case 1:
                        key = 44;
                        break;
                    case 2:
                        key = 110;
                        break;
                    case 3:
                        key = 57;
                        break;
                    case 4:
                        key = 47;
                        break;
                    case 5:
                        key = 25;
                        break;
                    default:
                        key = 27;
                        break;
                }
                chars[n] = (char) (chars[n] ^ key);
                n++;
            } while (n < chars.length);
            strings[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                // The character after a chunk is taken as its numeric value, which gives the
                // length of the next chunk.
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            // Switches to a second data string once; lastPart makes the next exhaustion end the
            // loop, so at most two strings are read.
            data = "";
            dataLength = "".length();
            chunkLength = 4;
            position = -1;
            lastPart = true;
        }
        encodedStrings = strings;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Passes the current width, the fixed height and 96.0 to SizeFormatter; before any render the
     * width is still zero.
     */
    public String getSizeLabel() {
        return SizeFormatter.format(width, height, 96.0);
    }

    /**
     * The caller owns the stream and must close it. labelText must be non-null, because
     * renderTextImage reads its length.
     */
    public byte[] renderStream(InputStream icon, String labelText) throws IOException {

        BufferedImage img = ImageIO.read(icon);

        return renderTextImage(img, labelText);
    }

    /**
     * Opens the icon for the type, then returns its raw bytes for an empty label or a rendered PNG
     * for a non-empty one; the stream is closed in every case.
     */
    public byte[] createPlaceholderBytes(EmbeddingType type, String labelText) throws IOException {

        byte[] bytes = null;

        InputStream is = null;
        try {
            is = openIconStream(type);
            if (is == null) {
                // The message is table entry 15 followed by the enum constant name.
                throw new IOException(encodedStrings[15] + type.name());
            }

            // Both a null and an empty label select icon-only output.
            boolean iconOnly = labelText == null || labelText.equals("");

            if (iconOnly) {

                // The size label then reports a 44 by 44 square.
                width = height;
                // The icon bytes are copied without re-encoding, so the output keeps the
                // resource's own format.
                bytes = IOUtils.toByteArray(is);

            } else {

                bytes = renderTextImage(ImageIO.read(is), labelText);

            }

        } finally {
            // Runs on success and on failure, including after the IOException for a missing icon.
            if (is != null) {
                is.close();
            }
        }
        return bytes;
    }

    private byte[] renderTextImage(Image labelImage, String labelText) throws IOException {

        TextImage textImage = null;
        ByteArrayOutputStream out = null;

        try {

            // Allows 6 pixels per character with a 40-pixel minimum. For example, 10 characters
            // give 60 and 5 characters give 30, which is raised to 40.
            width = Math.max(40, labelText.length()  * 6);

            // The icon is later drawn at x = width/2 - 16, which centres a 32-pixel-wide icon;
            // with width 60 it starts at x 14.
            textImage = new TextImageImpl(width, height, new Margin(0, -5));

            // Draw icon
            textImage.write(labelImage, width / 2 - 16, 0);

            // Alignment has to be set before the label is written, or the text would not be
            // centred across the width.
            textImage.setTextAligment(Alignment.CENTER);
            textImage.write(labelText, 36);

            // Output is always PNG, whatever the icon's format.
            ImageWriter imageWriter = ImageWriterFactory.getImageWriter(ImageType.PNG);

            out = new ByteArrayOutputStream();
            imageWriter.writeImageToOutputStream(textImage, out);

            return out.toByteArray();

        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * The three ODF types build a path from prefix entry 27 and fall through to the final return.
     * Every other type returns from inside its branch.
     */
    private InputStream openIconStream(EmbeddingType type) throws IOException {

        InputStream is = null;

        // Resetting here stops a PDF file name from an earlier call carrying over to later types.
        fileName = encodedStrings[23];

        // ODF
        if (type.equals(EmbeddingType.ODT)) {
            is = ResourceLoader.load(encodedStrings[27] + encodedStrings[14]);
        } else if (type.equals(EmbeddingType.ODP)) {
            is = ResourceLoader.load(encodedStrings[27] + encodedStrings[26]);
        } else if (type.equals(EmbeddingType.ODS)) {
            is = ResourceLoader.load(encodedStrings[27] + encodedStrings[1]);
        // MS
        } else if (type.equals(EmbeddingType.MMAP)) {
            return ResourceLoader.load(encodedStrings[11]);
        } else if (type.equals(EmbeddingType.MSG)) {
            return ResourceLoader.load(encodedStrings[4]);
        } else if (type.equals(EmbeddingType.PDF)) {
            // Only PDF changes fileName away from the default.
            fileName = encodedStrings[30];
            return ResourceLoader.load(encodedStrings[18]);
        } else if (type.equals(EmbeddingType.VSD)
                || type.equals(EmbeddingType.VSDX)
                || type.equals(EmbeddingType.VSDM)) {
            return ResourceLoader.load(encodedStrings[7]);

        } else {
            // Remaining types build prefix entry 28 + type entry + 32 + suffix entry 21.
            final String suffix = encodedStrings[21];
            final int size = 32;
            String extension = null;
            // legacy
            if (type.equals(EmbeddingType.DOC)) {
                // DOC ends with entry 8 in place of the shared suffix.
                extension = encodedStrings[13] + size + encodedStrings[8] ;
            } else if (type.equals(EmbeddingType.PPT)) {
                extension = encodedStrings[3] + size + suffix;
            } else if (type.equals(EmbeddingType.XLS)) {
                extension = encodedStrings[31] + size + suffix;
            } else if (type.equals(EmbeddingType.DOCX)) {
                extension = encodedStrings[17] + size + suffix;
            } else if (type.equals(EmbeddingType.MPP)) {
                extension = encodedStrings[10] + size + suffix;
            } else if (type.equals(EmbeddingType.ONE)
                    || type.equals(EmbeddingType.ONE_PKG)) {
                extension = encodedStrings[20] + size + suffix;
            } else if (type.equals(EmbeddingType.PPTX)) {
                extension = encodedStrings[16] + size + suffix;
            } else if (type.equals(EmbeddingType.XLSX)) {
                extension = encodedStrings[29] + size + suffix;
            } else if (type.equals(EmbeddingType.PDF)) {
                extension = encodedStrings[12] + size + suffix;
            // txt
            } else if (type.equals(EmbeddingType.TXT)) {
                extension = encodedStrings[2] + size + suffix;
            } else if (type.equals(EmbeddingType.CSV)) {
                extension = encodedStrings[5] + size + suffix;
            } else if (type.equals(EmbeddingType.XML)) {
                extension = encodedStrings[24] + size + suffix;
            } else if (type.equals(EmbeddingType.HTML)) {
                extension = encodedStrings[22] + size + suffix;
            } else if (type.equals(EmbeddingType.MHT)) { 
                extension = encodedStrings[19] + size + suffix;
            // Other
            } else if (type.equals(EmbeddingType.ZIP)) {
                extension = encodedStrings[32] + size + suffix;
            } else if (type.equals(EmbeddingType.MOV)) {
                extension = encodedStrings[6] + size + suffix;
            } else if (type.equals(EmbeddingType.WAV)) {
                extension = encodedStrings[0] + size + suffix;
            } else if (type.equals(EmbeddingType.WMV)) {
                extension = encodedStrings[25] + size + suffix;
            }

            if (extension != null) {
                return ResourceLoader.load(encodedStrings[28] + extension );
            }

            // Types with no mapping get the generic icon at entry 9, so every type resolves to
            // some resource path.
            return ResourceLoader.load(encodedStrings[9]);            
        }

        // Only the ODF branches reach this return.
        return is;
    }

}
