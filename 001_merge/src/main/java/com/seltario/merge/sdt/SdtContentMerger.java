/*
 * Merges content controls in a document body. One traversal records two kinds of controls, each
 * keyed by a value from its tag's query string. It also records section properties and the merge
 * ids in document order, sharing that state in one collector. For each recorded id, the matching
 * source control's content replaces the target control in its owning container, and the source
 * control is then removed. A container may be a ContentAccessor, an SdtBlock (its content is
 * reached by reflection) or an ArrayList. The query keys and log texts come from string tables
 * built in static initializers.
 */
package com.seltario.merge.sdt;

import com.seltario.merge.DocumentBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.model.sdt.QueryString;
import org.docx4j.wml.Body;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContent;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the content of source content controls into the target content
 * controls that share their key, then removes the source controls.
 */
public class SdtContentMerger {

    /**
     * Assigned at the end of the static initializer that builds messages, so every logging call
     * relies on that block having run.
     */
    protected static Logger log;

    // Raised by each collector created while DocumentBuilder.building is set
    public static int depth;

    /**
     * Callback that records content controls and section properties during one traversal; a fresh
     * instance is needed per merge because its maps and list only grow.
     */
    static class SdtCollector extends TraversalUtil.CallbackImpl {

        /**
         * Four keys used to read a control's tag: index 3 marks a target (its id is under index
         * 0), and index 1 marks a source (its id is under index 2).
         */
        private static final String[] queryKeys;

        static {
            // Each chunk's characters are XORed with a key that cycles through seven values by
            // position in the chunk. The result is interned and stored in the next slot, so the
            // number of chunks decides how many of the four slots get filled.
            String[] strings = new String[4];
            int count = 0;
            // each part is a run of encoded chunks; every chunk is followed
            // by the length of the next one
            String[] parts = { "", "" };
            char[] firstChunkLengths = { '\u0019', '\u0016' };
            for (int part = 0; part < parts.length; part++) {
                String s = parts[part];
                int length = s.length();
                int chunkLength = firstChunkLengths[part];
                // pos starts one before the chunk so that pos++ steps over the length character
                // that precedes every chunk after the first. For example, with a first chunk of
                // length 3, characters 0..2 are read, character 3 gives the next length, and the
                // next chunk starts at 4.
                int pos = -1;
                while (length > 0) {
                    pos++;
                    char[] chars = s.substring(pos, pos + chunkLength).toCharArray();
                    int i = 0;
                    do {
                        int key;
                        switch (i % 7) {
                        case 0:
                            key = 1;
                            break;
                        case 1:
                            key = 13;
                            break;
                        case 2:
                            key = 94;
                            break;
                        case 3:
                            key = 114;
                            break;
                        case 4:
                            key = 79;
                            break;
                        case 5:
                            key = 72;
                            break;
                        default:
                            key = 117;
                            break;
                        }
                        chars[i] = (char) (chars[i] ^ key);
                        i++;
                    } while (i < chars.length);
                    strings[count++] = new String(chars).intern();
                    pos += chunkLength;
                    if (pos >= length) {
                        break;
                    }
                    chunkLength = s.charAt(pos);
                }
            }
            queryKeys = strings;
        }

        /**
         * Counts collectors created while the builder flag is set; the maps and list start empty.
         */
        SdtCollector() {
            if (DocumentBuilder.building) depth++;
            blocksById = new HashMap<String, SdtEntry>();
            blocksByTag = new HashMap<String, SdtEntry>();
            collected = new ArrayList<Object>();
        }

        /**
         * Source controls by id, each with the container it was found in.
         */
        Map<String, SdtEntry> blocksById;
        /**
         * Target controls by id. A repeated id overwrites the earlier entry here, while collected
         * still gets the id once per block.
         */
        Map<String, SdtEntry> blocksByTag;
        /**
         * Target ids (Strings) and SectPr objects mixed in document order; fillSdtContent tells
         * them apart by type.
         */
        List<Object> collected;

        /**
         * Pairs a block with the container that held it at traversal time, which is later used to
         * find and remove it.
         */
        static class SdtEntry {

            SdtEntry(SdtBlock block, Object owner) {
                this.block = block;
                this.owner = owner;
            }

            SdtBlock block;
            Object owner;
        }

        /**
         * Direct container of the object being visited; reset before each child so it stays right
         * after a recursive descent returns.
         */
        Object currentParent;

