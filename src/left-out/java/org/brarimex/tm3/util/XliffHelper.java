package org.brarimex.tm3.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.foundation3.placeables.Placeable;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.Sub;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffProcessingInstructions;
import org.brarimex.foundation3.xliff.XliffProcessingInstructionsKeys;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.tm3.api.TmException;

/**
 * All members are static and the only shared state is the constant punctuation and space-type
 * tables.
 */
public class XliffHelper
{
	/**
	 * Children are read in document order: text nodes become text, element nodes become
	 * placeables, and any other node kind, such as comments or processing instructions, is
	 * dropped. The segment element itself is passed down so a closing tag can look up its opening
	 * partner inside it.
	 */
	public static TranslatableContentBuilder.TranslatableContent cloneContent( Element segment )
	{
		XliffTranslatableContentBuilder    contentBuilder = new XliffTranslatableContentBuilder( TranslatableContentBuilder.TranslatableContentType.SEGMENT );
		List<Node>                         contentNodes   = segment.content();
		Node                               node;
		Element                            tag;
		TypedPlaceable                  clonedTag;

		for ( int i = 0, len2 = contentNodes.size();  i < len2;  ++i )
		{
			node = contentNodes.get(i);
	
			if ( node.getNodeType() == Node.TEXT_NODE )
			{
				contentBuilder.addText( node.getText() );
			}
			else if ( node.getNodeType() == Node.ELEMENT_NODE )
			{
				// A fresh flag for each element; clonePlaceableContent sets it to true only for it
				// tags, and that decides whether the placeable is added as isolated.
				MutableBoolean isIsolated = new MutableBoolean();

				tag = (Element) node;

				clonedTag = clonePlaceableContent( segment, tag, isIsolated );

				if ( isIsolated.booleanValue() )
				{
					contentBuilder.addIsolatedPlaceable( clonedTag );
				}
				else
				{
					contentBuilder.addPlaceable( clonedTag );
				}
			}
		}

		return contentBuilder.getTranslatableContent();
	}
	
	/**
	 * Copies the content into a new translatable content; placeables are reused, not cloned.
	 * @param content
	 * @return
	 */
	public static TranslatableContentBuilder.TranslatableContent cloneContent( XliffContent content )
	{
		XliffTranslatableContentBuilder    contentBuilder = new XliffTranslatableContentBuilder( TranslatableContentBuilder.TranslatableContentType.SEGMENT );

		// Tags keep their own isolated flag; every other holder contributes only its text, so
		// non-tag holders are rebuilt as plain text in the new content.
		for ( TextHolder obj: content.getTextHolderIterator() )
		{
			if ( obj instanceof TypedPlaceable )
			{
				TypedPlaceable tag = (TypedPlaceable) obj;

				if ( tag.isIsolated() )
				{
					contentBuilder.addIsolatedPlaceable( tag );
				}
				else
				{
					contentBuilder.addPlaceable( tag );
				}
			}
			else
			{
				contentBuilder.addText( obj.getText() );
			}
		}

		return contentBuilder.getTranslatableContent();
	}
	
	
	/**
	 * Content with no tags yields a segment content with nothing added to the builder.
	 */
	public static TranslatableContentBuilder.TranslatableContent cloneContentTagsOnly( XliffContent content )
	{
		XliffTranslatableContentBuilder    contentBuilder = new XliffTranslatableContentBuilder( TranslatableContentBuilder.TranslatableContentType.SEGMENT );

		// Placeables are reused, not cloned; text is skipped

		for ( TextHolder obj: content.getTextHolderIterator() )
		{
			if ( obj instanceof TypedPlaceable )
			{
				TypedPlaceable tag = (TypedPlaceable) obj;

				if ( tag.isIsolated() )
				{
					contentBuilder.addIsolatedPlaceable( tag );
				}
				else
				{
					contentBuilder.addPlaceable( tag );
				}
			}
		}

		return contentBuilder.getTranslatableContent();
	}


	/**
	 * Wraps the content between the source's first holder and its last tag. Example: source [bpt,
	 * "Hello", ept] and content ["Hi"] give [bpt, "Hi", ept]. A TmException is thrown when the
	 * first source holder is text or when no tag follows it.
	 */
	public static TranslatableContentBuilder.TranslatableContent cloneContentWithRevisionTags( XliffContent content, XliffSource source )
			throws TmException
	{
		XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(
				TranslatableContentBuilder.TranslatableContentType.SEGMENT );
		TextHolder obj;

		Iterator<TextHolder> sourceIterator = source.getTextHolderIterator();
		obj = sourceIterator.next();
		if ( obj instanceof TypedPlaceable )
		{
			// The first source tag is always added as a regular placeable, whatever its own
			// isolated flag is.
			contentBuilder.addPlaceable( (TypedPlaceable) obj );
		}
		else
		{
			throw new TmException( "Can't add surrounding insertion tags." );
		}
		TypedPlaceable lastTag = null;
		// The scan runs to the end, so lastTag ends as the final tag after the first holder, not
		// the first one met.
		while ( sourceIterator.hasNext() )
		{
			obj = sourceIterator.next();
			if ( obj instanceof TypedPlaceable )
			{
				lastTag = (TypedPlaceable) obj;
			}
		}
		if ( null == lastTag )
		{
			throw new TmException( "Can't add surrounding insertion tags." );
		}
		for ( TextHolder tObj : content.getTextHolderIterator() )
		{
			if ( tObj instanceof TypedPlaceable )
			{
				TypedPlaceable tTag = (TypedPlaceable) tObj;
				if ( tTag.isIsolated() )
				{
					contentBuilder.addIsolatedPlaceable( tTag );
				}
				else
				{
					contentBuilder.addPlaceable( tTag );
				}
			}
			else
			{
				contentBuilder.addText( tObj.getText() );
			}
		}
		contentBuilder.addPlaceable( lastTag );

		return contentBuilder.getTranslatableContent();
	}


