package org.brarimex.foundation3.xliff;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.brarimex.foundation3.crypt.Md5Checksum;
import org.brarimex.foundation3.placeables.BreakPlaceableType;
import org.brarimex.foundation3.placeables.FontFormatPlaceableType;
import org.brarimex.foundation3.placeables.HyperlinkPlaceableType;
import org.brarimex.foundation3.placeables.MergedParagraphPlaceableType;
import org.brarimex.foundation3.placeables.PlaceableManager;
import org.brarimex.foundation3.placeables.PrePlaceableType;
import org.brarimex.foundation3.placeables.RevisionPlaceableType;
import org.brarimex.foundation3.placeables.StylePlaceableType;
import org.brarimex.foundation3.placeables.Sub;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentAnnotatesEnum;
import org.brarimex.foundation3.xliff.model.XliffSegmentNoteType;
import org.brarimex.foundation3.xliff.model.XliffSkeleton;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffWhitespacePositionEnum;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableManager;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableTypeHandler;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.foundation3.xml.transformation.XmlXslTransform;

public class XliffUtils {

    public static final File TEMPORARY_XLIFF_DIR =
            new File(System.getProperty("java.io.tmpdir") + File.separatorChar + "temporaryXliffData"); //$NON-NLS-1$

    /**
     * Prefix used for xliff working file.
     */
    public static final String XLIFF_WORKING_FILE_PREFIX = "working-"; //$NON-NLS-1$

    public static final String TEMP_FILE_XLIFF_BUILDER_PREFIX = "tempXliffBuilder"; //$NON-NLS-1$

    public static final int MAX_PATH = 255;

    private static final String TEMP_ELEMENT = "temp"; //$NON-NLS-1$

    public static final String SAVING_PREFIX = "saving-";

    public static final String DIFF_PREFIX = "diff-";

    public static final char DELIMITER = '-';

    /**
     * Regular expression to match "placeable" tags in the format of XLIFF
     */
    public static final String PLACEABLE_REGEX;

    /**
     * Contains a sequence of renderable tag formatting types defined in
     * "http://www.brarimex.org/schema/xliff-ext" schema.
     */
    private static final String[] s_renderableFormattingTypes = new String[] {"bold", "italic", "underlined", "x-sub", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "x-sup", //$NON-NLS-1$
            "x-strike-through", //$NON-NLS-1$
            "x-revision" }; //$NON-NLS-1$

    static {
        String whitespaceRegex = "[ \t\n\u000B\f\r\u00A0]"; //$NON-NLS-1$

        String standaloneXmlTagEndRegex = String.format("(/%s*>)", whitespaceRegex); //$NON-NLS-1$
        String xmlTagEndRegex = String.format("(%s*>)", whitespaceRegex); //$NON-NLS-1$

        //TODO: don't allow < and > within start/end tags body
        //Regular expression for <bpt> tag format: <bpt ... > ... </bpt>
        String bptRegex =
                String.format("<bpt%s+[^>]*>((?!</bpt%s).)*</bpt%s", whitespaceRegex, xmlTagEndRegex, xmlTagEndRegex);
        //Regular expression for <ept> tag format: <ept ... > ... </ept>
        String eptRegex =
                String.format("<ept%s+[^>]*>((?!</ept%s).)*</ept%s", whitespaceRegex, xmlTagEndRegex, xmlTagEndRegex);
        //Regular expression for <bx> tag format: <bx ... />
        String bxRegex = String.format("<bx%s+[^%s]*%s", whitespaceRegex, standaloneXmlTagEndRegex, //$NON-NLS-1$
                standaloneXmlTagEndRegex);
        //Regular expression for <ex> tag format: <ex ... />
        String exRegex = String.format("<ex%s+[^%s]*%s", whitespaceRegex, standaloneXmlTagEndRegex, //$NON-NLS-1$
                standaloneXmlTagEndRegex);
        //Regular expression for <it> tag format: <it ... > ... </it>
        String itRegex =
                String.format("<it%s+[^>]*>((?!</it%s).)*</it%s", whitespaceRegex, xmlTagEndRegex, xmlTagEndRegex);

        String itSelfClosingRegex = String.format("<it%s+[^>]*/>", whitespaceRegex); //$NON-NLS-1$

        //Regular expression for <ph> tag format: <ph ... > ... </ph>
        String phRegex =
                String.format("<ph%s+[^>]*>((?!</ph%s).)*</ph%s", whitespaceRegex, xmlTagEndRegex, xmlTagEndRegex);
        //Regular expression for: <bpt ... > ... </bpt>, <ept ... > ... </ept>, <bx .../>, <ex .../>, <it ..> ... </it>, <ph .. > ... </ph>, <it .. />
        PLACEABLE_REGEX = String.format("(%s)|(%s)|(%s)|(%s)|(%s)|(%s)|(%s)", bptRegex, eptRegex, bxRegex, exRegex, //$NON-NLS-1$
                itRegex, phRegex, itSelfClosingRegex);
    }

    public static void addContent(final List<TextHolder> holders, final XliffContent content) {
        if (content != null) {
            holders.addAll(getContentAsList(content));
        }
    }

