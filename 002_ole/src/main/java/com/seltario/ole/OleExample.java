package com.seltario.ole;

import com.seltario.ole.d.EmbeddingPlaceholder;
import com.seltario.ole.link.OleLinkBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.xlsx4j.sml.CTOleObject;

/**
 * Example: writes the placeholder image for an icon and a label, and prints
 * the OLE object built for a type.
 * Arguments: icon.png label out.png TYPE
 */
public class OleExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: OleExample icon.png label out.png TYPE");
            System.exit(2);
        }
        EmbeddingPlaceholder placeholder = new EmbeddingPlaceholder();
        try (InputStream icon = new FileInputStream(args[0])) {
            Files.write(Paths.get(args[2]), placeholder.renderStream(icon, args[1]));
        }
        System.out.println("wrote " + args[2] + " (" + placeholder.getSizeLabel() + ")");

        CTOleObject object = new OleLinkBuilder(1).createObjectFromType(EmbeddingType.valueOf(args[3]), "rId1", true);
        System.out.println("progId=" + object.getProgId() + " id=" + object.getId()
                + " dvAspect=" + object.getDvAspect() + " shapeId=" + object.getShapeId());
    }
}
