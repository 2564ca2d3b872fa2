package com.seltario.merge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.Node;
import org.docx4j.model.styles.StyleTree;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for merging the styles in subtree of one
 * package with a target package.
 */
public class StyleMerger {

	protected static Logger log;

	// Styles already merged into the target, by ID and by name
	Map<String, Style>stylesById = new HashMap<String, Style>();
	Map<String, Style> stylesByName = new HashMap<String, Style>();

	private boolean dirty = false;

	/* The separator placed between a style ID and the part count
	 * to make style IDs unique. */
	private String separator = StyleMerger.strings[37];

	private static final String[] strings;

	static {
		String[] decoded = new String[68];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '?';
		int offset = -1;
		outer: while (true) {
			if (encodedLength == 0) {
				strings = decoded;
				log = LoggerFactory.getLogger(StyleMerger.class);
				break;
			}
			offset++;
			String chunk = encoded.substring(offset, offset + chunkLength);
			int nextPass = -1;
			while (true) {
				int pass = nextPass;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int pos = 0;
				int limit = charCount;
				char[] buffer = chars;
				int state;
				if (charCount <= 1) {
					state = 0;
				} else {
					state = 1;
				}
				while (true) {
					if (state != 0) {
						if (limit <= pos) {
							String value = new String(buffer).intern();
							switch (pass) {
								case 0:
									decoded[count++] = value;
									if ((offset += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(offset);
										break;
									}
									strings = decoded;
									log = LoggerFactory.getLogger(StyleMerger.class);
									break outer;
								default:
									decoded[count++] = value;
									if ((offset += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(offset);
										continue outer;
									}
									encoded = "";
									encodedLength = "".length();
									chunkLength = '\u001b';
									offset = -1;
									break;
							}
							offset++;
							chunk = encoded.substring(offset, offset + chunkLength);
							nextPass = 0;
							break;
						}
						state = 0;
						continue;
					}
					char[] target = buffer;
					int index = pos;
					while (true) {
						char current = target[index];
						int mask;
						switch (pos % 7) {
							case 0:
								mask = 85;
								break;
							case 1:
								mask = 95;
								break;
							case 2:
								mask = 36;
								break;
							case 3:
								mask = 32;
								break;
							case 4:
								mask = 51;
								break;
							case 5:
								mask = 20;
								break;
							default:
								mask = 9;
								break;
						}
						target[index] = (char) (current ^ mask);
						pos++;
						if (limit != 0) {
							state = 1;
							break;
						}
						target = buffer;
						index = limit;
					}
				}
			}
		}
	}

	/**
	 * Set the separator used to uniquify Style IDs within the parent document.
	 * @param separator The separator.
	 */
	public void setSeparator(String separator) {
		this.separator = separator;
	}

	/**
	 * Merge Styles from the source to the target
	 *
	 * @param defaultStyleHandler the handler to use; USE_EARLIER if null
	 * @param sourceStyles the source styles
	 * @param targetStyles the target styles to which new styles are added
	 * @return the style ID translations
	 */
	protected Map<String, String> mergeStyles(
			BlockRange.StyleHandler defaultStyleHandler,
			Styles sourceStyles,
			Styles targetStyles,
			WordprocessingMLPackage targetPackage,
			int partCount) {

		BlockRange.StyleHandler styleHandler;
		if (defaultStyleHandler ==null) {
			styleHandler = BlockRange.StyleHandler.USE_EARLIER; // default
		} else {
			styleHandler = defaultStyleHandler;
		}

		/* A Map of StyleID:Style for every style element in this part */
		Map<String, Style> sourceStylesIndex = new HashMap<String, Style>();
		for (Iterator<Style> styleIt = sourceStyles.getStyle().iterator(); styleIt.hasNext(); ) {
			Style style = styleIt.next();
			sourceStylesIndex.put(style.getStyleId(), style);
		}


		// We'll maintain a mapping:
		Map<String,Style> targetStylesById = new HashMap<String, Style>();
		Map<String,String> styleIdTranslations = new HashMap<String, String>();
		Map<String,String> styleNameTranslations = new HashMap<String, String>();

		StyleTree targetStyleTree = targetPackage.getMainDocumentPart().getStyleTree(true);

		// Use the object tree
		log.debug(strings[58]);
		traverseStyleTree(styleHandler,  targetStyleTree.getTableStylesTree().getRootElement(), false,
				partCount, sourceStylesIndex, targetStylesById, styleIdTranslations, styleNameTranslations);

		log.debug(strings[42]);
		if (targetStyleTree.getParagraphStylesTree().getRootElement().getData()!=null) {

			log.debug(strings[36]);

			if (mergeNode(styleHandler,  targetStyleTree.getParagraphStylesTree().getRootElement(), false,
					partCount, sourceStylesIndex, targetStylesById, styleIdTranslations, styleNameTranslations)) {

				traverseStyleTree(styleHandler,  targetStyleTree.getParagraphStylesTree().getRootElement(), true,
						partCount, sourceStylesIndex, targetStylesById, styleIdTranslations, styleNameTranslations);
			}

		} else {

			log.debug(strings[48]);

			traverseStyleTree(styleHandler,  targetStyleTree.getParagraphStylesTree().getRootElement(), false,
					partCount, sourceStylesIndex, targetStylesById, styleIdTranslations, styleNameTranslations);
		}

		log.debug(strings[49]);
		traverseStyleTree(styleHandler,  targetStyleTree.getCharacterStylesTree().getRootElement(), false,
				partCount, sourceStylesIndex, targetStylesById, styleIdTranslations, styleNameTranslations);


		log.debug(strings[35]);

		for (Iterator<Style> styleIt = sourceStyles.getStyle().iterator(); styleIt.hasNext(); ) {
			Style source = styleIt.next();

			log.debug(strings[9] + source.getStyleId());

			// Should have a name
			Style.Name name = source.getName();
			if (name==null) {
				log.info(strings[47] + source.getStyleId() + strings[62]);
				name = new Style.Name();
				source.setName(name);
				source.getName().setVal(source.getStyleId());
			}

			String newId = resolveStyleId(source.getStyleId(), styleIdTranslations, styleNameTranslations);
			if (newId==null) {
				if (log.isDebugEnabled()) {
					log.debug(source.getStyleId() + strings[40]);
				}
			} else {
				log.debug(source.getStyleId() + strings[45] + newId);
				source.setStyleId(newId);

				// A default style with the control name is renamed too
				boolean isDefaultStyle = false;
				if(source.getType().equals(strings[15]) && source.isDefault()) {
					String controlName = source.getName().getVal();
					isDefaultStyle = controlName.equals(strings[27]);
					if (log.isDebugEnabled()) {
						log.debug(strings[12]+controlName+strings[33]+isDefaultStyle);
					}
				}

				if (styleHandler == BlockRange.StyleHandler.RENAME_RETAIN || isDefaultStyle) {
					source.getName().setVal(newId);
				} else {
					log.debug(styleHandler.name());
				}
			}

			// Merged styles are never flagged as default
			if (source.isDefault()) {
				source.setDefault(false);
			}

			// Translate the basedon id
			if (source.getBasedOn()!=null) {
				String basedOnNewId = resolveStyleId(
					source.getBasedOn().getVal(),
					styleIdTranslations,
					styleNameTranslations );
				if (basedOnNewId!=null) {
					source.getBasedOn().setVal(basedOnNewId);
				}
			}

			// Translate the next id
			if (source.getNext()!=null) {
				String nextStyleNewId = resolveStyleId(
					source.getNext().getVal(),
					styleIdTranslations,
					styleNameTranslations );
				if (nextStyleNewId!=null) {
					source.getNext().setVal(nextStyleNewId);
				}
			}

			// Translate the link id
			if (source.getLink()!=null) {
				String linkNewId = resolveStyleId(
						source.getLink().getVal(),
					styleIdTranslations,
					styleNameTranslations );
				if (linkNewId!=null) {
					source.getLink().setVal(linkNewId);
				}
			}
		}

		log.debug(strings[39]);
		for (Iterator<Style> styleIt = sourceStyles.getStyle().iterator(); styleIt.hasNext(); ) {

			Style source = styleIt.next();

			Style existing = stylesByName.get(source.getName().getVal());

			if (existing==null) {

				// No style of this name in the target yet, so add it
				log.debug(strings[53] + source.getName().getVal());

				targetStyles.getStyle().add( source );
				stylesByName.put(source.getName().getVal(), source);
				stylesById.put(source.getStyleId(), source);

			} else {
				log.debug(strings[46], source.getName().getVal());
			}
		}

		return styleIdTranslations;
	}

	/**
	 * Look up the translated ID of a style, preferring the name-based translation.
	 */
	private String resolveStyleId( String originalId,
			Map<String,String>styleIdTranslations,
			Map<String,String> styleNameTranslations ) {

	    String tryId = styleNameTranslations.get(originalId);
	    if (tryId==null) {
	        return styleIdTranslations.get(originalId);
	    } else {
	        return tryId;
	    }
	}

	/**
	 * Merge each child of the given node; where a child was merged,
	 * its own children are merged as fallbacks.
	 */
	private void traverseStyleTree(BlockRange.StyleHandler defaultStyleHandler,
			Node<StyleTree.AugmentedStyle> parentNode, boolean isFallback,
			int partCount,
			Map<String, Style> sourceStylesIndex,
			Map<String,Style> targetStylesById,
			Map<String,String> styleIdTranslations,
			Map<String,String> styleNameTranslations) {

		if (parentNode==null) {
			return;
		}

		for ( Node<StyleTree.AugmentedStyle> childNode : parentNode.getChildren() ) {

			if (mergeNode(defaultStyleHandler, childNode, isFallback,
					partCount, sourceStylesIndex, targetStylesById,
					styleIdTranslations, styleNameTranslations)) {
				traverseStyleTree(defaultStyleHandler, childNode, true,
								partCount, sourceStylesIndex, targetStylesById,
								styleIdTranslations, styleNameTranslations);
			}

		}
	}

	/**
	 * @return true if the style of the node was registered or mapped,
	 * so that its children should be processed as fallbacks
	 */
	private boolean mergeNode(BlockRange.StyleHandler defaultStyleHandler,
			Node<StyleTree.AugmentedStyle> currentNode, boolean isFallback,
			int partCount,
			Map<String, Style> sourceStylesIndex,
			Map<String,Style> targetStylesById,
			Map<String,String> styleIdTranslations,
			Map<String,String> styleNameTranslations) {

		Style source;
		if (currentNode==null) {
			log.debug(strings[10]);
			return false;
		}
		source = currentNode.getData().getStyle();

		log.debug(strings[5] + source.getStyleId());

		if (source.getType().equals(strings[13])) {
			return false;
		}

		if (log.isDebugEnabled()) {
			if (source.getName()==null) {
				log.debug(strings[66], source.getStyleId(), strings[50]);
			} else {
				log.debug(strings[60], source.getStyleId(), source.getName().getVal());
			}
		}

		// Is there already a same named style in the target?
		Style targetByName = null;
		if (source.getName()==null) {
			log.warn(strings[11] + source.getStyleId() + strings[44]);
		} else {
			targetByName = stylesByName.get(source.getName().getVal());
			if (log.isDebugEnabled() && targetByName==null) {
				log.debug(strings[19] + source.getName().getVal());
			}
		}

		// Get a target style with the same styleID (which may or may not
		// be the style with the same name)
		Style targetById = stylesById.get(source.getStyleId());

		boolean matchedInTarget = false;
		boolean translatedToEarlier = false;

		// Determine whether this is a default style with the control name
		boolean isDefaultStyle = false;
		if(source.getType().equals(strings[67]) && source.isDefault()) {
			String controlName = source.getName().getVal();
			isDefaultStyle = controlName.equals(strings[29]);
			log.debug(strings[20]);
		}

		if (isFallback) {

			log.debug(strings[4]);

			if (targetByName!=null) {
				log.debug(strings[51], targetByName.getStyleId(), targetByName.getName().getVal());
				matchedInTarget = true;

				if (defaultStyleHandler == BlockRange.StyleHandler.USE_EARLIER) {
					log.debug(strings[56]);
					styleIdTranslations.put(source.getStyleId(), targetByName.getStyleId());
					translatedToEarlier = true;
				}
			}

		} else if (targetByName==null && !isDefaultStyle) {

			log.debug(strings[22]);

			if (targetById==null) {
				traverseStyleTree(defaultStyleHandler, currentNode, false,
						partCount, sourceStylesIndex, targetStylesById,
						styleIdTranslations, styleNameTranslations);
				return false;
			}
			log.debug(strings[0], source.getStyleId(), targetById.getName().getVal());

		} else if (targetByName==null) {

			log.debug(strings[23]);

		} else if (defaultStyleHandler == BlockRange.StyleHandler.USE_EARLIER) {

			log.debug(strings[14]);

			if (targetByName==targetById) {
				traverseStyleTree(defaultStyleHandler, currentNode, false,
						partCount, sourceStylesIndex, targetStylesById,
						styleIdTranslations, styleNameTranslations);
				return false;
			}

			if (targetById==null) {
				// Map the source style to the same named target style
				targetStylesById.put(targetByName.getStyleId(), source);
				styleIdTranslations.put(source.getStyleId(), targetByName.getStyleId());
				return true;
			}

			if (isDefaultStyle) {
				log.debug(strings[54]);
			} else {
				log.debug(strings[8], source.getStyleId(), targetById.getName().getVal());
			}

		} else if (sameStyle(targetByName, source) ) {

			log.debug(strings[2]);
			traverseStyleTree(defaultStyleHandler, currentNode, false,
					partCount, sourceStylesIndex, targetStylesById,
					styleIdTranslations, styleNameTranslations);
			return false;
		}

		registerStyle(source, partCount, sourceStylesIndex, targetStylesById,
				styleIdTranslations, styleNameTranslations,
				matchedInTarget, translatedToEarlier);

		return true;

	}

	private void registerStyle( Style source,
			int partCount,
			Map<String, Style> sourceStylesIndex,
			Map<String,Style> targetStylesById,
			Map<String,String> styleIdTranslations,
			Map<String,String> styleNameTranslations,
			boolean matchedInTarget, boolean translatedToEarlier) {

		String newId = uniqueStyleId(source.getStyleId(), partCount,   sourceStylesIndex, targetStylesById);

		log.debug(strings[63]
				+ source.getStyleId() + strings[57] + newId );

		targetStylesById.put(newId, source);

		// Now record that you've dealt with this style
		if (translatedToEarlier) {
			log.debug(strings[55]);
			styleNameTranslations.put(source.getStyleId(), newId);
		} else {
			styleIdTranslations.put(source.getStyleId(), newId);
		}

	}

	public static boolean sameStyle (Style style1, Style style2 ) {
		if(style1.getStyleId() == null) {
			log.error(strings[28]+XmlUtils.marshaltoString(style1));
		}
		log.debug(style1.getStyleId()+strings[24]);

		// The styleIds are not compared; basedOn must match
		if (style1.getBasedOn() == null && style2.getBasedOn() == null) {
			// fine
		} else if (style1.getBasedOn() == null) {
			if (!style2.getBasedOn().getVal().equals(strings[65])) {
				log.debug(strings[26] + style2.getBasedOn());
				return false;
			}
		} else if (style2.getBasedOn() == null) {
			log.debug(strings[38]);
			return false;
		} else if (!style1.getBasedOn().getVal().equals(style2.getBasedOn().getVal())) {
			log.debug(strings[61]);
			return false;
		}

		if (style1.getType()==null || style2.getType()==null) {
			log.warn(strings[31]);
			return false;
		}
		if (style1.getType().equals(style2.getType() )==false ) {
			log.debug(strings[52]);
			return false;
		}

		if (style1.getType().equals(strings[67])) {
			boolean result = equalsIgnoringRsid(style1, style2);

			if (result) {
				log.debug(strings[16]);
				return true;
			}
			log.debug(strings[32]);
			return false;
		}

		if (style1.getType().equals(strings[18])) {
			boolean result = paragraphPropsEqual(style1.getPPr(), style2.getPPr());

			if (!result) {
				log.debug(strings[6]);
				return false;
			}
			log.debug(strings[41]);
		}

		boolean result = runPropsEqual(style1.getRPr(), style2.getRPr());

		if (!result) {
			log.debug(strings[7]);
			return false;
		}
		log.debug(strings[1]);
		log.debug(strings[21]);
		return true;

	}

	public static boolean equalsIgnoringRsid (Style astyle, Style bstyle )  {

		if (astyle==null && bstyle==null) {
			return true;
		}
		if (astyle==null || bstyle==null) {
			return false;
		}

		astyle.setRsid(null);
		bstyle.setRsid(null);

		return XmlUtils.marshaltoString(astyle, true, true).equals( XmlUtils.marshaltoString(bstyle, true, true) );

	}

	public static boolean paragraphPropsEqual (PPr aPPr, PPr bPPr )  {

		if (aPPr==null && bPPr==null) {
			return true;
		}
		if (aPPr==null || bPPr==null) {
			return false;
		}

		String aPPrString = XmlUtils.marshaltoString(aPPr, true, true);
		String bPPrString = XmlUtils.marshaltoString(bPPr, true, true);

		log.debug(aPPrString);
		log.debug(bPPrString);

		return aPPrString.equals(bPPrString);

	}

	public static boolean runPropsEqual (RPr aRPr, RPr bRPr )  {

		if (aRPr==null && bRPr==null) {
			return true;
		}
		if (aRPr==null || bRPr==null) {
			return false;
		}

		return XmlUtils.marshaltoString(aRPr, true).equals( XmlUtils.marshaltoString(bRPr, true) );

	}

	/**
	 * Generate a styleId which is unique within the given maps.
	 *
	 * @param originalId the id which was originally requested
	 * @param idSuffix a part counter, to differentiate a given piece of content from the rest
	 * @param sourceStylesIndex this is a map of style ids to the source styles part
	 * @param targetStylesById this is a map of style ids to the target styles part
	 */
	public String uniqueStyleId(String originalId, int idSuffix,
									Map<String,Style>sourceStylesIndex,
									Map<String,Style> targetStylesById) {

		String tryName;
		for (int i = 1; ; i++) {

			if (i==1) {
				tryName = originalId  + separator + idSuffix;
			} else {
				tryName =  originalId + i + separator + idSuffix;
			}

			if (isIdAvailable(tryName, sourceStylesIndex, targetStylesById)) {
				return tryName;
			}
		}
	}


	/* true if no known style uses this id */
	public boolean isIdAvailable(
									String id,
									Map<String,Style>sourceStylesIndex,
									Map<String,Style> targetStylesById) {

		if (stylesById.get(id) != null) {
			return false;
		}

		if (sourceStylesIndex.get(id)!=null) {
			return false;
		}
		if (targetStylesById.get(id)!=null) {
			return false;
		}

		return true;
	}

	public static Style findDefaultStyle(Styles target, String name) {
		for (Iterator<Style> it = target.getStyle().iterator(); it.hasNext(); ) {
			Style style = it.next();
			if ( style.isDefault() && style.getType().equals(name)) {
				log.debug(strings[17] + style.getName().getVal() + strings[25]
						+  style.getStyleId() + strings[34] +  style.getType() + strings[3] );
				return style;
			}
		}
		return null;
	}


	/**
	 * Adds a new default style, with a style ID and a name
	 * unique within the supplied styles.
	 *
	 * @param target
	 * @param partCount
	 */
	public void addDefaultStyle(Styles target, int partCount ) {

		Set<String> styleIds = new HashSet<String>();
		Set<String> styleNames = new HashSet<String>();
		for (Style style : target.getStyle()) {
			styleIds.add(style.getStyleId());
			styleNames.add(style.getName().getVal());
		}

		String id = uniqueIdInSet(strings[43], partCount,
				styleIds);

		Style defaultStyle = Context.getWmlObjectFactory().createStyle();
		defaultStyle.setType(strings[30]);
		defaultStyle.setStyleId(id);

		String styleName = uniqueIdInSet(strings[59], partCount,
				styleNames);

		Style.Name name = Context.getWmlObjectFactory().createStyleName();
		name.setVal( styleName );
		defaultStyle.setName(name);
		defaultStyle.setDefault(true);
		target.getStyle().add(defaultStyle);
		log.debug(strings[64], styleName, id);

	}

	private String uniqueIdInSet(String originalId, int idSuffix, Set<String> set) {

		if (set.contains(originalId)) {
			// fall through
		} else {
			return originalId;
		}

		String tryName;
		for (int i = 1; ; i++) {

			if (i==1) {
				tryName = originalId  + separator + idSuffix;
			} else {
				tryName =  originalId + i + separator + idSuffix;
			}

			if (set.contains(tryName)) {
				// fall through
			} else {
				return tryName;
			}
		}

	}

	/**
	 * Rewrites the table, paragraph and run style references
	 * using the style ID mapping.
	 */
	public static class StyleMapCallback extends TraversalUtil.CallbackImpl {

		Map<String, String> styleIdMap;
		String defaultStyleId;
		Style defaultStyle;
		FontHandler fontHandler;
		private Map<String, Style> stylesById = null;
		public int index;

		private static final String[] strings;

		static {
			String[] decoded = new String[11];
			int count = 0;
			String encoded = "";
			int encodedLength = "".length();
			char chunkLength = '\u0004';
			int offset = -1;
			outer: while (true) {
				if (encodedLength == 0) {
					strings = decoded;
					break;
				}
				offset++;
				String chunk = encoded.substring(offset, offset + chunkLength);
				int nextPass = -1;
				while (true) {
					int pass = nextPass;
					char[] chars = chunk.toCharArray();
					int charCount = chars.length;
					int pos = 0;
					int limit = charCount;
					char[] buffer = chars;
					int state;
					if (charCount <= 1) {
						state = 0;
					} else {
						state = 1;
					}
					while (true) {
						if (state != 0) {
							if (limit <= pos) {
								String value = new String(buffer).intern();
								switch (pass) {
									case 0:
										decoded[count++] = value;
										if ((offset += chunkLength) < encodedLength) {
											chunkLength = encoded.charAt(offset);
											break;
										}
										strings = decoded;
										break outer;
									default:
										decoded[count++] = value;
										if ((offset += chunkLength) < encodedLength) {
											chunkLength = encoded.charAt(offset);
											continue outer;
										}
										encoded = "";
										encodedLength = "".length();
										chunkLength = '2';
										offset = -1;
										break;
								}
								offset++;
								chunk = encoded.substring(offset, offset + chunkLength);
								nextPass = 0;
								break;
							}
							state = 0;
							continue;
						}
						char[] target = buffer;
						int index = pos;
						while (true) {
							char current = target[index];
							int mask;
							switch (pos % 7) {
								case 0:
									mask = 89;
									break;
								case 1:
									mask = 27;
									break;
								case 2:
									mask = 85;
									break;
								case 3:
									mask = 74;
									break;
								case 4:
									mask = 14;
									break;
								case 5:
									mask = 7;
									break;
								default:
									mask = 7;
									break;
							}
							target[index] = (char) (current ^ mask);
							pos++;
							if (limit != 0) {
								state = 1;
								break;
							}
							target = buffer;
							index = limit;
						}
					}
				}
			}
		}

		public void indexStyles(Styles styles) {
			stylesById = new HashMap<String, Style>();
			for (Iterator<Style> styleIt = styles.getStyle().iterator(); styleIt.hasNext();) {
				Style style = styleIt.next();
				stylesById.put(style.getStyleId(), style);
			}
		}

		/**
		 * Does the actual style replacement.
		 */
		public List<Object> apply(Object o) {

			if (o instanceof Tbl) {

				Tbl tbl = (Tbl)o;
				if (tbl.getTblPr()==null) {
					tbl.setTblPr(Context.getWmlObjectFactory().createTblPr());
				}

				CTTblPrBase.TblStyle tblStyle = tbl.getTblPr().getTblStyle();
				if (tblStyle==null) {

					log.debug(strings[7]);

					if (defaultStyle==null) {
						log.info(strings[3]);
						return null;
					}

					String name = defaultStyle.getName().getVal();
					log.debug(strings[2] + name );

					String id = defaultStyle.getStyleId();

					String mapped = styleIdMap.get(id);
					tbl.getTblPr().setTblStyle(
							Context.getWmlObjectFactory().createCTTblPrBaseTblStyle());
					if (mapped==null) {
						log.debug(strings[9] + id);
						tbl.getTblPr().getTblStyle().setVal(id);
					} else {
						log.debug(strings[8] + mapped);

						tbl.getTblPr().getTblStyle().setVal(mapped);
					}

					return null;
				}

				log.debug(strings[10] + tblStyle.getVal() );
				String mapped = styleIdMap.get(tblStyle.getVal());

				if (mapped==null) {
					return null;
				} else {
					log.debug(strings[4] + tblStyle.getVal() + strings[5] + mapped);
					tblStyle.setVal(mapped);
				}

				return null;

			}

			if (o instanceof P) {

				P p = (P)o;
				if (p.getPPr()==null) {
					p.setPPr(Context.getWmlObjectFactory().createPPr());
				}

				PPrBase.PStyle pStyle = p.getPPr().getPStyle();
				if (pStyle==null) {

					// No paragraph style: use the (mapped) default style
					String toUse = styleIdMap.get(defaultStyleId);
					if (toUse==null) {
						toUse = defaultStyleId;
					}
					p.getPPr().setPStyle(Context.getWmlObjectFactory().createPPrBasePStyle());
					p.getPPr().getPStyle().setVal(toUse);

					return null;
				}

				String original = p.getPPr().getPStyle().getVal();
				if (original==null) {
					log.warn(strings[6]);
					log.warn(XmlUtils.marshaltoString(p));
				}

				String mapped = styleIdMap.get(
							p.getPPr()
								.getPStyle().getVal());


				if (mapped==null) {
					return null;
				}
				if (log.isDebugEnabled()) {
					log.debug(strings[1] + original + strings[0] + mapped);
				}
				p.getPPr().getPStyle().setVal(mapped);

				return null;

			}

			if ( o instanceof R ) {

				R run = (R)o;

				// Let the font handler process the run's fonts
				if ( run.getRPr() != null && run.getRPr().getRFonts() != null ) {
					fontHandler.processRFonts(run.getRPr().getRFonts());
				}
				if (run.getRPr() == null) {
					run.setRPr(Context.getWmlObjectFactory().createRPr());
				}
				if ( run.getRPr().getRStyle() == null) {
					return null;
				}

				RStyle rStyle = run.getRPr().getRStyle();

				String mapped = styleIdMap.get(rStyle.getVal());
				if (mapped!=null) {
					rStyle.setVal(mapped);
				}

			}

			return null;
		}

		@Override
		public boolean shouldTraverse(Object o) {
			return true;
		}


	}
}