	/**
	 * Builds one TypedPlaceable from an inline element: its text and sub children form the
	 * placeable content, its name fixes the closing type, and its attributes supply id, reference
	 * id, equivalent text and the required and fake flags. isIsolated is an out-parameter that is
	 * reset to false and set to true only for it tags. Any other element name throws a
	 * RuntimeException after the content has been read.
	 */
	public static TypedPlaceable clonePlaceableContent( Element segment, Element tag, MutableBoolean isIsolated )
	{
		PlaceableContentBuilder  contentBuilder = new XliffPlaceableContentBuilder();
		List<Node>                    nodes = tag.content();

		Node            node;
		Node            previousSibling = null;

		// An empty tag still gets one empty text entry, so the placeable content is never built
		// from nothing.
		if ( nodes.isEmpty() )
		{
			contentBuilder.addText( "" );
		}
		else
		{
			for ( int i = 0, len2 = nodes.size();  i < len2;  ++i )
			{
				node = nodes.get(i);
		
				if ( node.getNodeType() == Node.TEXT_NODE )
				{
					contentBuilder.addText( node.getText() );
				}
				else if ( node.getNodeType() == Node.ELEMENT_NODE )
				{
					Element sub = (Element) node;
					String paragraphId = null;
		
					// A sub element's paragraph id comes only from a sub processing instruction
					// that is its direct predecessor among the tag's children; any other
					// predecessor leaves the id null.
					if ( previousSibling != null && previousSibling.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE )
					{
						ProcessingInstruction instruction = (ProcessingInstruction) previousSibling;
						if ( XliffProcessingInstructions.SUB.target().equals( instruction.getName() ) )
						{
							paragraphId = instruction.getValue( XliffProcessingInstructionsKeys.PARAGRAPH_ID.key() );
						}
					}
					contentBuilder.addSubElement( sub.attributeValue( XliffAttribute.SUBID.attribute() ),
							sub.attributeValue( XliffAttribute.DATATYPE.attribute() ),
							sub.attributeValue( XliffAttribute.CTYPE.attribute() ), paragraphId );
				}
		
				// Updated for every node kind, including processing instructions, so the check
				// above always sees the node directly before the current one.
				previousSibling = node;
			}
		}

		String            name = tag.getName();
		String            type = tag.attributeValue( XliffAttribute.CTYPE.attribute() );
		String            tagPos = tag.attributeValue( XliffAttribute.POS.attribute() );
		String            id = tag.attributeValue( XliffAttribute.ID_ATTRIBUTE.attribute() );
		String            rid = tag.attributeValue( XliffAttribute.REFERENCE_ID.attribute() );
		String            equivText = tag.attributeValue( XliffAttribute.EQUIVALENT_TEXT.attribute() );
		// Only the exact string "true" sets the flag; a missing attribute or any other value gives
		// false.
		boolean           required = "true".equals( tag.attributeValue( XliffAttribute.PLACEABLE_REQUIRED.attribute() ) );
		boolean           fake = "true".equals( tag.attributeValue( XliffAttribute.PLACEABLE_FAKE.attribute() ) );
		
		PlaceableClosingType      closingType;

		isIsolated.setValue( false  );

		if ( name.equals(PlaceableTagName.BPT.tagName())  ||  name.equals(PlaceableTagName.BX.tagName()) )
			closingType = PlaceableClosingType.OPEN;
		else if ( name.equals(PlaceableTagName.EPT.tagName())  ||  name.equals(PlaceableTagName.EX.tagName()) )
			closingType = PlaceableClosingType.CLOSE;
		else if ( name.equals(PlaceableTagName.PH.tagName()) )
			closingType = PlaceableClosingType.STANDALONE;
		else if ( name.equals(PlaceableTagName.IT.tagName()) )
		{
			isIsolated.setValue( true  );

			// A pos equal to "open" gives an opening tag; every other pos value gives a closing
			// one.
			if ( tagPos.equals( "open" ) )
				closingType = PlaceableClosingType.OPEN;
			else
				closingType = PlaceableClosingType.CLOSE;
		}
		else
		{
			throw new RuntimeException( "Unhandled tag name "+name );
		}

		if ( null == type && ( name.equals(PlaceableTagName.EPT.tagName())  ||  name.equals(PlaceableTagName.EX.tagName()) ) )
		{
			// Missing ctype on a closing tag is taken from its opening counterpart

			Element buddy = getBuddyTag( segment, name, rid );
			// When no opening tag with the same reference id exists, type stays null and is passed
			// on to PlaceableTypeHolder.createInstance as is.
			if ( null != buddy )
				type = buddy.attributeValue( XliffAttribute.CTYPE.attribute() );
		}
		
		TypedPlaceable result = new TypedPlaceable(
				closingType, contentBuilder.getPlaceableContent(), PlaceableTypeHolder.createInstance(type), id );
		result.setReferenceId( rid );
		result.setEquivText( equivText );
		result.setRequired( required );
		result.setFake( fake );
		
		return result;
	}