    public static int countPlaceables(final List<TextHolder> paragraphContent) {
        int count = 0;
        for (int i = paragraphContent.size() - 1; i >= 0; i--) {
            final TextHolder textHolder = paragraphContent.get(i);
            if (textHolder instanceof TypedPlaceable) {
                count++;
            }
        }

        return count;
    }

    public static Element createAltTransElement(final String sourceContent, final String targetContent,
            final Namespace namespace) {
        final Element altTrans = DocumentHelper.createElement(XliffTag.ALT_TRANS.tag());

        if (sourceContent != null) {
            final Element source = createSourceElement(sourceContent);
            altTrans.add(source);
        }

        if (targetContent != null) {
            final Element target = createTargetElement(targetContent);
            altTrans.add(target);
        }

        setNamespaceLocally(altTrans, namespace);

        altTrans.normalize();

        return altTrans;
    }

    /**
     * All types of tags that we currently support in PlaceableManager.
     *
     * @see - {@link PlaceableManager}
     */
    public static PlaceableManager createDefaultPlaceableManager() {
        final PlaceableManager placeableManager = new XliffPlaceableManager();

        placeableManager.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(StylePlaceableType.values()));
        placeableManager.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(BreakPlaceableType.values()));
        placeableManager.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(HyperlinkPlaceableType.createInstance()));
        placeableManager.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(PrePlaceableType.createInstance()));
        placeableManager
                .addPlaceableTypeHandler(new XliffPlaceableTypeHandler(FontFormatPlaceableType.createInstance()));
        placeableManager
                .addPlaceableTypeHandler(new XliffPlaceableTypeHandler(MergedParagraphPlaceableType.createInstance()));
        placeableManager.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(RevisionPlaceableType.values()));

        return placeableManager;
    }

    public static Element createElementFromContent(final String content) {
        final Document document = XliffStringParser.parseString(getEnclosedTempTag(content));
        return getRoot(document);
    }

    /**
     * Creates an empty segment element.
     *
     * @return - the segment element.
     */
    public static Element createEmptySegment() {
        return DocumentHelper.createElement(XliffTag.SEGMENT.tag());
    }

    /**
     * @param id
     *            - ID
     * @return - the array
     */
    public static byte[] createIdArray(final String id) {
        final byte[] bytes = id.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(bytes, 19);
    }

    public static String createIdString(final byte[] byteString) {
        return new String(byteString, StandardCharsets.UTF_8).trim();
    }

    public static String createLimitedFileName(final String fileName, final String prefix, final String suffix) {
        final int currentLength = fileName.length();
        final int lengthLimit = MAX_PATH - prefix.toCharArray().length - suffix.toCharArray().length;

        String result = prefix;
        if (currentLength > lengthLimit) {
            result += fileName.substring(0, lengthLimit);
        } else {
            result += fileName;
        }

        return result.concat(suffix);
    }

    public static String createPageId(final int pageNumber) {
        return createPageId(String.valueOf(pageNumber));
    }

    /**
     * @param pageNumber
     *            - page number
     * @return - the page ID
     */
    public static String createPageId(final String pageNumber) {
        return "page-".concat(pageNumber); //$NON-NLS-1$
    }

    /**
     * @param content
     *            - content
     * @return - the paragraph
     */
    public static Element createParagraphElement(final TranslatableContentBuilder.TranslatableContent content) {
        if (StringUtils.isEmpty(content.getContent())) {
            throw new RuntimeException(Messages.getString("XliffUtils.6")); //$NON-NLS-1$
        }

        final Element paragraphElement = DocumentHelper.createElement(XliffTag.GROUP.tag());
        paragraphElement.addNamespace("gs4tr", "http://www.brarimex.org/schema/xliff-ext"); //$NON-NLS-1$ //$NON-NLS-2$

        final Element segmentElement = DocumentHelper.createElement(XliffTag.SEGMENT.tag());
        segmentElement.addAttribute(XliffAttribute.ID_ATTRIBUTE.attribute(), "1"); //$NON-NLS-1$

        final Element sourceElement = createSourceElement(content.getContent());
        segmentElement.add(sourceElement);
        paragraphElement.add(segmentElement);

        paragraphElement.normalize();

        return paragraphElement;
    }

    public static String createParagraphId(final int pageNumber, final int paragraphNumber) {
        return createParagraphId(String.valueOf(pageNumber), String.valueOf(paragraphNumber));
    }

    public static String createParagraphId(final String pageNumber, final String paragraphNumber) {
        return "paragraph-" //$NON-NLS-1$
                .concat(pageNumber).concat("-").concat(paragraphNumber); //$NON-NLS-1$
    }

    /**
     * @param content
     *            - content
     * @return - the segment element
     */
    public static Element createSegmentElement(final String content) {
        final Element segmentElement = DocumentHelper.createElement(XliffTag.SEGMENT.tag());

        final Element sourceElement = createSourceElement(content);
        segmentElement.add(sourceElement);

        segmentElement.normalize();

        return segmentElement;
    }

    public static Element createSegmentElement(final String content, final SAXParser parser) {
        final Element segmentElement = DocumentHelper.createElement(XliffTag.SEGMENT.tag());

        final Element sourceElement = createSourceElement(content, parser);
        segmentElement.add(sourceElement);

        segmentElement.normalize();

        return segmentElement;
    }

    public static String createSegmentId(final int pageNumber, final int paragraphNumber, final int segmentNumber) {
        return createSegmentId(String.valueOf(pageNumber), String.valueOf(paragraphNumber),
                String.valueOf(segmentNumber));
    }

    public static String createSegmentId(final String pageNumber, final String paragraphNumber,
            final String segmentNumber) {
        return pageNumber.concat("-").concat(paragraphNumber).concat("-") //$NON-NLS-1$ //$NON-NLS-2$
                .concat(segmentNumber);
    }

    /**
     * @param content
     *            - content
     * @return - the source element
     */
    public static Element createSourceElement(final String content) {
        final Document document = XliffStringParser.parseString(getEnclosedSourceTag(content));
        return getRoot(document);
    }

    public static Element createSourceElement(final String content, final SAXParser saxParser) {
        final Document document = XliffStringParser.parseString(getEnclosedSourceTag(content), saxParser);
        return getRoot(document);
    }

    public static Element createTargetElement(final String content) {
        final Document document = XliffStringParser.parseString(getEnclosedTargetTag(content));
        return getRoot(document);
    }

    public static Element createTargetElement(final String content, final SAXParser saxParser) {
        final Document document = XliffStringParser.parseString(getEnclosedTargetTag(content), saxParser);
        return getRoot(document);
    }

    public static Element createWhitespaceElement(final String content) {
        final Namespace namespace = Namespace.get("http://www.brarimex.org/schema/xliff-ext"); //$NON-NLS-1$
        final Element whitespace = DocumentHelper.createElement(XliffTag.WHITESPACE.tag());
        final Element tempContent = encloseContentWithTempTag(content);
        whitespace.content().addAll(tempContent.content());
        setNamespaceLocally(whitespace, namespace);

        return whitespace;
    }

    public static Element createWhitespaceElement(final String content, final String position) {
        final Element whitespace = createWhitespaceElement(content);
        whitespace.addAttribute(XliffAttribute.POS.attribute(), position);

        return whitespace;
    }

    /**
     * @deprecated
     *
     * @param inputFile
     *            - input file
     * @throws IOException
     *             If a problem occurs while deleting the file.
     */
    @Deprecated
    public static void deleteTemporaryData(final File inputFile) throws IOException {
        final String tempFileName = XliffUtils.tempFileName(inputFile);
        final File temporaryFile = new File(TEMPORARY_XLIFF_DIR, tempFileName);
        if (temporaryFile.exists()) {
            FileUtils.forceDelete(temporaryFile);
        }
    }

    public static void deleteTemporaryData(final File tempDirectory, final File inputFile) throws IOException {
        final String tempFileName = XliffUtils.tempFileName(inputFile);
        final File temporaryFile = new File(tempDirectory, tempFileName);
        if (temporaryFile.exists()) {
            FileUtils.forceDelete(temporaryFile);
        }
    }

    /**
     * Encloses the given XLIFF content in header and footer tags.
     *
     * @param content
     *            - content
     * @return - the modified content
     */
    public static String encloseContentInXliffFile(final String content) {
        final StringBuffer buffer = new StringBuffer();

        appendXliffRoot(buffer, null);

        buffer.append(content).append("</").append(XliffTag.ROOT).append('>'); //$NON-NLS-1$

        return buffer.toString();
    }

    public static Element encloseContentWithTempTag(final String content) {
        final Document document = XliffStringParser.parseString(getEnclosedTempTag(content));
        return getRoot(document);
    }

    /**
     * @param referentElement
     *            - element to be parsed
     * @return - 'annotates' attribute value
     */
    public static XliffSegmentAnnotatesEnum getAnnotatesValue(final Element referentElement) {
        final Attribute annotatesAttribute = referentElement.attribute(XliffAttribute.ANNOTATES.attribute());
        if (annotatesAttribute == null) {
            throw new RuntimeException(Messages.getString("XliffUtils.2")); //$NON-NLS-1$
        }

        final String annotates = annotatesAttribute.getValue();
        if (annotates.equals(XliffSegmentAnnotatesEnum.SOURCE.annotates())) {
            return XliffSegmentAnnotatesEnum.SOURCE;
        } else if (annotates.equals(XliffSegmentAnnotatesEnum.TARGET.annotates())) {
            return XliffSegmentAnnotatesEnum.TARGET;
        }

        throw new RuntimeException(String.format(Messages.getString("XliffUtils.1"),
                /* 1 */annotates));
    }

    public static byte[] getBodyArray() {
        final StringBuffer buffer = new StringBuffer();

        buffer.append('<');
        buffer.append(XliffTag.BODY.tag());
        buffer.append('>');

        return buffer.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static String getCloseStringRepresentation(final Element element) {
        return "</" + element.getQualifiedName() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static String getCompleteXliffFileEnd() {
        final StringBuffer result = new StringBuffer();

        result.append(String.format("</%s></%s></%s></%s>", //$NON-NLS-1$
                /* 0 */XliffTag.GROUP.tag(),
                /* 1 */XliffTag.BODY.tag(),
                /* 2 */XliffTag.FILE.tag(),
                /* 3 */XliffTag.ROOT.tag()));

        return result.toString();
    }

    public static String getCompleteXliffFileStart(final Map<String, String> attributes,
            final String[] additionalNamespaces) {
        final StringBuffer result = new StringBuffer();

        appendXmlTag(result);
        appendXliffRoot(result, additionalNamespaces);
        appendXliffFile(result, attributes);
        appendBody(result);
        appendGroupStart(result);

        return result.toString();
    }

    public static List<TextHolder> getContentAsList(final XliffContent content) {
        final List<TextHolder> result = new ArrayList<>();
        if (content != null) {
            for (final TextHolder obj : content.getTextHolderIterator()) {
                result.add(obj);
            }
        }
        return result;
    }

    public static byte[] getEndOfDocumentArray() {
        final StringBuffer buffer = new StringBuffer();

        buffer.append("</"); //$NON-NLS-1$
        buffer.append(XliffTag.BODY.tag());
        buffer.append('>');
        buffer.append("</"); //$NON-NLS-1$
        buffer.append(XliffTag.FILE.tag());
        buffer.append('>');
        buffer.append("</"); //$NON-NLS-1$
        buffer.append(XliffTag.ROOT.tag());
        buffer.append('>');

        return buffer.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @param referentElement
     *            - element to be parsed
     * @return - 'from' attribute value
     */
    public static String getFromValue(final Element referentElement) {
        final Attribute fromAttribute = referentElement.attribute(XliffAttribute.FROM.attribute());
        if (fromAttribute == null) {
            throw new RuntimeException(Messages.getString("XliffUtils.0")); //$NON-NLS-1$
        }
        return fromAttribute.getValue();
    }

    /**
     * @param segment
     *            - input segment
     * @return - the element
     */
    public static Element getLeadingWsElement(final Element segment) {
        return selectSingleNode(segment, XliffTag.WHITESPACE.tag(), XliffAttribute.POS.attribute(),
                XliffWhitespacePositionEnum.BEFORE.position(), true);
    }

    /**
     * @param inputStream
     *            - input stream
     * @return - the MD5 checksum
     * @throws IOException
     *             If an I/O error occurs
     */
    public static String getMd5Checksum(final InputStream inputStream) throws IOException {
        return Md5Checksum.createChecksum(inputStream);
    }

    /**
     * @param inputStream
     *            - input stream
     * @param documentPath
     *            - document path
     * @return - the MD5 checksum
     * @throws IOException
     *             If an I/O error occurs
     */
    public static String getMd5Checksum(final InputStream inputStream, final String documentPath) throws IOException {
        return Md5Checksum.createChecksum(inputStream, documentPath);
    }

    /**
     * @param documentPath
     *            - document path
     * @return - the MD5 checksum
     * @throws IOException
     *             If an I/O error occurs
     */
    public static String getMd5Checksum(final String documentPath) throws IOException {
        return Md5Checksum.createChecksum(documentPath);
    }

    public static String getNidValue(final Element elem) {
        return elem.attributeValue(XliffAttribute.SEGMENT_NOTE_ID.attribute());
    }

    /**
     * Finds oldest Source Revision from the List
     *
     * @param revisions
     *            - list of alternative translations
     * @return - Old Source Revision
     */
    public static XliffAltTranslation getOldestSourceRevision(final List<XliffAltTranslation> revisions) {
        if (CollectionUtils.isEmpty(revisions)) {
            return null;
        }

        XliffAltTranslation result = null;
        Date oldest = null;

        for (final XliffAltTranslation temp : revisions) {
            if (temp.isSourceRevision() && (result == null || oldest.after(temp.getTimestamp()))) {
                result = temp;
                oldest = temp.getTimestamp();
            }
        }

        return result;
    }

    /**
     * Finds oldest Target Revision from the List
     *
     * @param revisions
     *            - list of alternative translations
     * @return - Old Target Revision
     */
    public static XliffAltTranslation getOldestTargetRevision(final List<XliffAltTranslation> revisions) {
        if (CollectionUtils.isEmpty(revisions)) {
            return null;
        }
        XliffAltTranslation result = null;
        Date oldest = null;

        for (final XliffAltTranslation temp : revisions) {
            if (!temp.isSourceRevision() && (result == null || oldest.after(temp.getTimestamp()))) {
                result = temp;
                oldest = temp.getTimestamp();
            }
        }

        return result;
    }

    public static String getOpenStringRepresentation(final Element element) {
        final StringBuilder builder = new StringBuilder();
        final List<Attribute> attributes = element.attributes();

        builder.append('<');
        builder.append(element.getQualifiedName());
        builder.append(" "); //$NON-NLS-1$
        appendAttributes(builder, attributes);
        builder.append('>');

        return builder.toString();
    }

    public static Element getOrCreateLeadingWsElement(final Element segment) {
        Element result = selectSingleNode(segment, XliffTag.WHITESPACE.tag(), XliffAttribute.POS.attribute(),
                XliffWhitespacePositionEnum.BEFORE.position(), true);
        if (result == null) {
            result = XliffUtils.createWhitespaceElement("", //$NON-NLS-1$
                    XliffWhitespacePositionEnum.BEFORE.position());
            segment.add(result);
        }

        return result;
    }

    public static Element getOrCreateTrailingWsElement(final Element segment) {
        Element result = selectSingleNode(segment, XliffTag.WHITESPACE.tag(), XliffAttribute.POS.attribute(),
                XliffWhitespacePositionEnum.AFTER.position(), true);
        if (result == null) {
            result = XliffUtils.createWhitespaceElement("", XliffWhitespacePositionEnum.AFTER.position()); //$NON-NLS-1$
            segment.add(result);
        }

        return result;
    }

    public static ArrayList<TextHolder> getParagraphSourceContentAsList(final XliffParagraph paragraph) {
        final ArrayList<TextHolder> result = new ArrayList<>();

        final XliffParagraph.XliffSegmentIterator segmentIterator = paragraph.getSegmentsIterator();

        final Iterator iterator = segmentIterator.iterator();
        while (iterator.hasNext()) {
            final XliffSegment segment = (XliffSegment) iterator.next();
            addContent(result, segment.getBeforeWhitespace());
            addContent(result, segment.getSource());
            addContent(result, segment.getAfterWhitespace());
        }

        return result;
    }

    public static ArrayList<TextHolder> getParagraphTargetContentAsList(final XliffParagraph paragraph) {
        final ArrayList<TextHolder> result = new ArrayList<>();

        final XliffParagraph.XliffSegmentIterator segmentIterator = paragraph.getSegmentsIterator();

        final Iterator iterator = segmentIterator.iterator();
        while (iterator.hasNext()) {
            final XliffSegment segment = (XliffSegment) iterator.next();
            addContent(result, segment.getBeforeWhitespace());
            addContent(result, segment.getTarget());
            addContent(result, segment.getAfterWhitespace());
        }

        return result;
    }

    /**
     * Handles the situation when the id is of format <second part of segment id>
     * and when the id is of format page-<pageNumber>-<second part of paragraph id>
     *
     * @param paragraphId
     *            - paragraph ID
     * @return - the second part
     */
    public static String getSecondPartOfParagraphId(final String paragraphId) {
        String idSecondPart;

        final String[] parts = paragraphId.split("-", 2); //$NON-NLS-1$
        if (parts.length == 2) {
            idSecondPart = parts[1];
        } else {
            idSecondPart = paragraphId;
        }
        return idSecondPart;
    }

    /**
     * @param referentElement
     *            - element to be parsed
     * @return - 'id' attribute value
     */
    public static String getSegmentIdValue(final Element referentElement) {
        final Attribute segmentIdAttribute = referentElement.attribute(XliffAttribute.ID_ATTRIBUTE.attribute());
        if (segmentIdAttribute == null) {
            throw new RuntimeException(Messages.getString("XliffUtils.4")); //$NON-NLS-1$
        }
        return segmentIdAttribute.getValue();
    }

    /**
     * @param referentElement
     *            - element to be parsed
     * @return - 'type' attribute value
     */
    public static XliffSegmentNoteType getSegmentNoteTypeValue(final Element referentElement) {
        final Attribute segmentNoteTypeAttribute = referentElement.attribute(XliffAttribute.SEGMENT_NOTE_TYPE.attribute());
        if (segmentNoteTypeAttribute == null) {
            throw new RuntimeException(Messages.getString("XliffUtils.13")); //$NON-NLS-1$
        }

        final String segmentNoteType = segmentNoteTypeAttribute.getValue();

        if (segmentNoteType.equals(XliffSegmentNoteType.REVIEW.segmentNoteType())) {
            return XliffSegmentNoteType.REVIEW;
        } else if (segmentNoteType.equals(XliffSegmentNoteType.QUESTION.segmentNoteType())) {
            return XliffSegmentNoteType.QUESTION;
        } else if (segmentNoteType.equals(XliffSegmentNoteType.IMPORTANT.segmentNoteType())) {
            return XliffSegmentNoteType.IMPORTANT;
        } else if (segmentNoteType.equals(XliffSegmentNoteType.TRANSLATION.segmentNoteType())) {
            return XliffSegmentNoteType.TRANSLATION;
        }

        throw new RuntimeException(String.format(Messages.getString("XliffUtils.1"),
                /* 1 */segmentNoteType));
    }

    public static String getSelfClosingStringRepresentation(final Element element) {
        final StringBuilder builder = new StringBuilder();
        final List<Attribute> attributes = element.attributes();

        builder.append('<');
        builder.append(element.getQualifiedName());
        builder.append(" "); //$NON-NLS-1$
        appendAttributes(builder, attributes);
        builder.append("/>"); //$NON-NLS-1$

        return builder.toString();
    }

    /**
     * Returns skeleton value from the {@code XliffSkeleton} of the given
     * {@code XliffDocument}.<br>
     * If the skeleton is stored in a file, the content of that file is returned,
     * or <code>null</code> if the file does not exist.
     *
     * @param doc
     *            - the {@code XliffDocument} to retrieve skeleton information from.
     * @return - skeleton stored in the given {@code XliffDocument} as {@code String}
     * @throws IOException
     *             If an I/O error occurs.
     */
    public static String getSkeleton(final XliffDocument doc) throws IOException {
        final XliffSkeleton skeleton = doc.getSkeleton();
        if (skeleton == null) {
            return null;
        }
        if (skeleton.getSkeletonFile() != null) {
            if (skeleton.getSkeletonFile().exists()) {
                return FileUtils.readFileToString(skeleton.getSkeletonFile(), "UTF-8"); //$NON-NLS-1$
            }
            return null;
        }

        final InputStream skeletonStream = skeleton.getValue();
        try {
            final String result = IOUtils.toString(skeletonStream, "UTF8"); //$NON-NLS-1$
            return result.replaceAll("&lt;", String.valueOf('<')) //$NON-NLS-1$
                    .replaceAll("&gt;", String.valueOf('>')) //$NON-NLS-1$
                    .replaceAll("&amp;", "&"); //$NON-NLS-1$//$NON-NLS-2$
        } finally {
            skeletonStream.close();
        }
    }

    /**
     * @param segment
     *            - input segment
     * @return - the element
     */
    public static Element getTrailingWsElement(final Element segment) {
        return selectSingleNode(segment, XliffTag.WHITESPACE.tag(), XliffAttribute.POS.attribute(),
                XliffWhitespacePositionEnum.AFTER.position(), true);
    }

    public static String getTranslatedParagraphText(final XliffDocument document, final XliffParagraph paragraph) {
        final StringBuilder result = new StringBuilder();

        final Iterator iterator = paragraph.getSegmentsIterator().iterator();
        while (iterator.hasNext()) {
            final XliffSegment segment = (XliffSegment) iterator.next();
            segment.unsimplify();

            final XliffTarget content = segment.getTarget();
            if (content != null) {
                for (final TextHolder obj : content.getTextHolderIterator()) {
                    if (obj instanceof TypedPlaceable) {
                        final TypedPlaceable tag = (TypedPlaceable) obj;
                        for (final TextHolder tagObj : tag.getTextHolderIterator()) {
                            if (tagObj instanceof Sub) {
                                final Sub sub = (Sub) tagObj;

                                final String subId = sub.getSubId();

                                final XliffParagraph subPara = document.getParagraphById(subId);

                                result.append(getTranslatedParagraphText(document, subPara));
                            } else {
                                result.append(tagObj.getText());
                            }
                        }
                    } else {
                        result.append(obj.getText());
                    }
                }
            }
        }

        return result.toString();
    }

    public static String getXliffFileStartAsString(final Map<String, String> attributes,
            final String[] additionalNamespaces) {
        final StringBuffer buffer = new StringBuffer();

        appendXliffRoot(buffer, additionalNamespaces);
        appendXliffFile(buffer, attributes);

        return buffer.toString();
    }

    /**
     * Verifies whether the given <code>TypedPlaceable</code> is a text formatting
     * tag (e.g. bold, italic, underlined, superscript, subscript)
     *
     * @param tag
     *            - the <code>TypedPlaceable</code> tag to be verified
     * @return - <code>true</code> if the given <code>TypedPlaceable</code> is a font
     *         formatting tag, and <code>false</code> if it is not.
     */
    public static boolean isRenderableFormattingTag(final TypedPlaceable tag) {
        return ArrayUtils.contains(s_renderableFormattingTypes, tag.getType().getType());
    }

    /**
     * Verifies whether the given tag type belongs to be a text formatting tag (e.g.
     * bold, italic, underlined, superscript, subscript).
     *
     * @param type
     *            a <code>String</code> value that identifies a tag type, such as
     *            "bold", "italic", etc (please see
     *            "http://www.brarimex.org/schema/xliff-ext" for more details.
     *
     * @return - <code>true</code> if the given tag type is indeed a text formatting
     *         tag, otherwise <code>false</code>.
     */
    public static boolean isRenderableFormattingType(final String type) {
        return ArrayUtils.contains(s_renderableFormattingTypes, type);
    }

    public static void populateContent(final Element content, final AbstractXliffContent object) {
        final XliffTranslatableContentBuilder builder =
                new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        builder.addContent(content, null);

        object.update(builder.getTranslatableContent());
    }

    /**
     * Complements the given {@code AbstractXliffContent} imported from XLIFF, with
     * TranslatableContent created from the given XML fragment. The given fragment
     * should contain a valid XML fragment with XLIFF elements.
     *
     * @param xml
     *            - xml data
     * @param object
     *            - {@code AbstractXliffContent}
     */
    public static void populateContent(final String xml, final AbstractXliffContent object) {
        final Element temp = XmlParser.parseXmlFragment(xml);
        populateContent(temp, object);
    }

    public static List<Element> selectNodes(final Element source, final String attName, final String attValue,
            final boolean equals, final String subelementName) {
        final List<Element> result = new ArrayList<>();
        final List<Element> elements = source.elements();

        for (final Element element : elements) {
            if (equals && StringUtils.isNotBlank(element.attributeValue(attName))) {
                if (element.attributeValue(attName).equals(attValue)) {
                    result.add(element);
                }
            }

            getAllSubElements(element, subelementName, result, attName, attValue, equals);
        }

        return result;
    }

    /**
     * @param source
     *            - source element
     * @param elementNames
     *            - name of sub elements
     * @return - the element
     */
    public static Element selectSingleNode(final Element source, final String... elementNames) {
        if (elementNames != null) {
            final int length = elementNames.length;
            if (length > 1) {
                final List<Element> elements = source.elements(elementNames[0]);

                Element result = null;
                int elementNamesPos = 1;
                for (final Element element : elements) {
                    final String[] remainElementNames = new String[length - 1];
                    System.arraycopy(elementNames, elementNamesPos, remainElementNames, 0, length - 1);

                    result = selectSingleNode(element, remainElementNames);
                    if (result != null) {
                        return result;
                    }
                }

                return null;
            } else if (length == 1) {
                return source.element(elementNames[0]);
            } else {
                return null;
            }

        }
        return null;
    }

    /**
     * @param source
     *            - source element
     * @param elementName
     *            - name of target element
     * @param attName
     *            - attribute name
     * @param attValue
     *            - attribute value
     * @param equal
     *            - equal tag
     * @return - the target element
     */
    public static Element selectSingleNode(final Element source, final String elementName, final String attName,
            final String attValue, final boolean equal) {
        final List<Element> elements = source.elements();

        for (final Element element : elements) {
            if (elementName.equals(element.getName())) {
                if (equal && attValue.equals(element.attributeValue(attName))) {
                    return element;
                } else if (!equal && !attValue.equals(element.attributeValue(attName))) {
                    return element;
                }
            }
        }

        return null;
    }

    public static void setNamespaceLocally(final Element element, final Namespace namespace) {
        final List<Node> content = element.content();
        element.setQName(QName.get(element.getName(), namespace, element.getQualifiedName()));

        for (final Node node : content) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                final Element el = (Element) node;
                el.setQName(QName.get(el.getName(), namespace, el.getQualifiedName()));

                final List<Element> children = el.elements();
                if (!children.isEmpty()) {
                    for (final Element child : children) {
                        setNamespaceLocally(child, namespace);
                    }
                }
            }
        }
    }

    /**
     * Generates a temporary file name consisting of the name of the given file with
     * a prefix and suffix.
     *
     * @param file
     *            - file whose name will be noted in the generated name.
     * @return - <code>String</code> representing the temporary file name.
     * @throws IOException
     *             If an I/O error occurs.
     */
    public static String tempFileName(final File file) throws IOException {
        final String md5checksum = XliffUtils.getMd5Checksum(file.getAbsolutePath());
        return createLimitedFileName(file.getName(), DIFF_PREFIX, DELIMITER + md5checksum);
    }

    /**
     * @param inputFile
     *            - input file
     * @return - <code>true</code> if the temporary data exists, else
     *         <code>false</code>
     * @throws IOException
     *             If an I/O error occurs
     * @deprecated
     */
    @Deprecated
    public static boolean temporaryDataExists(final File inputFile) throws IOException {
        final String tempFileName = XliffUtils.tempFileName(inputFile);
        final File temporaryFile = new File(TEMPORARY_XLIFF_DIR, tempFileName);
        return temporaryFile.exists();
    }

    public static boolean temporaryDataExists(final File tempDirectory, final File inputFile) throws IOException {
        final String tempFileName = XliffUtils.tempFileName(inputFile);
        final File temporaryFile = new File(tempDirectory, tempFileName);
        return temporaryFile.exists();
    }

    public static String transformSegment(final XliffSegment segment, final XmlXslTransform xmlXslTransform,
            final String transName, final Map<String, String> parameters) {
        if (segment != null && xmlXslTransform != null && transName != null) {
            final String xml = XliffUtils.encloseContentInXliffFile(segment.getXml());

            return xmlXslTransform.transform(transName, new StringReader(xml), parameters);
        }

        throw new RuntimeException("Null parameter(s)"); //$NON-NLS-1$
    }

    /**
     * Moves the leading and trailing whitespace of the segment element into its
     * source element and copies it to the target element, if there is one.
     *
     * @param segment
     *            - segment
     */
    public static void unsimplify(final Element segment) {
        final Element leadingWs = XliffUtils.getLeadingWsElement(segment);
        final Element trailingWs = XliffUtils.getTrailingWsElement(segment);
        final Element sourceElement = segment.element(XliffTag.SOURCE.tag());
        final Element targetElement = segment.element(XliffTag.TARGET.tag());

        final List<Node> sourceContent = sourceElement.content();

        if (leadingWs != null) {
            final List<Node> wsContent = leadingWs.content();
            for (int i = wsContent.size() - 1; i >= 0; i--) {
                final Node node = wsContent.get(i);
                sourceContent.add(0, node.detach());

                if (targetElement != null) {
                    targetElement.content().add(0, node.clone());
                }
            }

        }

        if (trailingWs != null) {
            final List<Node> wsContent = new ArrayList<>(trailingWs.content());
            for (final Node node : wsContent) {
                sourceContent.add(node.detach());

                if (targetElement != null) {
                    targetElement.content().add(node.clone());
                }
            }

        }
    }

    private static void appendAttributes(final StringBuffer buffer, final Map<String, String> attributes) {
        for (final Map.Entry<String, String> attribute : attributes.entrySet()) {
            final String type = attribute.getKey();
            final String value = attribute.getValue();

            buffer.append(" "); //$NON-NLS-1$
            buffer.append(type);
            buffer.append("=\""); //$NON-NLS-1$
            buffer.append(XmlUtils.encodeXmlEntitiesFull(value));
            buffer.append('"');
        }
    }

    private static void appendAttributes(final StringBuilder builder, final List<Attribute> attributes) {
        for (final Attribute attribute : attributes) {
            builder.append(attribute.getQualifiedName());
            builder.append("=\""); //$NON-NLS-1$
            builder.append(XmlUtils.encodeXmlEntitiesFull(attribute.getValue()));
            builder.append('"');
            builder.append(" "); //$NON-NLS-1$
        }
    }

    private static void appendBody(final StringBuffer buffer) {
        buffer.append('<');
        buffer.append(XliffTag.BODY);
        buffer.append('>');
    }

    private static void appendGroupStart(final StringBuffer buffer) {
        buffer.append(String.format("<%s %s=\"%s%d\" %s=\"%s\">", //$NON-NLS-1$
                /* 0 */XliffTag.GROUP,
                /* 1 */XliffAttribute.ID_ATTRIBUTE.attribute(), "page-", //$NON-NLS-1$
                /* 2 */1,
                /* 3 */XliffAttribute.RESOURCE_TYPE.attribute(), "x-page" //$NON-NLS-1$
        ));
    }

    /**
     * Appends the 'xliff:file' start tag to the given buffer (adds attributes if
     * provided), including the closing '&gt;'.
     *
     * @param buffer
     *            - buffer
     * @param attributes
     *            - attributes
     */
    private static void appendXliffFile(final StringBuffer buffer, final Map<String, String> attributes) {
        buffer.append('<');
        buffer.append(XliffTag.FILE.tag());

        if (attributes != null) {
            appendAttributes(buffer, attributes);
        }
        buffer.append('>');
    }

    /**
     * Appends the xliff root element of an XLIFF file to the given buffer.
     *
     * @param buffer
     *            - buffer
     * @param additionalNamespaces
     *            - additional namespaces
     */
    private static void appendXliffRoot(final StringBuffer buffer, final String[] additionalNamespaces) {
        buffer.append('<');
        buffer.append(XliffTag.ROOT.tag());
        buffer.append(" "); //$NON-NLS-1$
        buffer.append(XliffAttribute.VERSION.attribute());
        buffer.append("=\""); //$NON-NLS-1$
        buffer.append("1.2"); //$NON-NLS-1$
        buffer.append('"');
        buffer.append(" "); //$NON-NLS-1$
        buffer.append(XliffAttribute.DEFAULT_NAMESPACE.attribute());
        buffer.append("=\""); //$NON-NLS-1$
        buffer.append("urn:oasis:names:tc:xliff:document:1.2"); //$NON-NLS-1$
        buffer.append('"');
        buffer.append(" "); //$NON-NLS-1$
        buffer.append(XliffAttribute.GS4TR_NAMESPACE.attribute());
        buffer.append("=\""); //$NON-NLS-1$
        buffer.append("http://www.brarimex.org/schema/xliff-ext"); //$NON-NLS-1$
        buffer.append('"');

        if (additionalNamespaces != null && additionalNamespaces.length > 0) {
            for (final String namespace : additionalNamespaces) {
                if (namespace != null) {
                    buffer.append(" "); //$NON-NLS-1$
                    buffer.append(namespace);
                }
            }
        }

        buffer.append('>');
    }

    /**
     * Appends the xml file tag
     *
     * @param buffer
     *            string buffer
     */
    private static void appendXmlTag(final StringBuffer buffer) {
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
    }

    /**
     * @param source
     *            - source element
     * @param targetElementName
     *            - target element name
     * @param subelements
     *            - subelements
     * @param attributeName
     *            - attribute name
     * @param attributeValue
     *            - attribute value
     * @param equals
     *            - equals
     */
    private static void getAllSubElements(final Element source, final String targetElementName,
            final List<Element> subelements, final String attributeName, final String attributeValue,
            final boolean equals) {
        final List<Element> temp = source.elements();

        for (final Element element : temp) {
            if (equals && attributeValue.equals(element.attributeValue(attributeName))) {
                subelements.add(element);
            } else if (!equals && !attributeValue.equals(element.attributeValue(attributeName))) {
                subelements.add(element);
            }

            getAllSubElements(element, targetElementName, subelements, attributeName, attributeValue, equals);
        }
    }

    /**
     * Returns string representation of enclosed Source xliff segment content.
     *
     * @param source
     *            - source
     * @return - the source tag
     */
    private static String getEnclosedSourceTag(final String source) {
        final StringBuilder builder = new StringBuilder();

        builder.append('<');
        builder.append(XliffTag.SOURCE.tag());
        builder.append('>');
        builder.append(source);
        builder.append("</"); //$NON-NLS-1$
        builder.append(XliffTag.SOURCE.tag());
        builder.append('>');

        return builder.toString();
    }

    /**
     * Returns string representation of enclosed Target xliff segment content.
     *
     * @param target
     *            - target
     * @return - the target tag
     */
    private static String getEnclosedTargetTag(final String target) {
        final StringBuilder builder = new StringBuilder();

        builder.append('<');
        builder.append(XliffTag.TARGET.tag());
        builder.append('>');
        builder.append(target);
        builder.append("</"); //$NON-NLS-1$
        builder.append(XliffTag.TARGET.tag());
        builder.append('>');

        return builder.toString();
    }

    /**
     * @param content
     *            - content
     * @return - the temp tag
     */
    private static String getEnclosedTempTag(final String content) {
        final StringBuilder builder = new StringBuilder();

        builder.append('<');
        builder.append(TEMP_ELEMENT);
        builder.append('>');
        builder.append(content);
        builder.append("</"); //$NON-NLS-1$
        builder.append(TEMP_ELEMENT);
        builder.append('>');

        return builder.toString();
    }

    private static Element getRoot(final Document document) {
        final Element root = document.getRootElement();
        root.detach();
        root.normalize();

        return root;
    }
}
