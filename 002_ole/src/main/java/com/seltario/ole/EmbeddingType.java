package com.seltario.ole;

/**
 * The kinds of file that can be embedded as an OLE object, each with the
 * ProgID of the program that opens it and the name of its icon.
 */
public enum EmbeddingType {

    // ODF
    ODT("Word.OpenDocumentText.12"),
    ODP("PowerPoint.OpenDocumentPresentation.12"),
    ODS("Excel.OpenDocumentSpreadsheet.12"),
    // MS
    MMAP("Package"),
    MSG("Package"),
    PDF("AcroExch.Document.DC"),
    VSD("Visio.Drawing.11"),
    VSDX("Visio.Drawing.15"),
    VSDM("Visio.DrawingMacroEnabled.15"),
    DOC("Word.Document.8"),
    PPT("PowerPoint.Show.8"),
    XLS("Excel.Sheet.8"),
    DOCX("Word.Document.12"),
    MPP("MSProject.Project.9"),
    ONE("Package"),
    ONE_PKG("Package"),
    PPTX("PowerPoint.Show.12"),
    XLSX("Excel.Sheet.12"),
    // txt
    TXT("Package"),
    CSV("Package"),
    XML("Package"),
    HTML("Package"),
    MHT("Package"),
    // Other
    ZIP("Package"),
    MOV("Package"),
    WAV("Package"),
    WMV("Package");

    private final String progId;

    EmbeddingType(String progId) {
        this.progId = progId;
    }

    public String getProgId() {
        return progId;
    }

    public String getIcon() {
        return name().toLowerCase() + ".png";
    }
}