	/**
	 * Text entries are not counted; an empty list gives 0.
	 */
	public static int countTags( List<TextHolder> segment )
	{
		int result = 0;

		for ( int i = 0, len2 = segment.size();  i < len2;  ++i )
		{
			TextHolder node = segment.get(i);
			if ( node instanceof TypedPlaceable )
				++result;
		}

		return result;
	}

	/* Dummy content is a segment with a single text node */
	public static TranslatableContentBuilder.TranslatableContent getDummyContent()
	{
		XliffTranslatableContentBuilder    result = new XliffTranslatableContentBuilder( TranslatableContentBuilder.TranslatableContentType.SEGMENT );

		result.addText( "DUMMYTEXT" );

		return result.getTranslatableContent();
	}

	/**
	 * Nothing is added to the builder, unlike getDummyContent, which adds one text entry.
	 */
	public static TranslatableContentBuilder.TranslatableContent getEmptyContent()
	{
		XliffTranslatableContentBuilder    result = new XliffTranslatableContentBuilder( TranslatableContentBuilder.TranslatableContentType.SEGMENT );
		return result.getTranslatableContent();
	}

	/**
	 * Finds the first tag before any text if it is not a renderable formatting tag, return -1 if not found
	 */
	public static int getFirstNonRenderableTagIndexNoText( List<TextHolder> segment )
	{
		for ( int i = 0, len2 = segment.size();  i < len2;  ++i )
		{
			TextHolder node = segment.get(i);

			if ( node instanceof TypedPlaceable )
			{
				TypedPlaceable placeable = (TypedPlaceable) node;

				if ( XliffUtils.isRenderableFormattingTag(placeable) )
				{
					return  -1;		// renderable tag ends search
				}

				return i;
			}

			// Blank text before the first tag is skipped, while the first non-blank text ends the
			// search with -1. Example: [" ", ph, "Hi"] gives 1 and ["Hi", ph] gives -1.
			if ( !Text.isBlank(node.getText())  )
				break;
		}

		return  -1;
	}

	/**
	 * Text, blank or not, is ignored; only the position of the first tag counts.
	 */
	public static int getFirstTagIndex( List<TextHolder> segment )
	{
		for ( int i = 0, len2 = segment.size();  i < len2;  ++i )
		{
			TextHolder node = segment.get(i);
			if ( node instanceof TypedPlaceable )
				return i;
		}
		return -1;
	}

	/**
	 * Walks forward through the leading run of tags and blank text and returns the index of the
	 * last qualifying tag in that run, not the first. With checkFontFormatting, renderable
	 * formatting tags don't qualify but don't end the run either. Example: [ph, " ", bpt, "Hi"]
	 * returns 2, and -1 is returned when the run holds no qualifying tag.
	 */
	public static int getFirstTagIndexNoText( List<TextHolder> segment, boolean checkFontFormatting )
	{
		int result = -1;

		for ( int i = 0, len2 = segment.size();  i < len2;  ++i )
		{
			TextHolder node = segment.get(i);

			if ( node instanceof TypedPlaceable )
			{
				TypedPlaceable placeable = (TypedPlaceable) node;

				if ( checkFontFormatting )
				{
					if ( !XliffUtils.isRenderableFormattingTag(placeable) )
						result = i;
				}
				else
				{
					result = i;
				}
			}
			else if ( !Text.isBlank(node.getText()) )
			{
				return result;
			}
		}

		return result;
	}
			
	/**
	 * Tags contribute the text of the holders in their own content, so text inside a placeable
	 * appears inline between the surrounding text.
	 */
	public static String getInnerText( XliffContent content )
	{
		StringBuffer result = new StringBuffer();

		for ( TextHolder obj: content.getTextHolderIterator() )
		{
			if ( obj instanceof TypedPlaceable )
			{
				TypedPlaceable tag = (TypedPlaceable) obj;

				for ( TextHolder tagObj: tag.getTextHolderIterator() )
				{
					result.append( tagObj.getText() );
				}
			}
			else
			{
				result.append( obj.getText() );
			}
		}

		return result.toString();
	}