        /**
         * The returned null is ignored by walkJAXBElements. The target check runs first, so a tag
         * carrying both the target key and the source key is recorded only as a target.
         */
        public List<Object> apply(Object o) {

            if (o instanceof SdtBlock ) {

                SdtBlock block = (SdtBlock)o;
                if (block.getSdtPr()!=null
                    && block.getSdtPr().getTag()!=null ) {

                    Tag tag = block.getSdtPr().getTag();

                    QueryString qs = new QueryString();
                    HashMap<String, String> map = qs.parseQueryString(tag.getVal(), true );
                    if (map.containsKey(queryKeys[3] )) {
                        String id = map.get(queryKeys[0] );
                        blocksByTag.put(id, new SdtEntry(block, currentParent));
                        collected.add(id);
                    } else if (map.containsKey(queryKeys[1] )) {
                        blocksById.put(map.get(queryKeys[2] ), new SdtEntry(block, currentParent));
                    }
                }
            } else if (o instanceof P) {

                // A paragraph with section properties ends a section. Recording it here lets a
                // later lookup find the section that follows a given target.
                P p = (P)o;
                if (p.getPPr()!=null
                    && p.getPPr().getSectPr()!=null ) {
                    collected.add(p.getPPr().getSectPr());
                }

            }
            return null;
        }

        /**
         * Overridden so that each apply call knows the child's container, which the default walk
         * does not pass along; children are unwrapped from JAXB wrappers first.
         */
        public void walkJAXBElements(Object parent) {

            List children = getChildren(parent);
            if (children != null) {

                for (Object o : children) {

                    Object child = XmlUtils.unwrap(o);

                    currentParent = parent;  // Set this before apply, so we can pass it in

                    apply(child);
                    if (shouldTraverse(child)) {
                        walkJAXBElements(child);
                    }
                }
            }
            return;
        }

    }


    /**
     * Adapts a bare content list to ContentAccessor, so the same indexOf, remove and addAll code
     * works on it; edits go to the list it was given.
     */
    static class ContentListWrapper implements ContentAccessor {

        List items;

        ContentListWrapper(List items ) {
            this.items = items;
        }

        @Override
        public List<Object> getContent() {
            return items;
        }

    }

    /**
     * Returns the first SectPr at or after startIndex, or null if none follows.
     */
    private static SectPr findSectPr(List<Object> collected, int startIndex) {

        for (int i=startIndex; i< collected.size(); i++) {
            if (collected.get(i) instanceof SectPr) {
                return (SectPr)collected.get(i);
            }
        }
        return null;
    }

