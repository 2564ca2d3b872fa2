/*
 * Copies parts of a docx4j WordprocessingML package. Static clone methods build a fresh part of a
 * matching type for binary, JAXB, DrawingML, DOM-based and custom XML data parts. Each copies the
 * content into a new byte array or a deep-copied tree, then gives the copy a part name built from
 * the source's name. Each clone method picks the target class by instanceof checks or exact class
 * name, falls back to a no-argument instance of the source's own class, copies the content, then
 * sets the part name. The instance methods work as a pair: copyRelationship fills partNameMap and
 * returns a relationship from the target to the source, and mergePart then passes that map to
 * PartMerger, so copyRelationship must run first.
 */
package com.seltario.merge;

import jakarta.xml.bind.JAXBContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.StringTokenizer;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.datastorage.CustomXmlDataStorage;
import org.docx4j.model.datastorage.CustomXmlDataStorageImpl;
import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.DocPropsCoverPagePart;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageBmpPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageEpsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageGifPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageJpegPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImagePngPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageTiffPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileEmfPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileWmfPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ObfuscatedFontPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.opendope.ComponentsPart;
import org.docx4j.openpackaging.parts.opendope.ConditionsPart;
import org.docx4j.openpackaging.parts.opendope.QuestionsPart;
import org.docx4j.openpackaging.parts.opendope.XPathsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class PartCloner {

	/**
	 * Static, and assigned in the static initializer after the string table, so every static clone
	 * method can log.
	 */
	protected static Logger logger;
	
    /**
     * Written by copyRelationship and read by mergePart; it is null until copyRelationship has run
     * and is replaced on each call, so mergePart uses the map from the latest copyRelationship.
     */
    Map<PartName, PartName> partNameMap = null;

    /**
     * Table of log and exception texts, read by index throughout the class.
     */
    private static final String[] strings;

    // Decodes the message strings used by this class
    static {
        // Fifteen slots, enough for the highest index read below, strings[14].
        String[] decoded = new String[15];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // A char used as a number: each segment's length is read from the character just before
        // that segment.
        char segmentLength = ':';
        int position = -1;
        boolean lastBlock = false;
        while (packedLength > 0) {
            // Steps past the length character so the substring starts at the segment's first
            // character; starting at -1 makes the first segment begin at index 0 with the initial
            // length.
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven values by index modulo 7, so character 7 uses the
                // same mask as character 0.
                switch (index % 7) {
                    case 0:
                        mask = 112;
                        break;
                    case 1:
                        mask = 31;
                        break;
                    case 2:
                        mask = 123;
                        break;
                    case 3:
                        mask = 84;
                        break;
                    case 4:
                        mask = 59;
                        break;
                    case 5:
                        mask = 48;
                        break;
                    default:
                        mask = 28;
                        break;
                }
                // XORs each character in place with the mask for its index.
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // Moves past the segment; if data remains, the character there gives the next
            // segment's length and the loop goes on.
            if ((position += segmentLength) < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            // Once the first packed string is used up, a second one is loaded with a new initial
            // length, and lastBlock ends the loop after that one.
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            packed = "";
            packedLength = "".length();
            segmentLength = '?';
            position = -1;
        }
        strings = decoded;
        // The logger is created after the table, so both are ready before any method runs.
        logger = LoggerFactory.getLogger(PartCloner.class);
    }

    void mergePart(Part sourcePart,
    		WordprocessingMLPackage pkg)
    				throws InvalidFormatException {
    	
        try {
				
    		// A new PartMerger per call, so no merge state carries over between parts.
    		PartMerger merger = new PartMerger();
            
            // load reads the source part and merge applies it to pkg, remapping names through
            // partNameMap, which copyRelationship must already have filled.
            merger.merge(pkg, merger.load(sourcePart), partNameMap); 
    	
        } catch (Exception e) {
        	// Any failure, checked or runtime, is rethrown as InvalidFormatException with the
        	// cause kept, to fit the declared throws clause.
        	throw new InvalidFormatException(strings[12], e);
        }    	
    	
    }

    /*
     Resolves the relationships of the source part into partNameMap,
     and returns the relationship between targetPart and sourcePart.
     */
    Relationship copyRelationship(Part sourcePart,
    		WordprocessingMLPackage pkg, Part targetPart) throws InvalidFormatException  {
		
        logger.debug(strings[11] +
        		sourcePart.getPartName().getName());
						
        // Resolve its relationships
		partNameMap = PartUtils.resolveRelationships(targetPart.getRelationshipsPart(), 
        		sourcePart, pkg);		
		return PartUtils.createRelationship(pkg, targetPart, sourcePart);
    	
    }
    
	
    /** Returns a copy of the binary part, as an instance of the matching
     *  part class where possible, else as a plain BinaryPart.
     */
    @SuppressWarnings("null")
	protected static BinaryPart cloneBinaryPart(BinaryPart sourcePart) throws InvalidFormatException {
    	
    	// Assigned in each branch below; if a branch throws, the catch assigns a plain BinaryPart
    	// instead.
    	BinaryPart targetPart = null;
    	
    	logger.debug(strings[8]
    			+ sourcePart.getClass().getName());
    	
		PartName partName = sourcePart.getPartName();
			
		try {
			
	    	// Only AlternativeFormatInputPart and the last two branches copy the content type
	    	// explicitly; the image, font and metafile branches rely on their own class.
	    	if (sourcePart instanceof AlternativeFormatInputPart) {
	    		targetPart = new AlternativeFormatInputPart(partName);
	    		
	    		targetPart.setContentType( new ContentType( sourcePart.getContentType() ));
	    		
	    	} else if (sourcePart instanceof ImageEpsPart) {
				targetPart = new ImageEpsPart(partName);
			
			} else if (sourcePart instanceof ImageGifPart) {
					
				targetPart = new ImageGifPart(partName);
			
			} else if (sourcePart instanceof ImageJpegPart) {
					
				targetPart = new ImageJpegPart(partName);
			
			} else if (sourcePart instanceof ImagePngPart) {
					
				targetPart = new ImagePngPart(partName);
			
			} else if (sourcePart instanceof ImageTiffPart) {
					
				targetPart = new ImageTiffPart(partName);
			
			} else if (sourcePart instanceof ObfuscatedFontPart) {
					
				targetPart = new ObfuscatedFontPart(partName);
			
			} else if (sourcePart instanceof MetafileEmfPart) {
					
				targetPart = new MetafileEmfPart(partName);
			
			} else if (sourcePart instanceof MetafileWmfPart) {
					
				targetPart = new MetafileWmfPart(partName);
			
			} else if (sourcePart instanceof ImageBmpPart) {
					
				targetPart = new ImageBmpPart(partName);			
			
			} else if (sourcePart.getClass().getName().equals(strings[0])  ) {
				
				targetPart = new BinaryPart(partName);
				targetPart.setContentType( new ContentType( sourcePart.getContentType() ));
				targetPart.setRelationshipType(
						sourcePart.getRelationshipType());
			
			} else {
				// otherwise create a new instance of the same class
				targetPart = (BinaryPart)sourcePart.getClass().newInstance(); 
				// The no-argument instance gets the source's content type and relationship type
				// here, and its part name at the end of the method.
				targetPart.setContentType( new ContentType( sourcePart.getContentType() ));
				targetPart.setRelationshipType(
						sourcePart.getRelationshipType());
			}
			
			
		} catch (Exception e) {
			// Any failure above, such as a subclass without a public no-argument constructor, is
			// logged and replaced by a plain BinaryPart carrying the source's content and
			// relationship types.
			logger.error(strings[9]
					+ sourcePart.getClass().getName() );
			logger.warn(e.getMessage());
			logger.info(strings[10]);
			
			
			try {
				targetPart = new BinaryPart(partName);
				targetPart.setContentType( new ContentType( sourcePart.getContentType() ));
				targetPart.setRelationshipType(
						sourcePart.getRelationshipType());
				logger.info(strings[2]);
			} catch (InvalidFormatException e1) {
				logger.error(e1.getMessage(), e1);
				// Only a failure of this fallback reaches the caller.
				throw e1;
			}
			
		}
			
        // Clone binary parts internal state    
		ByteBuffer bb = sourcePart.getBuffer();
		// The array is sized to the limit, so the get needs the source buffer's position at zero;
		// reading also advances that position.
		byte[] contents = new byte[bb.limit()];
		bb.get(contents);

		// The bytes sit in a new array, so the target does not share the source's buffer.
		targetPart.setBinaryData(contents);
        
		logger.debug(strings[4]
				+ targetPart.getClass().getName() );
		
		try {
			// A fresh PartName built from the source's name string; a failure is only printed, and
			// the part is still returned.
			PartUtils.setPartName(targetPart, new PartName(
	        			sourcePart.getPartName().getName()));

		} catch (InvalidFormatException e) {
			e.printStackTrace();
		} 
        return targetPart;
    }
	
    /** Returns a copy of the JAXB part, with a deep copy of its content.
     */
    protected static JaxbXmlPart cloneJaxbXmlPart(JaxbXmlPart sourcePart) throws InvalidFormatException {
    	
    	// Chosen by instanceof for the known types, by exact class name for strings[1], and
    	// otherwise as a no-argument instance of the source's class.
    	JaxbXmlPart targetPart = null;
    	logger.debug(strings[8]
    			+ sourcePart.getClass().getName());
    	
    	PartName partName = sourcePart.getPartName();                        
	
    	try {    		
	
	    	if (sourcePart instanceof ComponentsPart) {
			    targetPart = new ComponentsPart(partName);
				
			} else if (sourcePart instanceof ConditionsPart) {
					
				targetPart = new ConditionsPart(partName);
			
			} else if (sourcePart instanceof QuestionsPart) {
					
				targetPart = new QuestionsPart(partName);
			
			} else if (sourcePart instanceof XPathsPart) {
					
				targetPart = new XPathsPart(partName);
				
			} else if (sourcePart.getClass().getName().equals(strings[1]) ) {
					
				// Use reflection to create the part
				
				Class<?> clazz = Class.forName(strings[13]);
				Constructor<?> constructor = clazz.getConstructor(
						partName.getClass());
				targetPart = (JaxbXmlPart) constructor.newInstance(partName);
			} else if (sourcePart instanceof DocPropsCoverPagePart) {

				targetPart = new DocPropsCoverPagePart(partName);
			} else if (sourcePart instanceof RelationshipsPart) {
				// Copies of a RelationshipsPart get no relationship type, unlike the final branch.
				targetPart = (JaxbXmlPart) sourcePart.getClass().newInstance();
			
			} else {
				// otherwise create a new instance of the same class
				targetPart = (JaxbXmlPart) sourcePart.getClass().newInstance(); 
				
				targetPart.setRelationshipType(
						sourcePart.getRelationshipType());
			}
			
		} catch (Exception e) {
			// Construction failures are logged and rethrown, with no fallback part as in
			// cloneBinaryPart.
			logger.error(e.getMessage(), e);
			throw new InvalidFormatException(e.getMessage(), e);
		}
		

    	
		// Deep copy the content, using the JAXBContext matching the part type
		if (sourcePart instanceof RelationshipsPart ) {
			// Relationships, custom XML properties and theme content are copied with a fixed JAXB
			// context; every other part goes through copyJaxbElement, which looks the context up
			// on the part.
			targetPart.setJaxbElement(
					XmlUtils.deepCopy(sourcePart.getJaxbElement() , 
							Context.jcRelationships) );
		} else if (sourcePart instanceof CustomXmlDataStoragePropertiesPart ) {
			targetPart.setJaxbElement(
					XmlUtils.deepCopy(sourcePart.getJaxbElement() , 
							Context.jcCustomXmlProperties) );
		} else if (sourcePart instanceof ThemePart ) {
			// Only the theme branch also sets the JAXB context on the target before the element.
			targetPart.setJAXBContext(Context.jcThemePart);
			targetPart.setJaxbElement(
					XmlUtils.deepCopy(sourcePart.getJaxbElement() , 
							Context.jcThemePart) );
		} else {    		
			copyJaxbElement(sourcePart, targetPart);
    	}
		
		
		logger.debug(strings[7]
				+ targetPart.getClass().getName() );
		
		try {
					
			// Naming failures are logged but not thrown, so the copy is returned even when
			// renaming fails.
			PartName newPartName = new PartName(
        			sourcePart.getPartName().getName());
	
            PartUtils.setPartName(targetPart, newPartName);					
        
		} catch (InvalidFormatException e) {

			logger.error(e.getMessage(), e);
		} 

        return targetPart;
    }
    

	/**
	 * Deep copies the JAXB content of sourcePart into targetPart and then its mc choice
	 * namespaces; shared by cloneJaxbXmlPart and cloneJaxbDmlPart.
	 */
	private static void copyJaxbElement(JaxbXmlPart sourcePart, JaxbXmlPart targetPart) throws InvalidFormatException {
		// for generic parts, we need to first guess the
    	// JAXB context ..
    	Method jaxbContextGetter = null;
    	Method[] methods = sourcePart.getClass().getMethods();
    	// There is no break, so if several public methods carry the name in strings[6], the last
    	// one returned by getMethods is used.
    	for (int i=0; i<methods.length; i++) {
    		if (methods[i].getName().equals(strings[6])) {
    			jaxbContextGetter = methods[i];
    		}
    	}
    	
    	// With no context getter the copy uses XmlUtils' default context; with one, the getter is
    	// invoked on the source and its context used.
    	if (jaxbContextGetter==null) {
    		targetPart.setJaxbElement(
        			XmlUtils.deepCopy(sourcePart.getJaxbElement()) );					    		
    	} else {
    		JAXBContext ctx;
    		try {
				ctx = (JAXBContext)jaxbContextGetter.invoke(sourcePart);
        		
				targetPart.setJaxbElement(
	    			XmlUtils.deepCopy(sourcePart.getJaxbElement(), ctx ) );					
			    
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				// Reflection and copy failures surface as InvalidFormatException with the cause
				// kept.
				throw new InvalidFormatException(e.getMessage(), e);
			} 
			
    	}
		
		// Copy the mc choice namespaces
    	if (sourcePart.getMcChoiceNamespaces().length()>0) {

    		// The list is split on spaces and each token added separately; runs of spaces give no
    		// empty tokens, so a list with a double space between a and b adds just a and b.
    		StringTokenizer st = new StringTokenizer(sourcePart.getMcChoiceNamespaces(), " ");
    		while (st.hasMoreTokens()) {
    			String mc = st.nextToken();    		
    			targetPart.addMcChoiceNamespace(mc);
    		}
    	}

	}
    
    protected static JaxbDmlPart cloneJaxbDmlPart(JaxbDmlPart sourcePart) throws InvalidFormatException {

    	JaxbDmlPart targetPart = null;
    	
    	PartName partName = sourcePart.getPartName();                        

    	logger.debug(strings[8]
    			+ sourcePart.getClass().getName());

    	try {    		
    		
    		// Only Chart is given the part name in its constructor and skips the relationship type
    		// copy; other classes are built with no arguments and get the type below.
    		if (sourcePart instanceof Chart) {
    			
    			targetPart = new Chart(partName);
    			
    		} else {
    			// otherwise create a new instance of the same class
    			targetPart = (JaxbDmlPart) sourcePart.getClass().newInstance(); 
    			
    			targetPart.setRelationshipType(
    					sourcePart.getRelationshipType());
    		}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new InvalidFormatException(e.getMessage(), e);
		}
    	
    	// DrawingML content always goes through the context getter lookup, with no fixed-context
    	// branches.
    	copyJaxbElement(sourcePart, targetPart);
		
		logger.debug(strings[4]
				+ targetPart.getClass().getName() );
		
		try {
					
			// As in the other clone methods, a naming failure is printed and the copy is still
			// returned.
			PartUtils.setPartName(targetPart, new PartName(
        			sourcePart.getPartName().getName()));					
        
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		} 
        return targetPart;
    }
    
    
    
    protected static XmlPart cloneXmlPart(XmlPart sourcePart) throws InvalidFormatException {

    	XmlPart targetPart = null;

    	logger.debug(strings[8]
    			+ sourcePart.getClass().getName());
    	
    	try {    		
    		
    		// DefaultXmlPart gets its name and content type from the source; other classes come
    		// from a public no-argument constructor and get their name only at the end.
    		if (sourcePart instanceof DefaultXmlPart) {
    			
    	        PartName partName = sourcePart.getPartName();
    			
    			targetPart = new DefaultXmlPart(partName);
    			targetPart.setContentType( new ContentType( sourcePart.getContentType() ));
    			
    		} else {
    			// otherwise create a new instance of the same class
    			targetPart = (XmlPart) sourcePart.getClass().newInstance(); 
    		}
			
			// The relationship type is copied in both branches.
			targetPart.setRelationshipType(
					sourcePart.getRelationshipType());
			
		} catch (Exception e) {
			throw new InvalidFormatException(e.getMessage(), e);
		}
    	
    	Document clonedDoc;		
    	try {
    		// cloneNode(true) copies the whole DOM tree, so the target shares no nodes with the
    		// source; the cast holds because cloning a Document node yields a Document.
    		clonedDoc = (Document) (sourcePart.getDocument()).cloneNode(true);
		} catch (Docx4JException e) {
			// A failure to read the source DOM is wrapped with a message from the table.
			throw new InvalidFormatException(strings[14], e);
		}    	

		targetPart.setDocument(clonedDoc);
		
		try {
					
			PartName partName = new PartName(
        			sourcePart.getPartName().getName());
	
            PartUtils.setPartName(targetPart, partName);					
        
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		} 
        return targetPart;
    }
    
    /** Class is known to be a CustomXmlDataStoragePart
     */
    protected static CustomXmlDataStoragePart cloneCustomXmlDataStoragePart(CustomXmlDataStoragePart sourcePart) throws InvalidFormatException {
    	
    	logger.debug(strings[5]
    			+ sourcePart.getClass().getName());
    	
    	PartName partName = sourcePart.getPartName();                        
		
    	// The target is always a plain CustomXmlDataStoragePart, even when the source is a
    	// subclass.
    	CustomXmlDataStoragePart targetPart = new CustomXmlDataStoragePart(partName);

    	// A new storage object takes the cloned DOM, so the target's data is independent of the
    	// source's.
    	CustomXmlDataStorage cx = new CustomXmlDataStorageImpl();
		
		Document clonedDoc;		
    	try {
    		clonedDoc = (Document) (sourcePart.getData().getDocument()).cloneNode(true);
    		cx.setDocument(clonedDoc);			
		} catch (Docx4JException e) {
			throw new InvalidFormatException(strings[3], e);
		}    	

    	// Data is set only after cloning succeeds; on failure the method throws before any target
    	// is returned.
    	targetPart.setData(cx);
				
		try {
					
			// A naming failure is only printed, as in the other clone methods.
			PartUtils.setPartName(targetPart, new PartName(
        			sourcePart.getPartName().getName()));

		} catch (InvalidFormatException e) {
			e.printStackTrace();
		} 
        return targetPart;
    }
    
}