	/**
	 * 	Finds the last tag after any text if it is not a renderable formatting tag, return -1 if not found
	 */
	public static int getLastNonRenderableTagIndexNoText( List<TextHolder> segment )
	{
		for ( int i = segment.size() - 1;  i >= 0;  --i )
		{
			TextHolder node = segment.get(i);

			if ( node instanceof TypedPlaceable )
			{
				TypedPlaceable placeable = (TypedPlaceable) node;
				if ( XliffUtils.isRenderableFormattingTag(placeable) )
				{
					return  -1;		// renderable tag ends search
				}

				return i;
			}

			// Mirror of the forward search: blank trailing text is skipped and the first non-blank
			// text met from the end gives -1.
			if ( !Text.isBlank( node.getText() ) )
				break;
		}
		return  -1;
	}

	/**
	 * Text is ignored; only the position of the last tag counts.
	 */
	public static int getLastTagIndex( List<TextHolder> segment )
	{
		for ( int i = segment.size() - 1;  i >= 0;  --i )
		{
			TextHolder node = segment.get(i);
			if ( node instanceof TypedPlaceable )
				return i;
		}
		return -1;
	}

	/**
	 * Mirror of getFirstTagIndexNoText walking backward, so it returns the earliest qualifying tag
	 * in the trailing run of tags and blank text. Example: ["Hi.", ept, " ", ph] sets 3, then 1,
	 * and returns 1 on reaching "Hi.".
	 */
	public static int getLastTagIndexNoText( List<TextHolder> segment, boolean checkFontFormatting )
	{
		int result = -1;

		for ( int i = segment.size() - 1;  i >= 0;  --i )
		{
			TextHolder node = segment.get(i);

			if ( node instanceof TypedPlaceable )
			{
				TypedPlaceable placeable = (TypedPlaceable) node;

				if ( checkFontFormatting )
				{
					if ( !XliffUtils.isRenderableFormattingTag(placeable) )
						result = i;
				}
				else
				{
					result = i;
				}
			}
			else if ( !Text.isBlank( node.getText() ) )
				return result;
		}
		return result;
	}
	
	/**
	 * The loop variable is unused; each iteration over a segment adds one, across all paragraphs.
	 */
	public static int getSegmentCount( XliffDocument doc )
	{
		int result = 0;

		for ( XliffParagraph paragraph: doc.getParagraphIterator() )
		{
			for ( XliffSegment segment: paragraph.getSegmentsIterator() )
			{
				++result;
			}	
		}

		return result;
	}
	
	/**
	 * A new ArrayList in iteration order; changing it doesn't change the paragraph's segment
	 * sequence through this list.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<XliffSegment> getSegmentsAsList( XliffParagraph paragraph )
	{
		ArrayList<XliffSegment> result = new ArrayList<XliffSegment>();

		for ( XliffSegment segment: paragraph.getSegmentsIterator() )
		{
			result.add( segment );
		}

		return (List<XliffSegment>)result;
	}
	
	/**
	 * Concatenates the source text of each segment; a Sub inside a tag is replaced by the source
	 * text of the paragraph with its sub id, found in the same document and read by recursion, so
	 * nested paragraphs appear at the sub's position.
	 */
	public static String getSourceParagraphText( XliffDocument document, XliffParagraph paragraph )
	{
		StringBuffer result = new StringBuffer();

		for ( XliffSegment segment: paragraph.getSegmentsIterator() )
		{
			// Called on every segment read, including the segments of sub paragraphs reached
			// through recursion.
			segment.unsimplify();

			XliffSource content = segment.getSource();

			for ( TextHolder obj: content.getTextHolderIterator() )
			{
				if ( obj instanceof TypedPlaceable )
				{
					TypedPlaceable tag = (TypedPlaceable) obj;

					for ( TextHolder tagObj: tag.getTextHolderIterator() )
					{
						if ( tagObj instanceof Sub)
						{
							Sub        sub = (Sub) tagObj;
							String     subId = sub.getSubId();

							XliffParagraph subPara = document.getParagraphById(subId);
							result.append( getSourceParagraphText(document, subPara) );
						}
						else
						{
							result.append( tagObj.getText() );
						}
					}
				}
				else
				{
					result.append( obj.getText() );
				}
			}
		}

		return result.toString();
	}

	/**
	 * Extract only text from List<TextHolder>
	 * 		
	 * @param textHolderList, logical string as List<TextHolder>
	 * @return String - only the text from the logical string, no placeables.
	 */
	public static String getTextOnly( List<TextHolder> textHolderList )
	{
        if ( null == textHolderList )
        {
        	return null;
        }
        
		StringBuffer textOnly = new StringBuffer();
														
		for ( TextHolder textHolder : textHolderList )
		{
			// Tests Placeable rather than TypedPlaceable, so any placeable kind is left out; an
			// empty list gives "".
			if ( !( textHolder instanceof Placeable ) )
			{
				textOnly.append( textHolder.getText() );
			}
		}
		
		return textOnly.toString();
	}

	/**
	 * Same text as the two-argument form, with no equivalent-text ranges collected.
	 */
	public static String getTextWithWhite( List<TextHolder> segment )
	{
		return getTextWithWhite( segment, null );
	}