    /**
     * Runs one collector over the body, then for each target id moves the source's content into
     * the target's place and deletes the source. Both lookups are against the maps filled by the
     * traversal, so later edits do not refresh them.
     */
    public static void fillSdtContent(Document document) {

        Body body = document.getBody();

        List bodyContent = body.getContent();

        SdtCollector callback = new SdtCollector();
        new TraversalUtil(bodyContent, callback);

        Set<String> keys = callback.blocksByTag.keySet();
        log.info(messages[3] + keys.size() + messages[25]);
        // The body-level SectPr closes the last section, so it goes at the end of the list so that
        // targets after the last paragraph-level break still find one.
        if (body.getSectPr()!=null) {
            callback.collected.add(body.getSectPr());
        }

        // index is the current id's position in collected, so findSectPr(collected, index) finds
        // the next section break after it. For example, with [idA, sect1, idB, bodySect], idA gets
        // sect1 and idB gets bodySect.
        int index = -1;
        for( Object k: callback.collected) {
            index++;

            if (k instanceof SectPr) {
                continue;
            }


            String id = (String)k;

            // Without a matching source the target is left untouched and the loop moves on.
            SdtCollector.SdtEntry resolved = callback.blocksById.get(id);
            if (resolved==null) {
                log.error(messages[28] + id);
                continue;
            }

            // content of the source block, to be moved into the target block
            List replacement = resolved.block.getSdtContent().getContent();
            log.debug(messages[11] + XmlUtils.marshaltoString(resolved.block));

            // When the source's tag value holds the marker, a paragraph
            // carrying the following section properties goes first
            SdtPr sdtPr = resolved.block.getSdtPr();
            if (sdtPr!=null
                    && sdtPr.getTag()!=null
                    && sdtPr.getTag().getVal()!=null
                    && sdtPr.getTag().getVal().contains(messages[21])
                               ) {
                log.debug(messages[30]);

                // The search starts at this id's own index, which holds a String, so the first hit
                // is the next SectPr after it.
                SectPr sectPr = findSectPr(callback.collected, index);
                if (sectPr==null) {
                    log.warn(messages[24]);
                } else {
                    log.warn(messages[15]);

                    // The new paragraph goes at index 0, ahead of the source content, and carries
                    // the found section properties.
                    P p = new P();
                    PPr ppr = new PPr();
                    ppr.setSectPr(sectPr);
                    p.setPPr(ppr);
                    replacement.add(0, p);
                }
            }
            log.debug(messages[26] + replacement.size());

            // Never null here: every String in collected was put into blocksByTag when it was
            // added.
            SdtCollector.SdtEntry target = callback.blocksByTag.get(id);

            log.info(messages[23] + id + messages[33] + target.owner.getClass().getName());

            // A plain ContentAccessor owner is used directly. An SdtBlock owner needs its inner
            // content reached by reflection, which yields null on failure and sends control to the
            // ArrayList branch.
            ContentAccessor parent = null;
            if (target.owner instanceof ContentAccessor) {
                parent = (ContentAccessor)target.owner;
            } else if (target.owner instanceof SdtBlock) {
                parent = getSdtContentAccessor((SdtBlock)target.owner );
            }

            if (parent!=null) {
                log.debug(messages[17] );

                // indexOf fails when the list holds the block inside a JAXB wrapper, so the loop
                // then compares unwrapped entries.
                int position = parent.getContent().indexOf(target.block);
                if (position == -1) {
                    log.info(messages[37]);

                    int i=0;
                    for( Object r : parent.getContent() ) {
                        r = XmlUtils.unwrap(r);
                        if (r.equals(target.block)) {
                            position = i;
                            break;
                        }
                        i++;
                    }

                }
                if (position == -1) {
                    log.error(messages[4]);
                    // return, not continue: any ids not yet handled are left unmerged.
                    return;
                }

                log.warn(messages[19] + position );

                // Replace with replacement
                parent.getContent().remove(position);

                // addAll returns false for an empty replacement, so only a warning is logged and
                // the target stays removed.
                boolean success = parent.getContent().addAll(position, replacement);
                if (!success) {
                    log.warn(messages[18]);
                }

                if (log.isDebugEnabled()) {
                    if (replacement.size()>0) {
                        log.info(messages[36] + XmlUtils.unwrap(replacement.get(0)).getClass().getName());
                    }

                    if (target.owner instanceof SdtBlock) {

                        Object parentObj = ((SdtBlock)target.owner).getParent();
                        if (parentObj!=null) {
                            log.info(messages[10]
                                    + parentObj.getClass().getName());
                            log.info(messages[6]
                                    + XmlUtils.unwrap(parentObj).getClass().getName());

                        }
                    }

                    // Marshalling errors are caught here so that debug output cannot stop the
                    // merge; the wrapped cause is the one logged.
                    try {
                        log.debug(messages[32] + XmlUtils.marshaltoString(target.owner ));
                    } catch (RuntimeException rex) {
                        Throwable cause = rex.getCause();
                        log.error(cause.getMessage(), cause);
                    }
                }

            } else {

                // An owner that is a bare list, such as the list the traversal started from, is
                // edited directly.
                if (target.owner instanceof java.util.ArrayList) {

                    log.debug(messages[20]);

                    List targetOwner = (java.util.ArrayList)target.owner;

                    int position = targetOwner.indexOf(target.block);
                    if (position == -1) {
                        log.info(messages[13]);

                        for( int i=0; i< targetOwner.size(); i++) {
                            Object r = XmlUtils.unwrap(targetOwner.get(i));
                            if (r.equals(target.block)) {
                                position = i;
                                break;
                            }
                        }

                    }
                    if (position == -1) {
                        log.error(messages[8]);
                        return;
                    }

                    log.warn(messages[31] + position );

                    // Replace with replacement
                    targetOwner.remove(position);

                    // Add the paragraphs to the object
                    targetOwner.addAll(position, replacement);

                } else {

                    log.warn(messages[22] + target.owner.getClass().getName());
                    // The source control is not removed when the target could not be replaced.
                    continue;
                }

            }

            // The source block is then taken out of its owner
            log.info(messages[7] + id + messages[14] + resolved.owner.getClass().getName());

            parent = null;
            // Removing the source takes the same owner resolution and two-step position search as
            // replacing the target.
            if (resolved.owner instanceof ContentAccessor) {
                parent = (ContentAccessor)resolved.owner;
            } else if (resolved.owner instanceof SdtBlock) {
                parent = getSdtContentAccessor((SdtBlock)resolved.owner );
            }

            if (parent!=null) {
                log.debug(messages[29] );

                int position = parent.getContent().indexOf(resolved.block);
                if (position == -1) {
                    log.info(messages[13]);

                    int i=0;
                    for( Object r : parent.getContent() ) {
                        r = XmlUtils.unwrap(r);
                        if (r.equals(resolved.block)) {
                            position = i;
                            break;
                        }
                        i++;
                    }

                }
                if (position == -1) {
                    log.error(messages[8]);
                    // As above, a block that cannot be found ends the whole merge.
                    return;
                }

                log.warn(messages[9] + position );

                parent.getContent().remove(position);

            } else {

                if (resolved.owner instanceof java.util.ArrayList) {

                    log.debug(messages[27]);

                    List resolvedOwner = (java.util.ArrayList)resolved.owner;

                    int position = resolvedOwner.indexOf(resolved.block);
                    if (position == -1) {
                        log.info(messages[13]);

                        for( int i=0; i< resolvedOwner.size(); i++) {
                            Object r = XmlUtils.unwrap(resolvedOwner.get(i));
                            if (r.equals(resolved.block)) {
                                position = i;
                                break;
                            }
                        }

                    }
                    if (position == -1) {
                        log.error(messages[8]);
                        return;
                    }

                    log.warn(messages[1] + position );

                    resolvedOwner.remove(position);

                } else {

                    // An owner of any other type is only logged, and the source control stays in
                    // place.
                    log.warn(messages[12] + resolved.owner.getClass().getName());
                }

            }

        }
    }

