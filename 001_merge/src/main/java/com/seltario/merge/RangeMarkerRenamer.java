package com.seltario.merge;

import jakarta.xml.bind.JAXBElement;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.Docx4jProperties;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.CTPerm;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RangePermissionStart;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RangeMarkerRenamer {
	
	protected static Logger log; 
	
	Method startIdGetter = null;
	Method endIdGetter = null;
	

	protected void processRange(BlockRange range, Map<String, HeaderPart> headerParts, 
			 Map<String, FooterPart> footerParts) throws Exception {

		renameMarkers(range, 
				messages[0],
				messages[25],
				messages[2], 
				null, null);
		
		startIdGetter = null;
		endIdGetter = null;
		
		renameMarkers(range, 
				messages[18],
				messages[9],
				null, 
				headerParts, footerParts);
		
		startIdGetter = null;
		endIdGetter = null;
		
		renameMarkers(range, 
				messages[34],
				messages[15],
				null, null, null);
		
		
	}

	/**
	 * Removes each collected bookmark from its parent, together with
	 * the first end marker carrying the same id.
	 */
	private void unlinkMarkers(ElementCollector markerStuff,
			List<Object> originalRange,
			Map<String, HeaderPart> headerParts, 
			Map<String, FooterPart> footerParts) throws Exception {
		
		for (CTBookmark bookmarkStart : markerStuff.bookmarks) {
			BigInteger id = bookmarkStart.getId();
			try {
				
				List content; 
				if( bookmarkStart.getParent() instanceof List) {
					content = (List)bookmarkStart.getParent();
				} else if (bookmarkStart.getParent() instanceof SdtElement ) {
					content = ((SdtElement)bookmarkStart.getParent()).getSdtContent().getContent();
				} else {
					content = ((ContentAccessor)bookmarkStart.getParent()).getContent();
				}
				
				Object bookmarkStartInSdt = null;
				for (Object childBlock : content) {
					Object childO = XmlUtils.unwrap(childBlock);
					if (childO.equals(bookmarkStart)) {
						bookmarkStartInSdt = childBlock;
						break;
					}
				}
				if (bookmarkStartInSdt!=null) {
					content.remove(bookmarkStartInSdt);
				}
				
				
			} catch (ClassCastException e) {
				log.error(e.getMessage(), e);
			}
			
			for( Object endMarker : markerStuff.endMarkers) {
				
				if (endIdGetter==null) {
					endIdGetter = findIdGetter(endMarker);
				}

				try {

					BigInteger endId = invokeForId(endIdGetter, endMarker);

					if (id.compareTo(endId)!=0) {
						continue;
					}

					try {
						CTMarkupRange bookmarkEnd = (CTMarkupRange)endMarker;

						List content2; 
						if( bookmarkEnd.getParent() instanceof List) {
							content2 = (List)bookmarkEnd.getParent();
						} else if (bookmarkEnd.getParent() instanceof SdtElement ) {
							content2 = ((SdtElement)bookmarkEnd.getParent()).getSdtContent().getContent();
						} else {								
							content2 = ((ContentAccessor)bookmarkEnd.getParent()).getContent();
						}

						Object bookmarkEndInSdt = null;
						for (Object childBlock : content2) {
							Object childO = XmlUtils.unwrap(childBlock);
							if (childO.equals(bookmarkEnd)) {
								bookmarkEndInSdt = childBlock;
								break;
							}
						}
						if (bookmarkEndInSdt!=null) {
							content2.remove(bookmarkEndInSdt);
						}
					} catch (ClassCastException e2) {
						log.error(e2.getMessage(), e2);
					}
					
				} catch (ClassCastException e) {
					
					String name = invokeForStringId(endIdGetter, endMarker);
					if (!id.toString().equals(name)) {
						continue;
					}

					try {
						CTMarkupRange bookmarkEnd = (CTMarkupRange)endMarker;

						List content2; 
						if( bookmarkEnd.getParent() instanceof List) {
							content2 = (List)bookmarkEnd.getParent();
						} else if (bookmarkEnd.getParent() instanceof SdtElement ) {
							content2 = ((SdtElement)bookmarkEnd.getParent()).getSdtContent().getContent();
						} else {								
							content2 = ((ContentAccessor)bookmarkEnd.getParent()).getContent();
						}

						// the last matching child is the one removed
						Object bookmarkEndInSdt = null;
						for (Object childBlock : content2) {
							Object childO = XmlUtils.unwrap(childBlock);
							if (childO.equals(bookmarkEnd)) {
								bookmarkEndInSdt = childBlock;
							}
						}
						if (bookmarkEndInSdt!=null) {
							content2.remove(bookmarkEndInSdt);
						}
					} catch (ClassCastException e2) {
						log.error(e2.getMessage(), e2);
					}
					
				}
				
				
				// Only the first matching end marker
				markerStuff.endMarkers.remove(endMarker);
				break; 
			
			}
			
		}
		
		
		
	}
	
	private void renameMarkers(BlockRange range, 
			String startClassName, 
			String endClassName,
			String referenceClassName, 
			Map<String, HeaderPart> headerParts, 
			Map<String, FooterPart> footerParts) throws Exception {
			
		List list = range.getElements();
		
		
		// traverse the range, collecting the markers
		ElementCollector markerStuff = new ElementCollector(range.getUnderlyingPkg().getMainDocumentPart(), 
				startClassName, endClassName, referenceClassName);
		new TraversalUtil( list,  markerStuff  );
		
		
		List<ElementCollector> collectors = null;
		List<DocumentBuilder.PartHyperlinks> hyperlinksParts = new ArrayList<DocumentBuilder.PartHyperlinks>();
		if (startClassName.equals(messages[17])) {
			
			// ElementCollectors for the headers and footers
			collectors = collectCallbacks(headerParts, footerParts);
			
			if (Docx4jProperties.getProperty(messages[22], true)) {					
				
				// For main document part 			
				DocumentBuilder.PartHyperlinks partHyperlinks = new DocumentBuilder.PartHyperlinks(
						range.getUnderlyingPkg().getMainDocumentPart());
				hyperlinksParts.add(partHyperlinks);
				new TraversalUtil( list,  partHyperlinks  );
				
				// For each header part
				for (HeaderPart part : headerParts.values() ) {
					DocumentBuilder.PartHyperlinks partHyperlinks2 = new DocumentBuilder.PartHyperlinks(part);
					hyperlinksParts.add(partHyperlinks2);
					new TraversalUtil( part.getContent(),  partHyperlinks2  );
				}

				// For each footer part
				for (FooterPart part : footerParts.values() ) {
					DocumentBuilder.PartHyperlinks partHyperlinks2 = new DocumentBuilder.PartHyperlinks(part);
					hyperlinksParts.add(partHyperlinks2);
					new TraversalUtil( part.getContent(),  partHyperlinks2  );
				}
				
				
			} 

			
			unlinkMarkers(markerStuff, list, headerParts, footerParts);
			
		}
		
		// Now the element collector is populated, lets work on the markers...
		
		int i = 0;
		
		// init the entries
		HashMap<Object, MarkerEntry> markerMap = new HashMap<Object, MarkerEntry>();
				
		for (Object o : markerStuff.startMarkers) {
			i++;
			
			if (startIdGetter==null) {
				startIdGetter = findIdGetter(o);
			}
			Object id;
			try {

				id = invokeForId(startIdGetter, o);
				log.debug(messages[39] + describe(id));
				
			} catch (ClassCastException e) {
				log.debug(messages[38]);
				
				id = invokeForStringId(startIdGetter, o) ;
								
			}						
			
			MarkerEntry entry = new MarkerEntry();
			entry.startElement = o;
			entry.value = id;
			

			if (o instanceof CommentRangeStart) {
				entry.id = ((BigInteger)id).longValue();
			} else {
				entry.id = range.index * 100000 + i;
			}
			
			if (markerMap.containsKey(id)) {
				log.warn(messages[43] + describe(id));
			}
			markerMap.put(id, entry);
			
		}
		
		
		
		
		for (Object o : markerStuff.endMarkers) {

			if (endIdGetter==null) {
				endIdGetter = findIdGetter(o);
			}
			Object key;
			try {
				key = invokeForId(endIdGetter, o);
			} catch (ClassCastException e) {
				key = invokeForStringId(endIdGetter, o);
			}
			
			MarkerEntry entry = markerMap.get(key);
			if (entry==null) {
				
				// Our rendition has an end, but no start
				
				++i;
				
				log.debug(messages[40]);
				
				
				entry = new MarkerEntry();
				entry.startElement = null;
				entry.endElement = o;
				entry.value = key;
				if (o instanceof CommentRangeEnd) {
					entry.id = ((BigInteger)key).longValue();
				} else {
					entry.id = range.index * 100000 + i;
				}
				markerMap.put(key, entry);					
					
			} else {
			
				if (entry.endElement!=null) {
					log.warn(messages[14] + describe(key) );
				}
				
				entry.endElement = o;
			}
			
		}

		if (referenceClassName!=null) {
			
			// Comment references without a matching entry get one of their own
			for (Object o : markerStuff.references) {
				
				R.CommentReference ref = (R.CommentReference)o;
				BigInteger id = ref.getId();
				MarkerEntry entry = markerMap.get(id);
				
				if (entry==null) {
												
					i++;
					
					log.debug(messages[10]);
					
					entry = new MarkerEntry();
					entry.startElement = null;
					entry.endElement = null;
					if (entry.reference!=null) {
						log.warn(messages[29] + describe(id));
					}
					entry.reference = ref;
					entry.value = id;
					entry.id = id.longValue();
					
					markerMap.put(id, entry);					
						
				} else {
					
					
					if (entry.reference!=null) {
						// sanity check
						log.warn(messages[4] + describe(id) );
					}
					
					entry.reference = ref;
				}

			}
		}
		
		
        for (MarkerEntry entry : markerMap.values()) {

			if (entry.startElement==null ) {
				
				log.debug(messages[13] + startClassName);
				
				if (startClassName.equals(messages[24])  ) {
					
					RangePermissionStart permStart = Context.getWmlObjectFactory().createRangePermissionStart();
					permStart.setId("" + entry.id);						
					
					JAXBElement<RangePermissionStart> wrapped =  Context.getWmlObjectFactory().createBodyPermStart(permStart) ;
					list.add(0, wrapped);
					
				} else if ( startClassName.equals(messages[17]) ) {

						Object element = createElement(startClassName, entry.id);
						list.add(0, element);
						if (element instanceof CTBookmark) {
							String newName = "" + range.index + messages[6] + entry.id;

							((CTBookmark)element).setName(newName);							
							log.info(messages[41] + newName );
						}
					
				} else {					
					list.add(0, createElement(startClassName, entry.id) );
				}
				
			} else {				
				
				// Mark the start			
				if(startClassName.equals(messages[24])) {
					((RangePermissionStart)entry.startElement).setId("" + entry.id);
				} else if ( startClassName.equals(messages[17] )) {
						
						Method setIdM = findIdSetter(entry.startElement);
						setIdM.invoke(entry.startElement, BigInteger.valueOf(entry.id) );
						
						if (Docx4jProperties.getProperty(messages[28], true) ) {
							String oldName = ((CTBookmark)entry.startElement).getName();
						
							String newName =oldName + range.index;
							((CTBookmark)entry.startElement).setName(newName);
							
							// rename the references to the old name
							replaceText(markerStuff, oldName, newName);
							
							// likewise in the header and footer parts
							for ( ElementCollector collector : collectors ) {
								replaceText(collector, 
										oldName, newName);
							}
							
							// and in the hyperlinks
							for (DocumentBuilder.PartHyperlinks hyperlinkSearch : hyperlinksParts  ) {
								if (log.isDebugEnabled()) {
									log.debug(messages[33] + oldName + messages[1] + hyperlinkSearch.part.getPartName());
								}
								
								updateHyperlinks(hyperlinkSearch, oldName, newName);
							}		
						}
						
				} else {
					findIdSetter(entry.startElement).invoke(entry.startElement, BigInteger.valueOf(entry.id) );
				}
			}
			
			// Mark the end			
			if (entry.endElement==null) {
				log.debug(messages[36] + endClassName);
				if (endClassName.equals(messages[21]) ) {
					CTMarkupRange bookmarkEnd = Context.getWmlObjectFactory().createCTMarkupRange();
					bookmarkEnd.setId(BigInteger.valueOf(entry.id));
					JAXBElement<CTMarkupRange> wrapped =  Context.getWmlObjectFactory().createBodyBookmarkEnd(bookmarkEnd) ;
					list.add(wrapped);						
					
				} else if (endClassName.equals(messages[16])) {
					CTPerm perm = Context.getWmlObjectFactory().createCTPerm();
					perm.setId("" + entry.id);	
					JAXBElement<CTPerm> wrapped =  Context.getWmlObjectFactory().createBodyPermEnd(perm) ;
					list.add(wrapped);						
					
				} else {
					Object element = createElement(endClassName, entry.id);
					entry.endElement = (CommentRangeEnd)element;	
					list.add((CommentRangeEnd)element);
				}
			} else if (endClassName.equals(messages[21])) {
				((CTMarkupRange)entry.endElement).setId(BigInteger.valueOf(entry.id));
									
			} else if (endClassName.equals(messages[16])) {
				((CTPerm)entry.endElement).setId("" + entry.id);	
				
			} else {
				((CommentRangeEnd)entry.endElement).setId(BigInteger.valueOf(entry.id));
			}
			
			if (referenceClassName!=null && entry.reference==null) {
				
				// Create the comment reference
				R r = Context.getWmlObjectFactory().createR();
				R.CommentReference ref = Context.getWmlObjectFactory().createRCommentReference();
				ref.setId(BigInteger.valueOf(entry.id));
				r.getContent().add(ref);
				
				if (log.isDebugEnabled() ) {
					log.debug(messages[11] + XmlUtils.marshaltoString(r));
				}
				
				Object parentO = ((CommentRangeEnd)entry.endElement).getParent();
				
				if (parentO==null) {
					
					// Make up a paragraph
					
					P crP = new P();
					crP.getContent().add(r);  
					
					// Add it
					list.add(crP);
					
				} else {
					
					// put it in the same P as the end element
					((P)parentO).getContent().add(r);
				}
				
				
			}
			
			
		}

	}

	private void updateHyperlinks(
			DocumentBuilder.PartHyperlinks hyperlinkSearch, 
			String oldName, String newName) {
		
		for (Object o : hyperlinkSearch.hyperlinks) {
			P.Hyperlink h = (P.Hyperlink)o;
			
			String anchor = h.getAnchor();
			if (anchor!=null && h.getAnchor().equals(oldName)) {
				h.setAnchor(newName);		
				if (log.isDebugEnabled() ) {
					log.debug(messages[19] + newName);
				}
			}
			
			
			String id = h.getId();
			if (id!=null) {
				Relationship r = hyperlinkSearch.part.getRelationshipsPart().getRelationshipByID(h.getId()); 
				if( r.getTarget().equals( "" + oldName ) ) {
					if (log.isDebugEnabled()) {
						log.debug(messages[7] + r.getTarget() + messages[5] + newName);
					}
					r.setTarget( "" + newName );
				}
			}				
		}	
	}

	
	private String describe(Object bi) {
		if (bi instanceof String) {
			return (String)bi;
		} else if (bi instanceof BigInteger) {
			return ((BigInteger)bi).toString();
		}
		log.error(messages[8] + bi.getClass().getName());
		return bi.toString();
	}
	
	
	private static Method findIdGetter(Object o) throws Exception {
				
		Method[] methods = o.getClass().getMethods();
		for (int i=0; i<methods.length; i++) {
			if (methods[i].getName().equals(messages[35]) ) {
				return methods[i];
			}			
		}
		
		log.error(messages[27] + o.getClass().getName());
		return null;
	}

	private static Method findIdSetter(Object o) throws Exception {

		Method[] methods = o.getClass().getMethods();
		for (int i=0; i<methods.length; i++) {
			if (methods[i].getName().equals(messages[20]) ) {
				return methods[i];
			}			
		}
		
		log.error(messages[37] + o.getClass().getName());
		return null;
	}
	
	private static BigInteger invokeForId(Method m, Object obj) throws Exception {
		if (m==null) return null;
		return (BigInteger)m.invoke(obj);
	}
	private static String invokeForStringId(Method m, Object obj) throws Exception {
		if (m==null) return null;
		return (String)m.invoke(obj);
	}
	
	/**
	 * Creates an element via the WML ObjectFactory and sets its id.
	 * @param localName
	 * @param id
	 * @return the new element
	 * @throws Exception
	 */
	private static Object createElement(String localName, Object id) throws Exception {
		 ObjectFactory factory = Context.getWmlObjectFactory();
		 
		 log.debug(messages[30] + localName);
		 Method m = factory.getClass().getDeclaredMethod(messages[23] + localName);
		 Object o = m.invoke(factory);		 
		 
		 Method setId = findIdSetter(o);
		 if (setId==null) {
				log.error(messages[44] + o.getClass().getName() );
			} else {
				log.debug(messages[31] + o.getClass().getName() );
			}

		 Class type = setId.getParameterTypes()[0];
		 Object setIdValue = convertValue(id, type); 
		 setId.invoke(o, setIdValue);
		 
		 return o;
	}

	
	private static Object convertValue(Object o, Class type) throws Docx4JException {
		if (type.isAssignableFrom(o.getClass() )) {
			return o;
		} else if (type==BigInteger.class) {
			if (o instanceof Long) {
				return BigInteger.valueOf( ((Long)o).longValue());				
			}
		}
		throw new Docx4JException(messages[32] + o.getClass().getName() + messages[26] + type.getName() );
	}
	
	static class ElementCollector extends TraversalUtil.CallbackImpl {
			
		ElementCollector(JaxbXmlPart part,
				String startClassName, 
				String endClassName,
				String referenceClassName) {
			
			this.part=part;
						
			this.startClassName = constants[0] + startClassName;
			this.endClassName = constants[3] + endClassName;
			this.referenceClassName = constants[3] + referenceClassName;
			
		}

		List<Object> startMarkers=new ArrayList<Object>();
		List<Object> endMarkers=new ArrayList<Object>();
		List<Object> references=new ArrayList<Object>();
		List<CTBookmark> bookmarks=new ArrayList<CTBookmark>();

		JaxbXmlPart part;		

		String startClassName;
		String endClassName;
		String referenceClassName;

		@Override
		public List<Object> apply(Object o) {

			if (o.getClass().getName().equals(startClassName)) {
				
				if (o instanceof CTBookmark) {
					
					CTBookmark bookmark = (CTBookmark)o;
					
					if (bookmark.getName().equals(constants[4]))  {
						bookmarks.add(bookmark);
					} else {					
						startMarkers.add(o);
					}
					
				} else {
					startMarkers.add(o);
				}
				
			} 
			
			if (o.getClass().getName().equals(endClassName)) {
				endMarkers.add(o);
			}

			if (o.getClass().getName().equals(referenceClassName)) {
				references.add(o);	
				return null;
			}
			
			// Being a JAXB Element, the name will be a QName, and we'll have
			// to ignore its namespace
			if (startClassName.equals(constants[5] )) {				
				if ( o instanceof JAXBElement) {					
					if (((JAXBElement)o).getName().getLocalPart().equals(constants[1]) ) {
						references.add(XmlUtils.unwrap(o));
					}
				}				
			} 	

			return null;
		}			
	        
		
        /**
         * Walks the JAXB element tree rooted at parent; JAXB elements
         * with a particular local name are passed on still wrapped.
         * @param parent
         */
        public void walkJAXBElements(Object parent) { 
        	
            List children = getChildren(parent);
            if (children == null) {
                return;
            }
            
            for (Object child : children) {
                
                if (!(child instanceof JAXBElement
                		&& ((JAXBElement)child).getName().getLocalPart().equals(constants[2]))) {
                	child = XmlUtils.unwrap(child);
                }
                apply(child);
                if (shouldTraverse(child)) {                     
                    walkJAXBElements(child);
                }
            }
        }         

		private static final String[] constants;

		// The strings are stored encoded and decoded once here
		static {
			String[] decoded = new String[6];
			int count = 0;
			String encoded = "";
			int length = "".length();
			int partLength = 15;
			int pos = -1;
			boolean lastSegment = false;
			while (length > 0) {
				pos++;
				char[] chars = encoded.substring(pos, pos + partLength).toCharArray();
				int k = 0;
				do {
					int key;
					switch (k % 7) {
					case 0:
						key = 72;
						break;
					case 1:
						key = 25;
						break;
					case 2:
						key = 22;
						break;
					case 3:
						key = 117;
						break;
					case 4:
						key = 20;
						break;
					case 5:
						key = 65;
						break;
					default:
						key = 58;
						break;
					}
					chars[k] = (char) (chars[k] ^ key);
					k++;
				} while (k < chars.length);
				decoded[count++] = new String(chars).intern();
				if ((pos += partLength) < length) {
					partLength = encoded.charAt(pos);
					continue;
				}
				if (lastSegment) {
					break;
				}
				encoded = "";
				length = "".length();
				partLength = '\u0007';
				pos = -1;
				lastSegment = true;
			}
			constants = decoded;
		}

	}
	

    protected static void replaceText(ElementCollector collector, String existing, String replacement) {
		
		for(Object o : collector.references) {
			Text bkt = (Text)o;
			
			String bktValue = bkt.getValue();
			if (bktValue.contains(messages[42]) ) {
				
				if (bktValue.contains(" " + existing + " ")) {
					
					bkt.setValue(bktValue.replace(" " + existing + " ", " " + replacement + " "));
					
				}
			}
		}
    }

	private static List<ElementCollector> collectCallbacks(Map<String, HeaderPart> headerParts, 
			 Map<String, FooterPart> footerParts) throws InvalidFormatException {
		
		List<ElementCollector> list = new ArrayList<ElementCollector>();

		// Header parts
		for (HeaderPart part : headerParts.values() ) {
			
			ElementCollector callback = new ElementCollector(part,
					messages[17], messages[3], null);
			
			list.add(callback);
			new TraversalUtil( part.getJaxbElement().getEGBlockLevelElts(), 
					callback);
		}
		
		// Footer parts
		for (FooterPart part : footerParts.values() ) {
			
			ElementCollector callback = new ElementCollector(part,
					messages[17], messages[12], null);
			list.add(callback);
			new TraversalUtil( part.getJaxbElement().getEGBlockLevelElts(), 
					callback);

		}
		return list;
	}
	
	/**
     * Entry for one marker id
     */
    private static class MarkerEntry {
      
        Object value;
        
        long id;
        
        Object startElement;
        
        Object endElement;
        R.CommentReference reference;
       
    }


    private static final String[] messages;

    // The strings are stored encoded and decoded once here
    static {
        String[] decoded = new String[45];
        int count = 0;
        String encoded = "";
        int length = "".length();
        int partLength = 17;
        int pos = -1;
        boolean lastSegment = false;
        while (length > 0) {
            pos++;
            char[] chars = encoded.substring(pos, pos + partLength).toCharArray();
            int k = 0;
            do {
                int key;
                switch (k % 7) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 60;
                    break;
                case 4:
                    key = 17;
                    break;
                case 5:
                    key = 122;
                    break;
                default:
                    key = 64;
                    break;
                }
                chars[k] = (char) (chars[k] ^ key);
                k++;
            } while (k < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += partLength) < length) {
                partLength = encoded.charAt(pos);
                continue;
            }
            if (lastSegment) {
                break;
            }
            encoded = "";
            length = "".length();
            partLength = '"';
            pos = -1;
            lastSegment = true;
        }
        messages = decoded;
        log = LoggerFactory.getLogger(RangeMarkerRenamer.class);
    }

        
}