	/**
	 * Tags with non-empty equivalent text add that text; tags without it add nothing. If
	 * equivTextRanges is not null, one Range of offset and length is appended for each inserted
	 * equivalent text, with offsets counted in the result. Example: ["Hi ", tag with equiv "X",
	 * "you"] gives "Hi Xyou" and Range(3, 1).
	 */
	public static String getTextWithWhite( List<TextHolder> segment, List<Range> equivTextRanges )
	{
		StringBuilder result = new StringBuilder();
		int pos = 0;

		for ( TextHolder obj: segment )
		{
			if ( obj instanceof TypedPlaceable )
			{
				TypedPlaceable  tag = (TypedPlaceable) obj; 
				String          equivText = tag.getEquivText();
				
				if ( StringUtils.isNotEmpty(equivText) )
				{
					int equivTextLength = equivText.length();
					result.append( equivText );
					
					if ( null != equivTextRanges )
					{
						// The caller's list is appended to, not cleared, so ranges from an earlier
						// call stay in front.
						equivTextRanges.add( new Range(pos, equivTextLength) );
					}
					
					pos += equivTextLength;
				}
			}
			else
			{
				String text = obj.getText();
				result.append( text );
				pos += text.length();
			}
		}

		return result.toString();
	}

	/**
	 * Extract all text and equivalent text from content
	 * 
	 * @param content
	 * @return full string of text+equivText
	 */
	public static String getTextWithWhite( XliffContent content )
	{
		return getTextWithWhite( XliffUtils.getContentAsList(content) );
	}
	
	public static String getTextWithWhite( XliffContent content, List<Range> equivTextRanges )
	{
		return getTextWithWhite( XliffUtils.getContentAsList(content), equivTextRanges );
	}

	/**
	 * True when a tag appears before any non-blank text, which is the case in which
	 * removeLeadingSpaceAndTags does not throw.
	 */
	public static boolean hasLeadingSpaceAndTags( List<TextHolder> segment )
	{
		return getFirstTagIndexNoText( segment, false ) != -1;
	}

	/**
	 * Exactly two tags overall, and each end reaches a tag across blank text only. Example: [bpt,
	 * "Hi", ept] is true, and [bpt, "Hi", ph, ept] is false with three tags.
	 */
	public static boolean hasOnlyTwoSurroundingTags( List<TextHolder> segment )
	{
		int numTags = countTags( segment );
		if ( numTags != 2 )
			return false;
		if ( !hasTagAtBeginning( segment ) )
			return false;
		if ( !hasTagAtEnd( segment ) )
			return false;
		return true;
	}

	/**
	 * Needs distinct leading and trailing non-renderable tags, the first opening and the last
	 * closing, sharing one non-blank reference id. Example: [bpt rid 1, "Hi", ept rid 1] gives
	 * true, and ept rid 2 gives false.
	 */
	public static boolean hasSurroundingFormattingTags( List<TextHolder> segment )
	{
		int firstTag = getFirstNonRenderableTagIndexNoText( segment );
		if ( firstTag == -1 )
			return false;
		int lastTag = getLastNonRenderableTagIndexNoText( segment );
		if ( lastTag == -1 || firstTag == lastTag )
			return false;

		TypedPlaceable t1 = (TypedPlaceable) segment.get( firstTag );
		TypedPlaceable t2 = (TypedPlaceable) segment.get( lastTag );
		if ( !t1.isOpeningTag() || !t2.isClosingTag() )
			return false;
		if ( StringUtils.isBlank( t1.getReferenceId() ) )
			return false;
		if ( !t1.getReferenceId().equals( t2.getReferenceId() ) )
			return false;

		return true;
	}

	/**
	 * Blank text is skipped; a tag before any non-blank text gives true, and an empty list gives
	 * false.
	 */
	public static boolean hasTagAtBeginning( List<TextHolder> segment )
	{
		for ( int i = 0, len2 = segment.size();  i < len2;  ++i )
		{
			TextHolder node = segment.get(i);

			if ( node instanceof TypedPlaceable )
				return true;
			if ( !Text.isBlank(node.getText()) )
				break;
		}

		return false;
	}

	/**
	 * Mirror of hasTagAtBeginning, scanning from the end.
	 */
	public static boolean hasTagAtEnd( List<TextHolder> segment )
	{
		for ( int i = segment.size() - 1;  i >= 0;  --i )
		{
			TextHolder node = segment.get(i);

			if ( node instanceof TypedPlaceable )
				return true;
			if ( !Text.isBlank(node.getText()) )
				break;
		}

		return false;
	}

	private static final String otherEsps = "\uff1a\uff0e\u3002\uff01\uff1f\u0964\u06d4\u061f";
	/**
	 * Sentence-ending characters: the four ASCII marks followed by otherEsps;
	 * hasTrailingSpaceAndTags tests one character against this set.
	 */
	private static final String esps= ".:?!"+otherEsps;

