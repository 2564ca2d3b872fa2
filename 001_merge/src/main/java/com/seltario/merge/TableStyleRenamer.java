package com.seltario.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.StyleUtil;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.Jc;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableStyleRenamer  {

	protected static Logger logger = LoggerFactory.getLogger(TableStyleRenamer.class);
	
	/**
	 * Create a callback to walk the object tree depth first (preorder), 
	 * resolving styles and renaming as necessary.
	 */
	public static class StyleRenameCallback extends TraversalUtil.CallbackImpl {
		
		// Encoded string table, decoded once when the class is loaded
		private static final String[] STRINGS;
		
		static {
			String[] decoded = new String[39];
			int count = 0;
			String data = "";
			char chunkLength = '\b';
			boolean secondPart = false;
			int pos = 0;
			while (pos < data.length()) {
				char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
				int i = 0;
				do {
					int key;
					switch (i % 7) {
						case 0:
							key = 10;
							break;
						case 1:
							key = 92;
							break;
						case 2:
							key = 45;
							break;
						case 3:
							key = 113;
							break;
						case 4:
							key = 121;
							break;
						case 5:
							key = 32;
							break;
						default:
							key = 123;
							break;
					}
					chars[i] = (char) (chars[i] ^ key);
					i++;
				} while (i < chars.length);
				decoded[count++] = new String(chars).intern();
				
				// Each further chunk is preceded by its length
				pos += chunkLength;
				if (pos < data.length()) {
					chunkLength = data.charAt(pos);
					pos++;
				} else if (!secondPart) {
					secondPart = true;
					data = "";
					chunkLength = '\u001b';
					pos = 0;
				} else {
					break;
				}
			}
			STRINGS = decoded;
		}
		
		boolean inTable = false;
		
		public void indexStyles(Styles styles) {
			
	        stylesById = new HashMap<String, Style>();
	        stylesByNewId = new HashMap<String, Style>();
	        
	        for (Style s : styles.getStyle() ) {
	        	stylesById.put(s.getStyleId(), s);
	        }	        
		}
		
		// Callback will refer to its containing Styles
		private Styles styles;
		public void setStyles(Styles styles) {
			this.styles = styles;
		}
		
        /**
         * Map styleIds to Style objects.  
         * <p>
         * This Map is initially populated from the Styles part
         * in the package, but Style objects added to the Styles
         * part are not added to this map.
         */
        private Map<String, Style> stylesById = null;
        /**
         * Map generated (or reused) styleIds to their Style objects. 
         */
                
        private HashMap<String, Style> stylesByNewId = null;
        
		private String stylePrefix = STRINGS[29];
		public void setStylePrefix(String stylePrefix) {
			this.stylePrefix = stylePrefix;
		}
        
        public int counter;
        
        // Set by resolveStyleId() when the default style is resolved
		private Style currentStyle = null;
		
		public Style getCurrentStyle() {
			return currentStyle;
		}
		
        /**
         * Styles generated so far; an equivalent one is reused 
         * rather than generating another.
         */
        private Set<Style> generatedStyles = null; 
		
		public Set<Style> getGeneratedStyles() {
			return generatedStyles;
		}
		public void setGeneratedStyles(Set<Style> generatedStyles) {
			this.generatedStyles = generatedStyles;
		}
		
		/**
		 * Maps generated styleIds to the ids of matching styles 
		 * which are used instead.
		 */
        private HashMap<String, String> renamedIds = new HashMap<String, String>();
		
        /**
         * Set by apply
         */
        private String paragraphStyleId = null;
        
        private Style getCachedStyle() {
        	if (cachedStyle!=null) return cachedStyle;
        	
        	cachedStyle = stylesByNewId.get(paragraphStyleId);
        	if (cachedStyle==null) {
				logger.warn(STRINGS[10]);
				if (paragraphStyleId != null) {
					logger.debug(STRINGS[28] + paragraphStyleId);
				} else {
					logger.debug(STRINGS[7] + paragraphStyleId);				
				}
        	}

        	return cachedStyle;	
        }
        
        private Style cachedStyle = null;
        
		private boolean paragraphRenamed = false;		
		
		String defaultStyleId;
		
	    // A stack of Tbls (in case there are nested tables)
	    private LinkedList<Tbl> tableStack = new LinkedList<Tbl>();
		
		public List<Object> apply(Object o) {

			if (o instanceof P) {				

				P p = (P)o;
				PPr pPr = p.getPPr();
				if (pPr == null) {
					p.setPPr(Context.getWmlObjectFactory().createPPr());
					pPr = p.getPPr();
				} 
				
				if (pPr.getPStyle()==null) {
					pPr.setPStyle(Context.getWmlObjectFactory().createPPrBasePStyle());
				}
								
				paragraphStyleId = p.getPPr().getPStyle().getVal();
				if (paragraphStyleId==null) {
					paragraphStyleId = defaultStyleId;
					p.getPPr().getPStyle().setVal(paragraphStyleId);
				}
				
				if (tableStack.size()>0) {
					
					if (paragraphStyleId.equals(defaultStyleId)) {						
						
						logger.debug(STRINGS[18]);
						
						paragraphRenamed=true;
						paragraphStyleId = resolveStyleId(paragraphStyleId, STRINGS[26]);					
						p.getPPr().getPStyle().setVal(paragraphStyleId);
						
						// Unless the paragraph has its own jc, it may get the style's jc
						boolean jcRetain = false;
						Jc jc = null;
						
						// jc directly on the paragraph?
						if (p.getPPr().getJc()!=null ) {								
							logger.debug(STRINGS[36]);
						} else {
							Style cachedStyle = getCachedStyle();
							if (cachedStyle.getPPr()!=null 
									&& cachedStyle.getPPr().getJc()!=null
									&& cachedStyle.getPPr().getJc().getVal()!=null ) {
								jc = cachedStyle.getPPr().getJc();
								jcRetain = true;
							}
						}
						
						if (jcRetain) {
						
							// The table might say the paragraph has a specific jc
							TblPr tblPr = tableStack.peek().getTblPr();
							if (tblPr!=null && tblPr.getTblStyle()!=null
									&& tblPr.getTblStyle().getVal()!=null) {
								
								// ok, we have a style ID!
								String styleId = tblPr.getTblStyle().getVal();

								// Get the Style
								Style s = stylesById.get(styleId);
								if (s==null) {
									logger.debug(STRINGS[37], styleId);
								} else if (s.getPPr()!=null 
										&& s.getPPr().getJc()!=null) {
									jcRetain = false; // the table style's jc applies
								}
							}
							
							if (jcRetain) {
								logger.debug(STRINGS[4]);
								p.getPPr().setJc(jc);
							}
						} 
					} else if (!inTable) {					
						p.getPPr().getPStyle().setVal(resolveStyleId(paragraphStyleId, STRINGS[25]));
					} 
				
				} 
				
				return null;
				
			} else if (o instanceof R) {
				
				R run = (R)o;
				RPr rPr = run.getRPr();
				if (rPr==null) {
					run.setRPr(Context.getWmlObjectFactory().createRPr());
					rPr = run.getRPr();
				}
				RStyle rStyle = rPr.getRStyle();
				if (rStyle!=null && tableStack.size()>0) {
					// all table contents must generate new styles!
					rStyle.setVal(resolveStyleId(rStyle.getVal(), STRINGS[5]));
				}
				
				if (tableStack.size()<=0) {
					return null;
				}
				if (!paragraphRenamed) {
					logger.debug(STRINGS[2], paragraphStyleId, defaultStyleId);
					return null;
				}				
				

				Style cachedStyle = getCachedStyle();
				
				boolean szRetain = false;
				HpsMeasure sz = null;
				
				// Without a direct sz on the run, it may get the style's sz
				if (run.getRPr().getSz()==null 
						|| run.getRPr().getSz().getVal()==null) {								
					if (cachedStyle.getRPr()!=null 
							&& cachedStyle.getRPr().getSz()!=null
							&& cachedStyle.getRPr().getSz().getVal()!=null ) {
						sz = cachedStyle.getRPr().getSz();
						szRetain = true;
						logger.debug(STRINGS[23]);
					}
				}
				
				if (szRetain) {
				
					// The table might say the run has a specific sz
					TblPr tblPr = tableStack.peek().getTblPr();
					if (tblPr!=null && tblPr.getTblStyle()!=null
							&& tblPr.getTblStyle().getVal()!=null) {
						
						// ok, we have a style ID!
						String styleId = tblPr.getTblStyle().getVal();

						// Get the Style
						Style s = stylesById.get(styleId);
						if (s==null) {
							logger.debug(STRINGS[22], styleId);
						} else if (s.getRPr()!=null
								&& s.getRPr().getSz()!=null) {
							szRetain = false; // the table style's sz applies
						}
					}
					
					if (szRetain) {
						run.getRPr().setSz(sz);
					}				
				} 
			}
			return null;
		}
		
		@Override
		public boolean shouldTraverse(Object o) {
			
			if  (o instanceof P ) {
				if ( !inTable ) return true;
			}
			return true;
		}
		
	    public void walkJAXBElements(Object parent) {
	        
	        List children = getChildren(parent);
	        if (children != null) {
	            
	            for (Object o : children) {
	                
	            	o = XmlUtils.unwrap(o);
	            	
	            	apply(o);
	            	
                	if (o instanceof Tbl) {
                		tableStack.push( (Tbl)o );
                	}
	            	
	                if (shouldTraverse(o)) {
	                    walkJAXBElements(o);
	                }
	                    
                	if (o instanceof P ) {
                		// We're done with this paragraph 
                		cachedStyle=null;
                		paragraphRenamed=false;
                	}
                	
                    if (o instanceof Tbl) {
                		tableStack.pop();
                	}
	            }            
	        }
		}

		private String resolveStyleId(String styleId, String type) {
			
			if (logger.isDebugEnabled() ) {
				if (styleId==null) {
					
					logger.warn(STRINGS[6]);
					
				} else if (styleId.equals(defaultStyleId) ) {
					logger.debug(STRINGS[38] + styleId);
				} else {
					logger.debug(styleId);
				}
			}
			
			// Generate styleId
			String newStyleId = styleId + STRINGS[35] + stylePrefix + this.counter;
			
			// Already seen in this subtree?
			if (logger.isDebugEnabled() ) {
				logger.debug(STRINGS[20], newStyleId);
			}
			Style done = stylesByNewId.get(newStyleId);
			if (done != null) {
				logger.debug(STRINGS[31]);
				return newStyleId;
			}
			
			String mappedId = renamedIds.get(newStyleId);
			if (mappedId != null) {
				if (logger.isDebugEnabled() ) {
					logger.debug(STRINGS[3] + mappedId);
				}				
				return mappedId;
			}				
						
			// Collect the style and the styles it is based on
			final List<Style> styleChain = new ArrayList<Style>();
			String currentStyleId = styleId;
			do {
				Style style = stylesById.get(currentStyleId);
				if (style==null) {
					logger.warn(STRINGS[27] + currentStyleId);
					currentStyleId=null;
				} else {
					styleChain.add(style);
					Style.BasedOn bo = style.getBasedOn();
					if (bo!=null) {
						currentStyleId=bo.getVal();
					} else {
						currentStyleId=null;
					}
				}
			} while (currentStyleId!=null);
			
			// Create new Style, using the chain
			Style merge = Context.getWmlObjectFactory().createStyle();
			merge.setType(type);
			for( int i =styleChain.size()-1; i>=0; i-- ) {
				Style s = styleChain.get(i);
				if ( logger.isDebugEnabled() ) {
					logger.debug(STRINGS[16] + XmlUtils.marshaltoString(s, true, true));
				}
				StyleUtil.apply(s, merge);
			}			
			
			// See if it matches a style generated earlier
			for (Style existingStyle : this.generatedStyles) {
				if (existingStyle!=null
						&& stylesMatch(existingStyle, merge) ) {
					
					if (styleId.equals(defaultStyleId)) {
						this.currentStyle = existingStyle;
					}
					
					if (logger.isDebugEnabled() ) {
						logger.debug(STRINGS[13], existingStyle.getStyleId());
					}
					renamedIds.put(newStyleId, existingStyle.getStyleId());
					stylesByNewId.put(existingStyle.getStyleId(), existingStyle);
					return existingStyle.getStyleId();
				}
			}
			generatedStyles.add(merge);
			
			// If we seem to be doing a lot of this, log it.
			if (logger.isInfoEnabled() && generatedStyles.size()>10) {
				logger.info(generatedStyles.size() + STRINGS[8]);
			}
			
			Style.Name name=Context.getWmlObjectFactory().createStyleName();
	        name.setVal(newStyleId);
	        
	        merge.setName(name);
	        merge.setStyleId(newStyleId);
            
			this.styles.getStyle().add(merge);
            
			stylesByNewId.put(newStyleId, merge);
            
            if (logger.isDebugEnabled()) {
            	logger.debug(STRINGS[24], newStyleId);
            }
            if (styleId.equals(defaultStyleId)) {
            	this.currentStyle = merge;
            } else if (logger.isDebugEnabled()) {
            	logger.debug(STRINGS[14], styleId, defaultStyleId);
            }
            
			logger.debug(STRINGS[0] + XmlUtils.marshaltoString(merge, true, true) );
			
			return newStyleId;
		}
		
		/**
		 * Are these two Style objects equivalent?
		 */
		public static boolean stylesMatch(Style s1, Style s2) {
			
			logger.debug(s1.getStyleId() + STRINGS[34]);			

			if (s1.getBasedOn()!=null || s2.getBasedOn()!=null) {
				
				if (s1.getBasedOn()==null) {
					// Only s2 is based on something
					if (!s2.getBasedOn().getVal().equals(STRINGS[19])) {
						logger.debug(STRINGS[17] + s2.getBasedOn());
						return false;
					}
				} else if (s2.getBasedOn()==null) {
					logger.debug(STRINGS[30]);
					return false;
				} else if (!s1.getBasedOn().getVal().equals(
						s2.getBasedOn().getVal() ) ) {
					// Fail if the two styles are based on different things
					logger.debug(STRINGS[11]);
					return false;
				}
			}

			// Fail if the two style objects being compared have no type or different type		
			String t1 = s1.getType();
            if (t1==null || s2.getType()==null) {
            	logger.warn(STRINGS[1]);
            	return false;
            }
			if (!t1.equals(s2.getType())) { 
				logger.debug(STRINGS[33]);
				return false;
			}
			
			// Fail if the two styles use different stylistic information (pPr and rPr)
			boolean pPrMatch = true;
			if (s1.getType().equals(STRINGS[25])) {
				pPrMatch = StyleUtil.areEqual(s1.getPPr(), s2.getPPr() );
				
				if(!pPrMatch) {
					logger.debug(STRINGS[21]);				
					return false;
				} else {
					logger.debug(STRINGS[12]);
				}
			}
			
			boolean rPrMatch = StyleUtil.areEqual(s1.getRPr(), s2.getRPr() );
			
			
			if (pPrMatch && rPrMatch) {				
				logger.debug(STRINGS[15]);
				logger.debug(STRINGS[32]);
				return true;
			} else {
				logger.debug(STRINGS[9]);
			}			
			return false;
		}
	}

}