    /**
     * Picks one of two ways to reach a block's content by looking at the return type of a method
     * found by name. If it returns a ContentAccessor, that result is used. If it returns a type
     * with the expected name, a second method on SdtContent supplies a list, which is wrapped. Any
     * other return type or any exception is logged and gives null.
     */
    @SuppressWarnings("unchecked")
    private static ContentAccessor getSdtContentAccessor(SdtBlock block) {

        try {
            Method m = SdtBlock.class.getMethod( messages[2] );

            if (m.getReturnType().equals(ContentAccessor.class)) {
                log.debug(messages[35]);
                return (ContentAccessor)m.invoke(block, (Object[])null);
            } else if (m.getReturnType().getName().equals(messages[0] )) {

                   log.debug(messages[34] );

                   SdtContent sdtContent = block.getSdtContent();
                   Method m2 = sdtContent.getClass().getMethod(messages[16] );
                   // The list is wrapped rather than copied, so the caller's remove and addAll act
                   // on the block's own content.
                   List content = (List) m2.invoke(sdtContent, (Object[])null);
                   return new ContentListWrapper(content);

            } else {

                // The Throwable is created only to put a stack trace in the log.
                log.error(messages[5] + m.getReturnType().getName(), new Throwable() );

            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

         return null;

    }

    /**
     * Log texts and reflective method and type names, filled by the static block below; the
     * indices used across the class must stay within its 38 slots.
     */
    private static final String[] messages;

    static {
        String[] strings = new String[38];
        int count = 0;
        // each part is a run of encoded chunks; every chunk is followed
        // by the length of the next one
        String[] parts = { "", "" };
        // Same chunk layout as the query key table, with a different seven-value key cycle.
        char[] firstChunkLengths = { '\u0019', '\f' };
        for (int part = 0; part < parts.length; part++) {
            String s = parts[part];
            int length = s.length();
            int chunkLength = firstChunkLengths[part];
            int pos = -1;
            while (length > 0) {
                pos++;
                char[] chars = s.substring(pos, pos + chunkLength).toCharArray();
                int i = 0;
                do {
                    int key;
                    switch (i % 7) {
                    case 0:
                        key = 90;
                        break;
                    case 1:
                        key = 51;
                        break;
                    case 2:
                        key = 58;
                        break;
                    case 3:
                        key = 14;
                        break;
                    case 4:
                        key = 47;
                        break;
                    case 5:
                        key = 80;
                        break;
                    default:
                        key = 95;
                        break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                    i++;
                } while (i < chars.length);
                strings[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= length) {
                    break;
                }
                chunkLength = s.charAt(pos);
            }
        }
        messages = strings;
        // Set after the table is built; the table itself logs nothing.
        log = LoggerFactory.getLogger(SdtContentMerger.class);
    }

}