	/**
	 * Finds the trailing run of tags and blank text, then looks at the holder just before its
	 * earliest tag. That holder must be text whose last non-blank character is in esps. Example:
	 * ["Done. ", ph] checks '.' and gives true; with ["Done.", " ", ph] the holder checked is " ",
	 * which leaves no text, so the result is false.
	 */
	public static boolean hasTrailingSpaceAndTags( List<TextHolder> segment )
	{
		int lastTag = getLastTagIndexNoText( segment, false );
		if ( lastTag == -1 || lastTag - 1 < 0 )
			return false;

		// A tag directly before the trailing run, or a run starting at index 0, means there is no
		// text to end with punctuation.
		TextHolder node = segment.get( lastTag - 1 );
		if ( node instanceof TypedPlaceable )
			return false;

		StringBuffer textBuf = new StringBuffer();
		StringBuffer spaceBuf = new StringBuffer();
		extractTrailingSpace( node.getText(), textBuf, spaceBuf );
		if ( textBuf.length() > 0 )
			return esps.indexOf( textBuf.charAt( textBuf.length() - 1 ) ) >= 0;
		else
			return false;
	}

	/**
	 * Same structural test as hasTrailingSpaceAndTags without the punctuation check, so any text
	 * holder before the trailing run gives true.
	 */
	public static boolean hasTrailingSpaceAndTagsNoEsp( List<TextHolder> segment )
	{
		int lastTag = getLastTagIndexNoText( segment, false );
		if ( lastTag == -1 || lastTag - 1 < 0 )
			return false;

		TextHolder node = segment.get( lastTag - 1 );
		if ( node instanceof TypedPlaceable )
			return false;

		return true;
	}

	/**
	 * Returns a new list: tags are reused and each text holder is replaced by a new TextHolder
	 * with whitespace runs collapsed to one space. A leading space is dropped when the previous
	 * text holder, with no tag in between, ends in a space. Example: ["a  ", " b"] gives ["a ",
	 * "b"], while spaces on either side of a tag are both kept.
	 */
	public static List<TextHolder> normalizeWhitespace( List<TextHolder> segment )
	{
		ArrayList<TextHolder> result = new ArrayList<TextHolder>();

		TextHolder last = null;
		for ( TextHolder obj: segment )
		{
			if ( obj instanceof TypedPlaceable )
			{
				last = null;
				result.add( obj );
				continue;
			}

			String text = obj.getText();
			text = text.replaceAll( "\\s+", " " );
			if ( last != null )
			{
				String lastText = last.getText();
				// last is compared after its own collapsing, so the space kept at its end is the
				// one that wins.
				if ( lastText.endsWith( " " ) && text.startsWith( " " ) )
					text = text.substring( 1 );
			}

			last = obj = new TextHolder( text );
			result.add( obj );

		}

		return result;
	}

	/**
	 * Moves the segment up to and including the cut index from getFirstTagIndexNoText onto the end
	 * of before, then splits leading whitespace off the new first holder. Example: [ph, " ", "Hi"]
	 * moves ph, then " " becomes "" and before ends as [ph, " "]. Throws when no tag comes before
	 * the first non-blank text.
	 */
	public static void removeLeadingSpaceAndTags( List<TextHolder> segment, List<TextHolder> before )
	{
		int index = before.size();
		int firstTag = getFirstTagIndexNoText( segment, false );
		if ( firstTag == -1 )
			throw new RuntimeException(
					"Segment doesn't contain tags at beginning, check with hasLeadingSpaceAndTags()." );

		// Removing from the end keeps lower indexes valid, and inserting each removed holder at
		// the same fixed index keeps before in the segment's original order.
		for ( int i = segment.size() - 1; i >= 0; --i )
		{
			if ( i <= firstTag )
				before.add( index, segment.remove( i ) );
		}

		if ( segment.size() > 0 )
		{
			TextHolder node = segment.get( 0 );
			StringBuffer textBuf = new StringBuffer();
			StringBuffer spaceBuf = new StringBuffer();
			// The buffers are passed as space then text, the reverse of extractTrailingSpace's
			// order.
			extractLeadingSpace( node.getText(), spaceBuf, textBuf );
			if ( spaceBuf.length() > 0 )
			{
				segment.set( 0, new TextHolder( textBuf.toString() ) );
				before.add( new TextHolder( spaceBuf.toString() ) );
			}
		}
	}

	/**
	 * Holders up to tagStart go onto the end of before and holders from tagEnd on go to the front
	 * of after, keeping the original order in both. Throws when either cut point is missing or
	 * both are the same tag.
	 */
	public static void removeSurroundingFormattingTags( final List<TextHolder> segment, final List<TextHolder> before,
			final List<TextHolder> after )
	{
		// With checkFontFormatting the cut points skip renderable formatting tags, but such tags
		// still move when they lie before tagStart or after tagEnd.
		int tagStart = getFirstTagIndexNoText( segment, true );
		int tagEnd = getLastTagIndexNoText( segment, true );
		if ( tagStart == -1 || tagEnd == -1 || tagStart == tagEnd )
			throw new RuntimeException(
					"Segment does not contain 2 formatting tags, check with hasSurroundingFormattingTags()." );

		int startPos = before.size();
		for ( int i = segment.size() - 1; i >= 0; --i )
		{
			if ( i <= tagStart )
			{
				before.add( startPos, segment.remove( i ) );
			}
			else if ( i >= tagEnd )
			{
				after.add( 0, segment.remove( i ) );
			}
		}
	}

