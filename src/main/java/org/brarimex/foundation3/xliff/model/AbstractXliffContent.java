/*
 * Represents one XLIFF segment's inline content, which subclasses supply as an element through
 * provideXliffContent, and turns it into plain text, XML or placeable objects. The inner
 * TextHolderIterator copies the element's child nodes into a list, inlining the children of marker
 * elements. It then converts each node on demand into a plain TextHolder or, through an
 * XliffPlaceableCreator, a placeable. Its second constructor instead filters the list to show the
 * segment as if its tracked revisions were accepted or rejected. Every public accessor builds a
 * fresh iterator, taking the placeable manager from the paragraph's document or a default one, and
 * joins what it yields. The revision checks near the end walk such iterators to decide whether the
 * whole content is one or more changes of a single revision type.
 */
package org.brarimex.foundation3.xliff.model;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.placeables.Placeable;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableCreator;
import org.brarimex.foundation3.placeables.PlaceableManager;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.RevisionPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.TXLFWriter;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffListIteratorImpl;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableCreator;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * Subclasses own the content element and return it from provideXliffContent; each method here
 * reads it again, and only removeUnsupportedTags changes its content.
 */
public abstract class AbstractXliffContent implements XliffContent
{
	/**
	 * How revision tags are handled when filtering the content.
	 */
    private enum RevisionHandlerType {
    	/**
    	 * With ACCEPT_CHANGES, content inside an opening revision tag of revision type 0 is kept
    	 * and content inside type 1 is dropped; REJECT_CHANGES swaps the two roles, as
    	 * populateChangedContent shows.
    	 */
    	ACCEPT_CHANGES,
    	REJECT_CHANGES,
    }
	
    /**
     * Iterates through all {@link TextHolder}s that make up the
     * <code>XliffContent</code> segment.
     * 
     */
    public class TextHolderIterator implements Iterable<TextHolder>, 
            ListIterator<TextHolder>
    {
        /**
         * Walks a node list fixed when the iterator is built, so later edits to the content
         * element are not seen by an existing iterator.
         */
        private ListIterator<Node> _iterator;
		/**
		 * Shared by next, previous and the revision filter to turn elements into placeables with
		 * the chosen placeable manager.
		 */
		private PlaceableCreator _placeableCreator;
		
        /**
         * Builds the flattened node list at once through getContent; the content element itself is
         * only read.
         */
        public TextHolderIterator(final PlaceableManager placeableManager)
        {
            List<Node> list = new ArrayList<Node>();
            getContent(provideXliffContent(), list);
            _iterator = new XliffListIteratorImpl<Node>(list);
            _placeableCreator = new XliffPlaceableCreator(placeableManager);
        }
        
        /**
         * The creator is assigned before populateChangedContent runs because that method reads it
         * through getPlaceableCreator while filtering.
         */
        private TextHolderIterator(final PlaceableManager placeableManager,
        		final RevisionHandlerType type)
        {
        	List<Node> changedContent = new ArrayList<Node>();
        	_placeableCreator = new XliffPlaceableCreator(placeableManager);
        	populateChangedContent(provideXliffContent(), changedContent, type);
        	_iterator = new XliffListIteratorImpl<Node>(changedContent);
        }
        
        /**
         * The node list is a fixed copy, so add, remove and set all throw
         * UnsupportedOperationException.
         */
        @Override
        public void add(final TextHolder textHolder)
        {
            throw new UnsupportedOperationException();
        }
        
        public boolean hasNext()
        {
            return _iterator.hasNext();
        }
        
        public boolean hasPrevious()
        {
            return _iterator.hasPrevious();
        }
        
        /**
         * Returns this instance, so a for-each loop consumes it and a second loop over the same
         * object yields nothing; callers below request a new iterator for each loop.
         */
        public Iterator<TextHolder> iterator()
        {
            return this;
        }
        
        /**
         * Returns the next text element in the content.
         * @return a <code>TextHolder</code> containing either 
         * a text string or a {@link org.brarimex.foundation3.placeables.Placeable Placeable} object.
         * 
         */
        public TextHolder next()
        {
            // Returns null at the end instead of throwing NoSuchElementException, so callers must
            // check hasNext or test for null.
            if (!_iterator.hasNext())
            {
                return null;
            }
            
            PlaceableCreator placeableCreator = getPlaceableCreator();
            
            // Element nodes must have a name listed in PlaceableTagName, or a RuntimeException
            // naming the element is thrown; text nodes become plain TextHolders, and any other
            // node type, such as a comment, throws.
            Node node = _iterator.next();
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                if (!validPlaceable(node.getName()))
                {
                    throw new RuntimeException(String.format(Messages
                            .getString("AbstractXliffContent.1"), node //$NON-NLS-1$
                            .getName()));
                }
                return placeableCreator
                        .createPlaceable((Element)node);
                
            }
            
            else if (node.getNodeType() == Node.TEXT_NODE)
            {
                return createTextInstance(node.getText());
            }
            
            else
            {
                throw new RuntimeException(Messages
                        .getString("AbstractXliffContent.2")); //$NON-NLS-1$
            }
        }
        
