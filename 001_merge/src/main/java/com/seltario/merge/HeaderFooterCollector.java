/*
 * Collects the header and footer references found in a docx4j WordprocessingML tree. A
 * TraversalUtil walk calls getChildren to decide where to descend and apply on each node reached;
 * apply appends HeaderReference and FooterReference nodes to two lists that callers read once the
 * walk ends. getChildren limits the walk: text is a leaf, paragraphs lead only to their section
 * properties, and structured document tags are opened through reflection, with a generic
 * reflective lookup as the last resort.
 */
package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HeaderReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderFooterCollector extends TraversalUtil.CallbackImpl {

	protected static Logger log = LoggerFactory.getLogger(HeaderFooterCollector.class);

	/**
	 * Both lists keep every match in visit order, duplicates included, and are never cleared, so a
	 * second traversal with the same instance appends to them.
	 */
	List<HeaderReference> headers = new ArrayList<HeaderReference>();
	List<FooterReference> footers = new ArrayList<FooterReference>();

	/**
	 * Holds the ten method and type names used by the reflective lookups in getChildren, filled
	 * once by the static block below.
	 */
	private static final String[] STRINGS;

	static {
		String[] decoded = new String[10];
		int count = 0;
		// Each call returns the next free index, so the second call keeps filling the array where
		// the first stopped.
		count = decodeChunks("", 15, decoded, count);
		count = decodeChunks("", 21, decoded, count);
		STRINGS = decoded;
	}

	// Splits the encoded text into length-prefixed chunks and decodes each one into out.
	private static int decodeChunks(String encoded, int firstLength, String[] out, int count) {
		// The first chunk is firstLength chars long, and each later chunk's length is the char
		// code just after the previous chunk. With firstLength 3, chars 0 to 2 form a chunk, char
		// 3 gives the next length, and the next chunk starts at 4.
		int chunkLength = firstLength;
		int pos = -1;
		while (pos + 1 < encoded.length()) {
			pos++;
			out[count++] = decode(encoded.substring(pos, pos + chunkLength));
			pos += chunkLength;
			if (pos >= encoded.length()) {
				return count;
			}
			chunkLength = encoded.charAt(pos);
		}
		return count;
	}

	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Each char is XORed with a key that repeats every seven positions, and the result is
			// interned so equal names share one instance.
			chars[i] = (char) (chars[i] ^ keyAt(i));
		}
		return new String(chars).intern();
	}

	private static int keyAt(int index) {
		// For example, index 8 gives 8 % 7 = 1, so the key is 71.
		switch (index % 7) {
			case 0:
				return 79;
			case 1:
				return 71;
			case 2:
				return 114;
			case 3:
				return 6;
			case 4:
				return 85;
			case 5:
				return 37;
			default:
				return 105;
		}
	}

	public List<Object> apply(Object o) {
		
		// Matches by instanceof, and every other node type is ignored.
		if (o instanceof HeaderReference) {
        	headers.add( (HeaderReference)o);
		} else if (o instanceof FooterReference) {
        	footers.add( (FooterReference)o);
		}
		
		
        
        return null;
    }
	
    @Override
    public List<Object> getChildren(Object o) {
    	
    	// Text is a leaf, so the walk stops there.
    	if (o instanceof org.docx4j.wml.Text) {
    	    return null; 
    	} else if (o instanceof java.util.List) {
    		return (List<Object>)o;
    	} else if (o instanceof org.docx4j.wml.P ) {  
    		
    		org.docx4j.wml.P p = (org.docx4j.wml.P) o;
    		
    		// Only a paragraph that carries section properties has anything to visit, because
    		// header and footer references live there.
    		if (p.getPPr()==null) {
    			return null;
    		} else if (p.getPPr().getSectPr()!=null) {
    			// visit the paragraph's section properties, which hold its header/footer refs
        		List<Object> result = new ArrayList<Object>();
        		result.add(p.getPPr().getSectPr() );
        		return result;
    		} else {
    			return null;
    		}
    	} else if (o instanceof org.docx4j.wml.SectPr ) {
		    	        		
    		List<Object> result = new ArrayList<Object>();
    		// The references come back in their declared order, so apply records them in that
    		// order.
    		result.addAll(((org.docx4j.wml.SectPr) o).getEGHdrFtrReferences());

    		return result;
    		
    	} else if (o instanceof org.docx4j.wml.SdtBlock) {

    		// the content is reached by reflection; on failure the generic lookup below is tried
    		try {
				// The content is fetched through the no-argument method named by STRINGS[2]. Its
				// list getter is then chosen by whether that method's return type name contains
				// STRINGS[0]. Any exception is printed, and the generic lookup below runs instead.
				Method method = o.getClass().getMethod(STRINGS[2]);
				Object content = method.invoke(o);				
				
				Method listGetter;
				if (method.getReturnType().getName().contains(STRINGS[0])){
					listGetter = content.getClass().getMethod(STRINGS[3]);
				} else {
					listGetter = content.getClass().getMethod(STRINGS[9]);
				}
				
				return (List<Object>)listGetter.invoke(content);
				
    		} catch (Exception e) {
				e.printStackTrace();
			}
    	} else if (o instanceof org.docx4j.wml.SdtContentBlock) {
    		
    		return ((org.docx4j.wml.SdtContentBlock)o).getEGContentBlockContent();
    		
    	} else if (o instanceof org.docx4j.wml.SdtRun) {

    		// the content is reached by reflection; on failure the generic lookup below is tried
    		try {
				// Works the same way as the block-level tag, with its own names.
				Method method = o.getClass().getMethod(STRINGS[5]);
				Object content = method.invoke(o);				
				
				Method listGetter;
				if (method.getReturnType().getName().contains(STRINGS[6])){
					listGetter = content.getClass().getMethod(STRINGS[4]);
				} else {
					listGetter = content.getClass().getMethod(STRINGS[1]);
				}
				
				return (List<Object>)listGetter.invoke(content);
				
    		} catch (Exception e) {
				e.printStackTrace();
			}
    	} else if (o instanceof org.docx4j.wml.Body) {
    		
		    return ((org.docx4j.wml.Body)o).getEGBlockLevelElts();
			
    	}

		// Fall back to the first declared method whose return type matches
		try {
			// Only methods declared on the node's own class are checked, in the order the
			// reflection API returns them, and the first match is called with no arguments.
			for (Method method : o.getClass().getDeclaredMethods() ) {
    			if (method.getReturnType().getName().equals(STRINGS[7]) ) 
    			{
    				return (List<Object>) method.invoke(o);
    			}            					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
        // Getting here means no children were found, so the node is treated as a leaf.
        log.debug(STRINGS[8] + o.getClass().getName() );
        return null;
    }

}