	/**
	 * Peels blank text and tags whose type is in DEFAULT_SPACETYPES off both ends, then splits
	 * leading whitespace off the first remaining text holder and trailing whitespace off the last.
	 * before receives holders at its end in order, and after at its front, so both keep the
	 * segment's order. Any other tag stops the peeling at its end.
	 */
	public static void removeSurroundingWhitespace( List<TextHolder> segment, List<TextHolder> before,
			List<TextHolder> after )
	{
		if ( segment.size() == 0 )
			return;

		while ( segment.size() > 0 )
		{
			TextHolder node = segment.get( 0 );
			if ( node instanceof TypedPlaceable )
			{
				TypedPlaceable tag = (TypedPlaceable) node;
				// Only the type string is compared, so a line-break or tab tag counts as
				// whitespace wherever it sits at an end.
				if ( ArrayUtils.contains( DEFAULT_SPACETYPES, tag.getType().getType() ) )
				{
					before.add( segment.remove( 0 ) );
					continue;
				}
			}
			else if( StringUtils.isBlank( node.getText() ) )
			{
				before.add( segment.remove( 0 ) );
				continue;
			}

			break;
		}

		// Segment consisted of whitespace only
		if ( segment.size() == 0 )
			return;

		StringBuffer textBuf = new StringBuffer();
		StringBuffer spaceBuf = new StringBuffer();
		TextHolder node = segment.get( 0 );
		// Only text is split; when the first remaining holder is a tag, nothing more moves at this
		// end.
		if ( node instanceof TypedPlaceable == false )
		{
			extractLeadingSpace( node.getText(), spaceBuf, textBuf );
			if ( spaceBuf.length() > 0 )
			{
				segment.set( 0, new TextHolder( textBuf.toString() ) );
				before.add( new TextHolder( spaceBuf.toString() ) );
			}
		}

		while ( segment.size() > 0 )
		{
			node = segment.get( segment.size() - 1 );
			if ( node instanceof TypedPlaceable )
			{
				TypedPlaceable tag = (TypedPlaceable) node;
				if ( ArrayUtils.contains( DEFAULT_SPACETYPES, tag.getType().getType() ) )
				{
					after.add( 0, segment.remove( segment.size() - 1 ) );
					continue;
				}
			}
			else if( StringUtils.isBlank( node.getText() ) )
			{
				after.add( 0, segment.remove( segment.size() - 1 ) );
				continue;
			}

			break;
		}

		node = segment.get( segment.size() - 1 );
		if ( node instanceof TypedPlaceable == false )
		{
			extractTrailingSpace( node.getText(), textBuf, spaceBuf );
			if ( spaceBuf.length() > 0 )
			{
				segment.set( segment.size() - 1, new TextHolder( textBuf.toString() ) );
				after.add( 0, new TextHolder( spaceBuf.toString() ) );
			}
		}
	}

	/**
	 * Moves every holder from the earliest trailing tag to the end onto the front of after, then
	 * splits trailing whitespace off the holder just before them. Throws when there is no trailing
	 * tag or the tag is at index 0.
	 */
	public static void removeTrailingSpaceAndTags( final List<TextHolder> segment, final List<TextHolder> after )
	{
		int lastTag = getLastTagIndexNoText( segment, false );
		if ( lastTag == -1 || lastTag - 1 < 0 )
			throw new RuntimeException( "Segment doesn't contain tags at end, check with hasTrailingSpaceAndTags()." );

		for ( int i = segment.size() - 1; i >= 0; --i )
		{
			if ( i >= lastTag )
				after.add( 0, segment.remove( i ) );
		}

		// After the removal, lastTag - 1 is the last remaining index.
		TextHolder node = segment.get( lastTag - 1 );
		String text = node.getText();
		StringBuffer textBuf = new StringBuffer();
		StringBuffer spaceBuf = new StringBuffer();
		extractTrailingSpace( text, textBuf, spaceBuf );
		if ( spaceBuf.length() > 0 )
		{
			segment.set( lastTag - 1, new TextHolder( textBuf.toString() ) );
			after.add( 0, new TextHolder( spaceBuf.toString() ) );
		}
	}

	/**
	 * Cuts at the first and last tag anywhere, so text before the first tag or after the last goes
	 * with them. Example: [bpt, "Hi", ept] leaves ["Hi"] with before [bpt] and after [ept]. Throws
	 * when fewer than two tags exist.
	 */
	public static void removeTwoSurroundingTags( List<TextHolder> segment, List<TextHolder> before,
			List<TextHolder> after )
	{
		int tagStart = getFirstTagIndex( segment );
		int tagEnd = getLastTagIndex( segment );
		if ( tagStart == -1 || tagEnd == -1 || tagStart == tagEnd )
			throw new RuntimeException( "Segment does not contain 2 tags, check with hasOnlyTwoSurroundingTags()." );

		int startPos = before.size();
		for ( int i = segment.size() - 1; i >= 0; --i )
		{
			if ( i <= tagStart )
			{
				before.add( startPos, segment.remove( i ) );
			}
			else if ( i >= tagEnd )
			{
				after.add( 0, segment.remove( i ) );
			}
		}
	}