        public int nextIndex()
        {
            return _iterator.nextIndex();
        }
        
        /**
         * Mirrors next but steps backwards, returning null before the first node.
         */
        public TextHolder previous()
        {
            if (!_iterator.hasPrevious())
            {
                return null;
            }
            
            PlaceableCreator placeableCreator = getPlaceableCreator();
            
            Node node = _iterator.previous();
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                if (!validPlaceable(node.getName()))
                {
                    throw new RuntimeException(String.format(Messages
                            .getString("AbstractXliffContent.1"), node //$NON-NLS-1$
                            .getName()));
                }
                return placeableCreator
                        .createPlaceable((Element)node);
                
            }
            
            else if (node.getNodeType() == Node.TEXT_NODE)
            {
                return createTextInstance(node.getText());
            }
            
            else
            {
                throw new RuntimeException(Messages
                        .getString("AbstractXliffContent.2")); //$NON-NLS-1$
            }
        }
        
        public int previousIndex()
        {
            return _iterator.previousIndex();
        }
        
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
        
        public void set(final TextHolder object)
        {
            throw new UnsupportedOperationException();
        }
        
        private TextHolder createTextInstance(final String text)
        {
            return new TextHolder(text);
        }
        
        /**
         * Appends the element's children in document order, replacing each marker element by its
         * own children, recursively. For example, text a, then a marker holding b and a ph
         * element, then c, yields a, b, ph, c; the marker tags themselves are dropped.
         */
        private void getContent(final Element contentElement,
                final List<Node> content)
        {
            List<Node> contentNodes = contentElement.content();
            for (Node node : contentNodes)
            {
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element elementNode = (Element)node;
                    if (elementNode.getName().equals(
                            XliffTag.MARKER.tag()))
                    {
                        getContent(elementNode, content);
                    }
                    else
                    {
                        content.add(node);
                    }
                }
                else
                {
                    content.add(node);
                }
            }
        }
        
        /**
         * Method to populate the changed content for accept/reject tracking
         * changes
         * 
         * @param xliffContent
         * @param changedContentList
         * @param type
         */
        private void populateChangedContent(final Element xliffContent,
                final List<Node> changedContentList, final RevisionHandlerType type) {
            // Each call, including the recursive call for a marker element, starts with its own
            // tracking state, so a revision opened at an outer level does not carry into the
            // marker's children.
            List<Node> xliffContentNodes = xliffContent.content();
            PlaceableCreator placeableCreator = getPlaceableCreator();
            // Ref ids of the open revision whose content is kept and of the one whose content is
            // dropped; each holds one id at most, so a second opening of the same kind replaces
            // the first.
            String neededRevisionTagRefId = null;
            String unneededRevisionTagRefId = null;
            // Ref ids of non-revision placeables opened at this level, so a later closing tag can
            // tell whether its opening was seen here.
            List<String> allOpenNonRevisionTagsRIds = new ArrayList<String>();
            for (Node node : xliffContentNodes) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    String nodeName = node.getName();
                    Element elementNode = (Element) node;
                    // Marker elements are not copied; their children are filtered recursively into
                    // the same output list.
                    if (nodeName.equals(XliffTag.MARKER.tag())) {
                        populateChangedContent(elementNode, changedContentList,
                                type);
                    } else if (nodeName.equals(PlaceableTagName.IT.tagName())
                            || nodeName.equals(PlaceableTagName.BPT.tagName())
                            || nodeName.equals(PlaceableTagName.EPT.tagName())
                            || nodeName.equals(PlaceableTagName.BX.tagName())
                            || nodeName.equals(PlaceableTagName.EX.tagName())) {
                        // These tag names must produce a TypedPlaceable from the creator, or the
                        // cast throws ClassCastException.
                        TextHolder textHolder = placeableCreator
                                .createPlaceable(elementNode);
                        TypedPlaceable placeable = (TypedPlaceable) textHolder;
                        String placeableType = placeable.getType().getType();
                        String placeableRefId = placeable.getReferenceId();
                        // An isolated placeable counts as opening when its pos attribute is open;
                        // isolated tags reaching this test must carry a pos attribute, since its
                        // value is compared directly.
                        if (!placeableType.equals("x-revision")
                                && (placeable.isOpeningTag() || (placeable
                                        .isIsolated() && elementNode
                                        .attributeValue(
                                                XliffAttribute.POS
                                                        .attribute()).equals(
                                                "open")))) {
                            // Opening or open/close keeps track of all placeables
                            // (for empty content case)
                            allOpenNonRevisionTagsRIds.add(placeableRefId);
                        }
                        // Non-revision placeables are kept or dropped here; revision placeables go
                        // to the accept or reject branches below.
                        if (!placeableType
                                .equals("x-revision")) {
                        	// Check 1: Is this a Non-revision (e.g. bpt) placeable that ends without
                        	// any content in between or with only a revision tag/s in between?
                        	if ((placeable.isClosingTag() || (placeable
                                    .isIsolated() && elementNode
                                    .attributeValue(
                                            XliffAttribute.POS
                                                    .attribute()).equals(
                                            "close"))) && allOpenNonRevisionTagsRIds.contains(placeableRefId)) {
                        		// Drops empty pairs. If nothing has been output yet, the closing
                        		// tag is not added. If the last output node carries this closing
                        		// tag's ref id, that node is removed and the closing tag is
                        		// skipped as well. For example, bpt with rid 3 followed directly
                        		// by ept with rid 3 leaves nothing in the list.
                        		Node lastNode = null;
                        		int numberOfNodesInList = changedContentList.size();
                        		if (numberOfNodesInList > 0) {
                        			lastNode = changedContentList.get(numberOfNodesInList - 1);
                        		}
                            	if (lastNode == null) {
                            		// This is an empty content without any revision tag
                            		changedContentList.remove(lastNode);
	                            } else if (placeableRefId.equals(getRefId(lastNode, placeableCreator))) {
	                            	// This is an empty content with only a revision tag/s in between
	                            	changedContentList.remove(lastNode);
	                            } else {
	                            	// Other nodes lie between the pair, so the closing tag is
	                            	// kept.
	                            	changedContentList.add(node);
	                            }
	                        } else {
	                        	// Non-revision placeable
	                        	if (unneededRevisionTagRefId != null) {
		                        	// If the placeable closes by the revision end tag,
		                        	// we can retrieve the opening of it and remove it too.
		                        	if (placeable.isOpeningTag() || (placeable
		                                    .isIsolated() && elementNode
		                                    .attributeValue(
		                                            XliffAttribute.POS
		                                                    .attribute()).equals(
		                                            "open"))) {
		                        		// Inside dropped revision content, an opening tag is kept
		                        		// only when its closing tag lies outside that revision.
		                        		// When the closing tag is found inside, the opening is
		                        		// dropped and removed from the open list, so its closing
		                        		// tag later falls to the ignore branch instead of the
		                        		// empty-pair check.
		                        		if (doesPlaceableCloseByTheRevisionEnd(placeableRefId,
		                        				unneededRevisionTagRefId, xliffContentNodes, placeableCreator) == false) {
		                        			changedContentList.add(node);
		                        		} else {
		                        			// Remove it...
		                        			allOpenNonRevisionTagsRIds.remove(placeableRefId);
		                        		}
		                        	} else {
		                        		// Just ignore closing
		                        	}
	                        	} else {
	                        		// Outside dropped revision content, every other non-revision
	                        		// placeable is copied as is.
	                        		changedContentList.add(node);
	                        	}
	                        }
                        } else if (type == RevisionHandlerType.ACCEPT_CHANGES) {
                            // Only opening revision tags set the state, and the tags themselves
                            // are not output for types 0 and 1; an opening of any other revision
                            // type is copied through.
                            if (placeable.isOpeningTag()) {
                                // Under ACCEPT_CHANGES, an opening revision tag with rid 5 and
                                // type 1, then text old, then its closing tag, then text new,
                                // leaves only new. The opening sets the dropped id to 5, the text
                                // is skipped at the bottom of the loop, and the closing tag clears
                                // the id. The cast needs the creator to return a RevisionPlaceable
                                // for revision tags.
                                int revisionType = ((RevisionPlaceable) placeable).getRevisionInfo().getRevisionType();
                                if (revisionType == 0) {
                                    neededRevisionTagRefId = placeableRefId;
                                } else if (revisionType == 1) {
                                    unneededRevisionTagRefId = placeableRefId;
                                } else {
                                    changedContentList.add(node);
                                }
                            } else {
                                // A closing revision tag ends whichever tracked revision shares
                                // its ref id and is then dropped; unmatched closing tags and
                                // isolated revision tags are kept.
                                if (placeable.isClosingTag()) {
                                    if (placeableRefId.equals(neededRevisionTagRefId)) {
                                        neededRevisionTagRefId = null;
                                    } else if (placeableRefId.equals(unneededRevisionTagRefId)) {
                                    	unneededRevisionTagRefId = null;
                                    } else {
                                        changedContentList.add(node);
                                    }
                                } else {
                                    changedContentList.add(node);
                                }
                            }
                        } else if (type == RevisionHandlerType.REJECT_CHANGES) {
                            // Same as the accept branch with revision types 0 and 1 swapped: type
                            // 0 content is dropped and type 1 content is kept.
                            if (placeable.isOpeningTag()) {
                                int revisionType = ((RevisionPlaceable) placeable).getRevisionInfo().getRevisionType();
                                if (revisionType == 0) {
                                    unneededRevisionTagRefId = placeableRefId;
                                } else if (revisionType == 1) {
                                    neededRevisionTagRefId = placeableRefId;
                                } else {
                                    changedContentList.add(node);
                                }
                            } else {
                                if (placeable.isClosingTag()) {
                                    if (placeableRefId.equals(neededRevisionTagRefId)) {
                                        neededRevisionTagRefId = null;
                                    } else if (placeableRefId.equals(unneededRevisionTagRefId)) {
                                    	unneededRevisionTagRefId = null;
                                    } else {
                                        changedContentList.add(node);
                                    }
                                } else {
                                    changedContentList.add(node);
                                }
                            }
                        } else {
                            // Fallback for any other handling type: the revision placeable is
                            // kept.
                            changedContentList.add(node);
                        }
                    } else {
                        // Elements with any other name are kept only while no revision with
                        // dropped content is open.
                        if (unneededRevisionTagRefId == null) {
                            changedContentList.add(node);
                        }
                    }
                } else {
                    // Text and any other node types are likewise skipped while a revision with
                    // dropped content is open.
                    if (unneededRevisionTagRefId == null) {
                        changedContentList.add(node);
                    }
                }
            }
        }
        
        private PlaceableCreator getPlaceableCreator()
        {
            return _placeableCreator;
        }
        
        /**
         * Compares against the tag name of every PlaceableTagName constant with case-sensitive
         * equals.
         */
        private boolean validPlaceable(final String placeableName)
        {
            for (PlaceableTagName tagEnum : PlaceableTagName.values())
            {
                if (placeableName.equals(tagEnum.tagName()))
                {
                    return true;
                }
            }
            
            return false;
        }
    }
    
    /**
     * Names of elements that removeUnsupportedTags unwraps, leaving their children in place of the
     * element.
     */
    private static List<String> UNSUPPORTED_TAG_NAMES;
    
    static
    {
        UNSUPPORTED_TAG_NAMES = new ArrayList<String>(2);
        UNSUPPORTED_TAG_NAMES.add("mrk");
        UNSUPPORTED_TAG_NAMES.add("hi");
    }
    
    // Pointer to the parent paragraph
    private XliffParagraph _paragraph;
    
    // Segment zero based index within the paragraph
    private String         _index;
    
    /**
     * The paragraph may be null; iterators then fall back to the default placeable manager.
     */
    public AbstractXliffContent(final XliffParagraph paragraph)
    {
        _paragraph = paragraph;
    }
    
    /**
     * Extract plain text from full fledged Xliff segment
     * 
     * @return XliffContent cleaned from placeables
     */
    public String extractTextOnly()
    {
        // Placeables are skipped entirely, including any text they carry, so text Hello, a ph
        // placeable, then text world yields Helloworld.
        StringBuilder textOnly = new StringBuilder();
        for (TextHolder textHolder : getTextHolderIterator())
        {
            if (!(textHolder instanceof Placeable))
            {
                textOnly.append(textHolder.getText());
            }
        }
        return textOnly.toString();
    }

	@Override
	public String extractAcceptedChangesTextOnly() {
		// Same joining as extractTextOnly, but over the node list filtered as if every revision
		// were accepted.
		return extractTextOnly(RevisionHandlerType.ACCEPT_CHANGES);
	}

	@Override
	public String extractRejectedChangesTextOnly() {
		return extractTextOnly(RevisionHandlerType.REJECT_CHANGES);
	}
    
    private String extractTextOnly(final RevisionHandlerType type)
    {
        StringBuilder textOnly = new StringBuilder();
        for (TextHolder textHolder : getTextHolderIterator(type))
        {
            if (!(textHolder instanceof Placeable))
            {
                textOnly.append(textHolder.getText());
            }
        }
        return textOnly.toString();
    }
    
    /**
     * Returns the string last passed to setIndex, or null if it was never called.
     */
    public String getIndex()
    {
        return _index;
    }
    
    /**
     * Use XliffWriter to get a proper string representation
     * 
     * @return XML content of the segment
     */
    public String getStringRepresentation()
    {
        // Serialises the content element itself, tags included, through TXLFWriter; an IOException
        // is rethrown as a RuntimeException.
        StringWriter sw = new StringWriter();
        TXLFWriter w = new TXLFWriter(sw);
        try
        {
            w.write(provideXliffContent());
            w.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException(
                    Messages
                            .getString("AbstractXliffContent.3"), e); //$NON-NLS-1$
        }
        return sw.toString();
    }
    
    /**
     * @return iterator over the text holders of the content
     */
	@Override
	public TextHolderIterator getTextHolderIterator() {
		// The manager comes from the paragraph's document when the paragraph, the document and the
		// manager all exist; otherwise XliffUtils supplies a default, so iteration also works for
		// content without a paragraph.
		PlaceableManager placeableManager = null;

		XliffParagraph paragraph = getParagraph();

		if (paragraph != null) {
			XliffDocument document = paragraph.getDocument();
			if (document != null) {
				placeableManager = document.getPlaceableManager();
			}
		}

		if (placeableManager == null) {
			placeableManager = XliffUtils.createDefaultPlaceableManager();
		}

		return new TextHolderIterator(placeableManager);
	}

	@Override
	public TextHolderIterator getAcceptedChangesTextHolderIterator() {
		// Iterates over nodes filtered as if every tracked revision were accepted; the rejected
		// variant below filters the opposite way.
		return getTextHolderIterator(RevisionHandlerType.ACCEPT_CHANGES);
	}

	@Override
	public TextHolderIterator getRejectedChangesTextHolderIterator() {
		return getTextHolderIterator(RevisionHandlerType.REJECT_CHANGES);
	}

	/**
	 * Help with handling of revisions for accepted/rejected changes
	 * @param type
	 * @return revision filtered text holder iterator
	 */
	private TextHolderIterator getTextHolderIterator(final RevisionHandlerType type) {
		// Same manager lookup as the public getTextHolderIterator, followed by the filtering
		// constructor.
		PlaceableManager placeableManager = null;

		XliffParagraph paragraph = getParagraph();

		if (paragraph != null) {
			XliffDocument document = paragraph.getDocument();
			if (document != null) {
				placeableManager = document.getPlaceableManager();
			}
		}

		if (placeableManager == null) {
			placeableManager = XliffUtils.createDefaultPlaceableManager();
		}

		return new TextHolderIterator(placeableManager, type);
	}

    /**
     * Gets the text with the syntactic placeables (the ones with equivText
     * filled in).
     * 
     * @return String
     */
    @Override
    public String getTextWithWhite()
    {
        // Typed placeables add only their equivText and add nothing when it is empty; text and
        // other holders add their text. For example, text a, a placeable whose equivText is a
        // space, then text b gives a b.
        StringBuilder result = new StringBuilder();

        for (TextHolder obj : getTextHolderIterator())
        {
            if (obj instanceof TypedPlaceable)
            {
                TypedPlaceable tag = (TypedPlaceable) obj;
                if (StringUtils.isNotEmpty(tag.getEquivText()))
                {
                    result.append(tag.getEquivText());
                }
            }
            else
            {
                result.append(obj.getText());
            }
        }

        return result.toString();
    }

	@Override
	public String getAcceptedChangesTextWithWhite() {
		return getTextWithWhite(RevisionHandlerType.ACCEPT_CHANGES);
	}

	@Override
	public String getRejectedChangesTextWithWhite() {
		return getTextWithWhite(RevisionHandlerType.REJECT_CHANGES);
	}

	/**
	 * Revision-filtered counterpart of getTextWithWhite, with the same rules per holder.
	 */
	private String getTextWithWhite(final RevisionHandlerType type) {
		StringBuilder result = new StringBuilder();

		for (TextHolder obj : getTextHolderIterator(type)) {
			if (obj instanceof TypedPlaceable) {
				TypedPlaceable tag = (TypedPlaceable) obj;
				if (StringUtils.isNotEmpty(tag.getEquivText())) {
					result.append(tag.getEquivText());
				}
			} else {
				result.append(obj.getText());
			}
		}

		return result.toString();
	}

    /**
     * Returns a {@link TypedPlaceable} object according to requested index
     * 
     * @param index
     * @return TypedPlaceable
     */
    public TypedPlaceable getTypedPlaceable(final Integer index)
    {
        // Compares each placeable's string index with the decimal form of the argument, so 3
        // matches an index of "3" and a null argument compares against "null". The first match
        // wins, and null means no match.
        TypedPlaceable result = null;

        for (Iterator<TextHolder> iter = getTextHolderIterator(); iter.hasNext();)
        {
            TextHolder holder = iter.next();

            if (holder instanceof TypedPlaceable)
            {
                TypedPlaceable placeable = (TypedPlaceable) holder;

                if (placeable.getIndex().equals(String.valueOf(index)))
                {
                    result = placeable;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Return list of {@link TypedPlaceable} objects for the XliffContent
     * 
     */
    public List<TypedPlaceable> getTypedPlaceablesList()
    {
        // Collects typed placeables in content order; text holders and placeables of other kinds
        // are skipped.
        List<TypedPlaceable> placeablesList = new ArrayList<TypedPlaceable>();

        for (Iterator<TextHolder> iter = getTextHolderIterator(); iter.hasNext();)
        {
            TextHolder holder = iter.next();

            if (holder instanceof TypedPlaceable)
            {
                TypedPlaceable placeable = (TypedPlaceable) holder;
                placeablesList.add(placeable);
            }
        }

        return placeablesList;
    }

    @Override
    public String getXliffContent()
    {
        // Inner XML of the element as stored, with marker wrappers and revision tags still
        // present.
        return XmlUtils.getInnerXml(provideXliffContent()); 
    }

	@Override
	public String getAcceptedChangesXliffContent() {
		return getXliffContent(RevisionHandlerType.ACCEPT_CHANGES);
	}

	@Override
	public String getRejectedChangesXliffContent() {
		return getXliffContent(RevisionHandlerType.REJECT_CHANGES);
	}

	/**
	 * Rebuilds XML from the filtered holders rather than from the element. Placeables are written
	 * with their full element XML and text is entity-encoded; marker wrappers no longer appear
	 * because the iterator inlined their children.
	 */
	private String getXliffContent(final RevisionHandlerType type) {
		TextHolderIterator textHolderIterator = getTextHolderIterator(type);
		StringBuffer buffer = new StringBuffer();
		for (TextHolder textHolder : textHolderIterator) {
			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable placeable = (TypedPlaceable) textHolder;
				buffer.append(placeable.getPlaceableElement().asXML());
			} else {
				buffer.append(XmlUtils.encodeXmlEntities(textHolder.getText()));
			}
		}
		return buffer.toString();
	}

    @Override
    public String getXliffContentForTm()
    {
        return XmlUtils.getInnerXmlForTm(provideXliffContent());   
    }

	@Override
	public String getAcceptedChangesXliffContentForTm() {
		return getXliffContentForTm(RevisionHandlerType.ACCEPT_CHANGES);
	}

	@Override
	public String getRejectedChangesXliffContentForTm() {
		return getXliffContentForTm(RevisionHandlerType.REJECT_CHANGES);
	}

	private String getXliffContentForTm(final RevisionHandlerType type) {
		TextHolderIterator textHolderIterator = getTextHolderIterator(type);
		StringBuffer buffer = new StringBuffer();
		for (TextHolder textHolder : textHolderIterator) {
			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable placeable = (TypedPlaceable) textHolder;
				Element element = placeable.getPlaceableElement();
				String name = element.getName();
				// The bpt, ept and ph elements are emptied and renamed to bx, ex and x, while it
				// elements are emptied but keep their name. Cloning leaves the stored element
				// untouched. For example, a bpt with id 1 holding inline code becomes an empty bx
				// with id 1; other placeables keep their full XML.
				if (name.equals("bpt") || name.equals("ept") || name.equals("ph") || name.equals("it")) {
					Element clone = (Element) element.clone();
					clone.clearContent();
					if (name.equals("bpt")) {
						clone.setName("bx");
					} else if (name.equals("ept")){
						clone.setName("ex");
					} else if (name.equals("ph")) {
						clone.setName("x");
					}
					buffer.append(clone.asXML());
				} else {
					buffer.append(element.asXML());
				}
			} else {
				buffer.append(XmlUtils.encodeXmlEntities(textHolder.getText()));
			}
		}
		return buffer.toString();
	}

    @Override
    public String getXliffTextContent()
    {
        return XmlUtils.getInnerText(provideXliffContent());
    }

	@Override
	public String getAcceptedChangesXliffTextContent() {
		return getXliffTextContent(RevisionHandlerType.ACCEPT_CHANGES);
	}

	@Override
	public String getRejectedChangesXliffTextContent() {
		return getXliffTextContent(RevisionHandlerType.REJECT_CHANGES);
	}

	/**
	 * Placeables with no content are skipped and the rest add their getText result; text holders
	 * are appended as objects, so their toString form is used.
	 */
	private String getXliffTextContent(final RevisionHandlerType type) {
		TextHolderIterator textHolderIterator = getTextHolderIterator(type);
		StringBuffer buffer = new StringBuffer();
		for (TextHolder textHolder : textHolderIterator) {
			if (textHolder instanceof TypedPlaceable) {
				TypedPlaceable placeable = (TypedPlaceable) textHolder;
				if (placeable.getContent().size() == 0) {
					continue;
				}
				buffer.append(placeable.getText());
			} else {
				buffer.append(textHolder);
			}
		}
		return buffer.toString();
	}

    @Override
    public String replacePlaceables(final String replacement)
    {
        // Each placeable, whatever its kind, becomes one copy of replacement: text Hi, a ph
        // placeable, then text there, with replacement {} gives Hi{}there.
        StringBuilder builder = new StringBuilder();
        for (TextHolder textHolder : getTextHolderIterator())
        {
            if (!(textHolder instanceof Placeable))
            {
                builder.append(textHolder.getText());
            }
            else
            {
                builder.append(replacement);
            }
        }
        return builder.toString();
    }
    
    public String toString()
    {
        // Writes the element's start tag with its attributes, then its inner XML and an end tag;
        // attribute values are inserted as their raw string values inside double quotes.
        StringBuilder result = new StringBuilder();
        
        Element contentElement = provideXliffContent();
        String contentElementName = contentElement.getName();
        result.append('<').append(contentElementName);
        result.append(getElementAtributes(contentElement));
        result.append('>');
        result.append(XmlUtils.getInnerXml(contentElement));
        result.append("</").append(contentElementName).append('>');
        
        return result.toString();
    }
    
    private String getElementAtributes(Element element)
    {
    	StringBuilder result = new StringBuilder();
    	
        List<Attribute> attributes = element.attributes();
        for (Attribute attribute : attributes)
        {
        	result.append(" ").append(attribute.getName()).append("=\"").append(attribute.getStringValue()).append("\"");
        }
        
        return result.toString();
    }

    protected XliffParagraph getParagraph()
    {
        return _paragraph;
    }
    
    /**
     * Must return the element holding the segment's inline content; iteration, toString and
     * getStringRepresentation read its children and name directly, so null cannot be handled.
     */
    abstract protected Element provideXliffContent();
    
    /**
     * Unwraps direct children named in UNSUPPORTED_TAG_NAMES. Each one is replaced by clones of
     * its own children, so empty ones disappear, and every other child is cloned; the content is
     * then replaced in one setContent call. Only one level is unwrapped, so an hi element nested
     * inside mrk remains. A null or empty element is left as it is.
     */
    protected void removeUnsupportedTags(Element element)
    {
        if (element != null && element.hasContent())
        {
            boolean hasUnsupportedTags = false;
            
            // element(name) looks only at direct child elements, so the rebuild runs only when
            // such a child exists; the loop stops at the first name found.
            for (String unsupportedTagName : UNSUPPORTED_TAG_NAMES)
            {
                if (hasUnsupportedTags = element.element(unsupportedTagName) != null)
                {
                    break;
                }
            }
            
            if (hasUnsupportedTags)
            {
                List<Node> elementContent = element.content();

                List<Node> newContent = new ArrayList<Node>();

                for (Node elementNode : elementContent)
                {
                    if (UNSUPPORTED_TAG_NAMES.contains(elementNode.getName()))
                    {
                        Node unsupportedNode = elementNode;
                        
                        if (unsupportedNode.hasContent())
                        {
                            List<Node> unsupportedElementChildren = ((Branch)unsupportedNode).content();
                            
                            for (Node unsupportedElementChild : unsupportedElementChildren)
                            {
                                newContent.add((Node)unsupportedElementChild.clone());
                            }
                        }
                    }
                    else 
                    {
                        newContent.add((Node)elementNode.clone());
                    }
                }
                element.setContent(newContent);
            }
        }
    }
    
    protected void setIndex(String index)
    {
        _index = index;
    }

    /**
     * True when the content starts with an opening revision tag of the given type and consists
     * only of such changes. With a single change of that type, only the first and last holders are
     * checked. With several, doesContentContainOnlyChanges continues on the same iterator. Empty
     * content gives false, because next returns null and null is not a Placeable.
     */
    protected boolean doesEntireContentRepresentSameRevisionType(int revisionTypeValue) {
    	TextHolderIterator textHolderIterator = getTextHolderIterator();
    	TextHolder textHolder = textHolderIterator.next();
    	if (isOpeningRevisionTag(textHolder, revisionTypeValue) == true) {
    		String rId = ((TypedPlaceable) textHolder).getReferenceId();
    		if (isThereMoreThanOneChangeOfSameRevisionType(revisionTypeValue) == true) {
    			return doesContentContainOnlyChanges(textHolderIterator, revisionTypeValue, rId);
    		} else {
    			// Moves to the last holder, which must close the first tag's ref id. For type 1,
    			// opening r1, text a, closing r1 gives true; adding trailing text b gives false.
    			while (textHolderIterator.hasNext()) {
    				textHolder = textHolderIterator.next();
    			}
    			if (isClosingRevisionTag(textHolder, rId) == false) {
    				return false;
    			}
    		}
    	} else {
    		return false;
    	}
    	
    	return true;
    }
    
	/**
	 * Reports whether any placeable has the x-revision type; every Placeable met here is cast to
	 * TypedPlaceable.
	 */
	protected boolean doesContentContainTrackChangesTags() {
		for (TextHolder textHolder : getTextHolderIterator()) {
			if (textHolder instanceof Placeable) {
				TypedPlaceable placeable = (TypedPlaceable) textHolder;
				if (placeable.getType().getType().equals("x-revision")) {
					return true;
				}
			}
		}
		return false;
	}
	
    /**
     * Matches an x-revision placeable whose closing type is OPEN and whose revision type equals
     * the argument; text holders and null give false.
     */
    private boolean isOpeningRevisionTag(TextHolder textHolder, int revisionTypeValue) {
    	if (textHolder instanceof Placeable) {
    		TypedPlaceable placeable = ((TypedPlaceable) textHolder);
    		if (placeable.getType().getType().equals("x-revision")
    				&& placeable.getClosingType() == PlaceableClosingType.OPEN
    				&& ((RevisionPlaceable) placeable).getRevisionInfo().getRevisionType() == revisionTypeValue) {
    			return true;
    		}		
    	}
    	return false;
    }

    /**
     * Matches the x-revision placeable with closing type CLOSE that carries the given ref id; the
     * revision type is not checked.
     */
    private boolean isClosingRevisionTag(TextHolder textHolder, String rId) {
    	if (textHolder instanceof Placeable) {
    		TypedPlaceable placeable = ((TypedPlaceable) textHolder);
    		if (placeable.getType().getType().equals("x-revision")
    				&& placeable.getClosingType() == PlaceableClosingType.CLOSE
    				&& placeable.getReferenceId().equals(rId)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Counts opening revision tags of the type over a fresh iterator and returns true as soon as a
     * second one is seen.
     */
    private boolean isThereMoreThanOneChangeOfSameRevisionType(int revisionTypeValue) {
    	TextHolderIterator textHolderIterator = getTextHolderIterator();
    	int revisionOpeningTags = 0;
    	TextHolder textHolder = null;
        while (textHolderIterator.hasNext()) {
        	textHolder = textHolderIterator.next();
        	if (isOpeningRevisionTag(textHolder, revisionTypeValue) == true) {
        		revisionOpeningTags++;
        	}
        	if (revisionOpeningTags > 1) {
        		return true;
        	}
        }
        return false;
	}

    /**
     * Skips holders until the closing tag for rId, then requires either the end of content, giving
     * true, or an opening tag of the same type right after, whose ref id is followed recursively.
     * Opening r1, a, closing r1, opening r2, b, closing r2 gives true. Text between closing r1 and
     * opening r2 gives false, and so does a missing closing tag.
     */
    private boolean doesContentContainOnlyChanges(TextHolderIterator iterator, int revisionTypeValue, String rId) {
    	TextHolder textHolder = null;
        while (iterator.hasNext()) {
        	textHolder = iterator.next();
    		if(isClosingRevisionTag(textHolder, rId) == true) {
    			if (iterator.hasNext()) {
    				textHolder = iterator.next();
    				if (isOpeningRevisionTag(textHolder, revisionTypeValue) == true) {
    					rId = ((TypedPlaceable) textHolder).getReferenceId();
    					return doesContentContainOnlyChanges(iterator, revisionTypeValue, rId);
    				} else {
    					return false;
    				}
    			} else {
    				return true;
    			}
    		}
        }
        return false;
    }
    
	/**
	 * Builds a placeable for an element node to read its ref id; text nodes and non-typed
	 * placeables give null, which never equals the closing tag's ref id in the caller.
	 */
	private String getRefId(final Node node, PlaceableCreator placeableCreator) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			Element elementNode = (Element) node;
			TextHolder textHolder = placeableCreator.createPlaceable(elementNode);
			if (textHolder instanceof TypedPlaceable) {
    			TypedPlaceable placeable = (TypedPlaceable) textHolder;
                return placeable.getReferenceId();
    		}
		}
		return null;
	}

	/**
	 * Scans this level's nodes from the start. The first placeable with the revision's ref id
	 * opens a window, and a second one closes it with false. Inside the window, a closing tag, or
	 * an isolated tag with pos close, for the opening ref id gives true. Marker elements are not
	 * entered, and running out of nodes gives false. For example, revision opening r9, bpt r2, ept
	 * r2, then revision closing r9 gives true for r2.
	 */
	private boolean doesPlaceableCloseByTheRevisionEnd(String openingPlaceableRefId, String unneededRevisionRefId,
			List<Node> nodesList, PlaceableCreator placeableCreator) {
		Iterator<Node> nodesIterator = nodesList.iterator();
		boolean inRevision = false;
		while (nodesIterator.hasNext()) {
			Node node = nodesIterator.next();
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getName();
				Element elementNode = (Element) node;
				if (nodeName.equals(PlaceableTagName.IT.tagName())
                        || nodeName.equals(PlaceableTagName.BPT.tagName())
                        || nodeName.equals(PlaceableTagName.EPT.tagName())
                        || nodeName.equals(PlaceableTagName.BX.tagName())
                        || nodeName.equals(PlaceableTagName.EX.tagName())) {
					TextHolder textHolder = placeableCreator.createPlaceable(elementNode);
					if (textHolder instanceof TypedPlaceable) {
		    			TypedPlaceable placeable = (TypedPlaceable) textHolder;
		                String currentPlacebleRefId = placeable.getReferenceId();
		                if (currentPlacebleRefId.equals(unneededRevisionRefId)) {
		                	if (!inRevision) {
		                		inRevision = true;
		                	} else {
		                		return false;
		                	}
		                } else if (inRevision) {
		                	if ((placeable.isClosingTag() || (placeable
		                            .isIsolated() && elementNode
		                            .attributeValue(
		                                    XliffAttribute.POS
		                                            .attribute()).equals(
		                                    "close"))) && currentPlacebleRefId.equals(openingPlaceableRefId)) {
		                		return true;	
		                	}
		                }
		    		}
				}
			}
		}
		return false;
	}
}