	/**
	 * Changes range in place from getTextWithWhite coordinates to those of the text without
	 * equivalent text, walking the ranges last to first so earlier offsets stay valid. Example: in
	 * "Hi Xyou" with Range(3, 1), range (4, 3) over "you" moves to offset 3; range (2, 3) over "
	 * Xy" becomes length 2, " y" in "Hi you".
	 */
	public static void textWithWhiteToCleanRange( Range range, List<Range> equivTextRanges )
	{
		for ( int i = equivTextRanges.size() - 1; i >= 0; i-- )
		{
			Range etRange = equivTextRanges.get( i );
			int etLength = etRange.getLength();
			int etStartOffset = etRange.getOffset();
			int etEndOffset = etStartOffset + etLength;

			int rangeLength = range.getLength();
			int rangeStartOffset = range.getOffset();
			int rangeEndOffset = rangeStartOffset + rangeLength;

			// Range starts at or before the equivalent text: a range ending inside it is cut at
			// its start, a range covering it loses its length, and a range ending before it is
			// unchanged.
			if ( rangeStartOffset <= etStartOffset )
			{
				if ( rangeEndOffset > etStartOffset )
				{
					if ( rangeEndOffset <= etEndOffset )
					{
						range.setLength( etStartOffset - rangeStartOffset );
					}
					else
					{
						range.setLength( rangeLength - etLength );
					}
				}
			}
			else
			{
				if ( rangeStartOffset < etEndOffset )
				{
					range.setOffset( etStartOffset );
					if ( rangeEndOffset <= etEndOffset )
					{
						range.setLength( 0 );
					}
					else
					{
						range.setLength( rangeEndOffset - etEndOffset );
					}
				}
				else
				{
					range.setOffset( rangeStartOffset - etLength );
				}
			}
		}
	}

	/**
	 * Splits text at its first character that is neither blank nor a non-breaking space: the
	 * prefix goes to spaceBuf and the rest to textBuf, both cleared first. Example: "  Hi" gives "
	 * " and "Hi"; empty or all-space text goes wholly to spaceBuf.
	 */
	private static void extractLeadingSpace( String text, StringBuffer spaceBuf, StringBuffer textBuf )
	{
		textBuf.setLength( 0 );
		spaceBuf.setLength( 0 );

		for ( int i = 0, len = text.length(); i < len; i++ )
		{
			char ch = text.charAt( i );
			if ( Text.isBlankOrNbsp( ch ) == false )
			{
				spaceBuf.append( text, 0, i );
				textBuf.append( text.substring( i ) );

				return;
			}
		}

		spaceBuf.append( text );
	}

	/**
	 * Tag type values that removeSurroundingWhitespace moves as if they were whitespace.
	 */
	private static final String DEFAULT_SPACETYPES[] = new String[] { "lb", "x-br", "x-break", "tab", "x-tab" };

	/**
	 * Mirror of extractLeadingSpace from the end. Example: "Hi. " gives "Hi." and " "; empty or
	 * all-space text goes wholly to spaceBuf.
	 */
	private static void extractTrailingSpace( String text, StringBuffer textBuf, StringBuffer spaceBuf )
	{
		textBuf.setLength( 0 );
		spaceBuf.setLength( 0 );

		for ( int i = text.length() - 1; i >= 0; i-- )
		{
			char ch = text.charAt( i );
			if ( Text.isBlankOrNbsp( ch ) == false )
			{
				textBuf.append( text, 0, i + 1 );
				spaceBuf.append( text.substring( i + 1 ) );
				return;
			}
		}

		spaceBuf.append( text );
	}

	/**
	 * Maps ept to bpt and ex to bx, then returns the first descendant of the segment with that
	 * name whose reference id equals rid. A null rid or no match gives null, and any other name
	 * throws.
	 */
	private static Element getBuddyTag( Element segment, String tagName, String rid )
	{
		String buddyTag;

		if ( tagName.equals( PlaceableTagName.EPT.tagName() ) )
			buddyTag = PlaceableTagName.BPT.tagName();
		else if ( tagName.equals( PlaceableTagName.EX.tagName() ) )
			buddyTag = PlaceableTagName.BX.tagName();
		else
			throw new RuntimeException( "Unhandled tag name for buddy: " + tagName );

		// Compare the reference id in code instead of building it into the XPath expression
		for ( Object candidate : segment.selectNodes( ".//" + buddyTag ) )
		{
			// The path selects elements by name only, so each candidate is an Element.
			Element element = (Element) candidate;
			if ( rid != null && rid.equals( element.attributeValue( XliffAttribute.REFERENCE_ID.attribute() ) ) )
				return element;
		}

		return null;
	}
}
