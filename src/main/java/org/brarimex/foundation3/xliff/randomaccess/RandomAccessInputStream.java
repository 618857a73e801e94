/*
 * Scans an XLIFF file as an InputStream and, in PRE_PARSE mode, records byte offsets and lengths
 * of page groups, paragraph groups, trans-units, the opening file tag and the internal-file
 * content of glossary and skeleton sections while handing the bytes to the reader. read dispatches
 * on the mode fixed in the constructor. preParse pulls chunks of up to 1024 bytes from a
 * RandomAccessFile into a ByteArrayInputStream and passes each byte to findPositions.
 * findPositions gathers one tag at a time and updates the position fields, a stack of open groups
 * and the maps returned by the getters. In PARSE mode read only serves bytes from a stream the
 * caller must first set with setByteArrayInputStream.
 */
package org.brarimex.foundation3.xliff.randomaccess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.xliff.model.PagePosition;
import org.brarimex.foundation3.xliff.model.ParagraphIdentifier;
import org.brarimex.foundation3.xliff.model.ParagraphPosition;
import org.brarimex.foundation3.xliff.model.SegmentPosition;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;

public class RandomAccessInputStream extends InputStream {

	private static final Log _logger = LogFactory.getLog(RandomAccessInputStream.class);

	/**
	 * Chunk size for preParse. Only the last chunk can be shorter, which lets preParse advance the
	 * chunk start by this constant.
	 */
	private static final int DEFAULT_BUFFER_LENGTH = 1024;

	protected static final Pattern END_GROUP_REGEX = Pattern.compile("</group>");

	private static final Pattern END_OF_OPEN_FILE_REGEX = Pattern.compile("<file.+>");

	protected static final Pattern END_SEGMENT_REGEX = Pattern.compile("</trans-unit>");

	/**
	 * Matches a self-closing page group only when id comes before restype. It is tried first in
	 * findPositions, so such a tag is recorded as a complete page and never pushed on the group
	 * stack.
	 */
	protected static final Pattern SELF_CLOSING_PAGE = Pattern.compile("<group.+id=\"(.+?)\".+restype=\"x-page\".*/>");

	/**
	 * Matches a group start tag that does not end in "/>" and has no restype="x-paragraph", so
	 * paragraph groups fall through to START_PARAGRAPH_REGEX and stay off the group stack.
	 */
	protected static final Pattern START_GROUP_REGEX = Pattern.compile("<group((?!restype=\"x-paragraph\").)*[^/>]>");

	/**
	 * Captures the page id in group 1 when id precedes restype, and in group 2 when it follows;
	 * findPositions tries group 1 first.
	 */
	protected static final Pattern START_OF_PAGE_REGEX = Pattern
	        .compile("<group.+id=\"(.+?)\".+restype=\"x-page\"[^/>]*>|<group.+restype=\"x-page\".+id=\"(.+?)\"[^/>]*>");

	/**
	 * Handles the same two attribute orders, with the id in group 1 or group 3. DOTALL lets a
	 * paragraph start tag that spans lines still match, which the other dot-based patterns here do
	 * not allow.
	 */
	protected static final Pattern START_PARAGRAPH_REGEX = Pattern
	        .compile("<group.+id=\"(.+?)\".+restype=\"x-paragraph\"((?!/>).)*>|"
	                + "<group.+restype=\"x-paragraph\".+id=\"(.+?)\"((?!/>).)*>", Pattern.DOTALL);

	/**
	 * Group 3 is the id. Group 2 or group 5 is set when gs4tr:hidden="true" appears before or
	 * after the id.
	 */
	protected static final Pattern START_SEGMENT_REGEX = Pattern.compile(
			"<trans-unit([^>]*( gs4tr:hidden=\"true\"))?[^>]*id=\"([^\"]+)\"([^>]*( gs4tr:hidden=\"true\"))?[^>]*>");

	private static final Pattern GLOSSARY_START_REGEX = Pattern.compile("<glossary");

	private static final Pattern GLOSSARY_END_REGEX = Pattern.compile("</glossary>");

	private static final Pattern SKELETON_START_REGEX = Pattern.compile("<skl>");

	private static final Pattern SKELETON_END_REGEX = Pattern.compile("</skl>");

	private static final Pattern INTERNAL_FILE_START_REGEX = Pattern.compile("<internal-file>");

	private static final Pattern INTERNAL_FILE_END_REGEX = Pattern.compile("</internal-file>");

	/**
	 * Index, within the current chunk, of the next byte to be read.
	 */
	private int _bufferPosition;

	/**
	 * File offset of the current chunk; -1 until the first chunk is loaded.
	 */
	private long _bufferStart;

	private ByteArrayInputStream _byteArrayInputStream;

	/**
	 * Bytes requested from the file so far; compared with the file length to size the next chunk
	 * and to report progress.
	 */
	private long _bytesRead;

	/**
	 * Offset just past the '>' of the last tag matched as an opening file tag; 0 if none was
	 * found.
	 */
	private long _endOfOpenFileTag;

	private int _groupLength;

	/**
	 * One entry per open non-paragraph group: its start offset as a Long, and its page id, or null
	 * when the group is not a page.
	 */
	private Stack<Object[]> _groupStartStack;

	private boolean _inTag;

	private XliffNotificationSupport _notificationSupport;

	private boolean _pageFound;

	private Map<String, PagePosition> _pagePositions;

	private String _paragraphId;

	private int _paragraphLength;

	/**
	 * Paragraph id mapped to its insertion index within the paragraph map of the page being built.
	 */
	private Map<String, Integer> _paragraphPositionInList;

	private RandomAccessFile _randomAccessFile;

	private RandomAccessInputStreamType _randomAccessInputStreamType;

	private long _startParagraph;

	/**
	 * Offset of the '<' of the tag being collected; -1 between tags.
	 */
	private long _startTemp;

	/**
	 * Characters of the tag being collected, one per byte, so its length equals the tag's byte
	 * count.
	 */
	private StringBuffer _tempBuffer;

	private boolean paragraphFound;

	/**
	 * Trans-units closed since the last paragraph end, keyed by id. The map is handed to that
	 * paragraph and then replaced, not cleared.
	 */
	private Map<String, SegmentPosition> _segmentPositions;

	private long _startSegment;

	private String _segmentId;

	private int _segmentLength;

	private boolean _inGlossary;

	private long _internalGlossaryStarts;

	private long _internalGlossaryEnds;

	private boolean _inSkeleton;

	private long _internalSkeletonStarts;

	private long _internalSkeletonEnds;

	/**
	 * Paragraphs closed since the last page end. The map is handed to that page's PagePosition and
	 * then replaced.
	 */
	private Map<String, ParagraphIdentifier> _paragraphIdentifiersMap;

	private boolean _segmentHidden;

	public RandomAccessInputStream(File inputFile, RandomAccessInputStreamType randomAccessInputStreamType)
	                                                                                                       throws FileNotFoundException {
		// Only PRE_PARSE creates the maps, the tag buffer and the stack. In PARSE mode they stay
		// null, so the position getters return null and findPositions must not run.
		switch (randomAccessInputStreamType) {
		case PRE_PARSE:
			_randomAccessFile = new RandomAccessFile(inputFile, "r"); //$NON-NLS-1$
			setBufferPosition(0);
			// Starting at -1 makes preParse place the first chunk at offset 0.
			setBufferStart(-1);
			setBytesRead(0);
			setEndOfOpenFileTag(0);
			_pagePositions = new LinkedHashMap<String, PagePosition>();
			_paragraphPositionInList = new LinkedHashMap<String, Integer>();
			_segmentPositions = new LinkedHashMap<String, SegmentPosition>();
			_paragraphIdentifiersMap = new LinkedHashMap<String, ParagraphIdentifier>();
			resetTemp();
			setInTag(false);
			_tempBuffer = new StringBuffer();
			_groupStartStack = new Stack<Object[]>();
			setPageFound(false);
			setParagraphFound(false);
			break;
		case PARSE:
			_randomAccessFile = new RandomAccessFile(inputFile, "r"); //$NON-NLS-1$
			break;
		default:
			break;
		}
		_randomAccessInputStreamType = randomAccessInputStreamType;
		resetParagraphPositions();
		resetSegmentPositons();
		resetGroupLength();
	}

	/**
	 * Collects tag text byte by byte and, once a tag is closed, records the
	 * file offsets of pages, paragraphs, segments, glossary and skeleton.
	 */
	protected void findPositions(int nextByte, int bufferPosition) {
		// Here bufferPosition is the byte's index before preParse advanced it, so the recorded
		// start is the exact offset of '<'. A second '<' before a '>' aborts the scan with an
		// exception.
		if (nextByte == (int) '<') {
			if (isInTag()) {
				throw new RuntimeException(Messages.getString("RandomAccessInputStream.6"));
			}
			getTempBuffer().append(Character.toChars(nextByte));
			setStartTemp(getBufferStart() + bufferPosition);
			setInTag(true);
		} else if ((nextByte == (int) '>') && isInTag()) {
			getTempBuffer().append(Character.toChars(nextByte));
			String bufferText = getTempBuffer().toString();

			Matcher startGroupMatcher = START_GROUP_REGEX.matcher(bufferText);
			Matcher endGroupMatcher = END_GROUP_REGEX.matcher(bufferText);
			Matcher startParagraphMatcher = START_PARAGRAPH_REGEX.matcher(bufferText);
			Matcher selfClosingPageMatcher = SELF_CLOSING_PAGE.matcher(bufferText);
			Matcher endOfOpenFileTagMatcher = END_OF_OPEN_FILE_REGEX.matcher(bufferText);
			Matcher startSegmentMatcher = START_SEGMENT_REGEX.matcher(bufferText);
			Matcher endSegmentMatcher = END_SEGMENT_REGEX.matcher(bufferText);
			Matcher startGlossaryMatcher = GLOSSARY_START_REGEX.matcher(bufferText);
			Matcher endGlossaryMatcher = GLOSSARY_END_REGEX.matcher(bufferText);
			Matcher startSkeletonMatcher = SKELETON_START_REGEX.matcher(bufferText);
			Matcher endSkeletonMatcher = SKELETON_END_REGEX.matcher(bufferText);
			Matcher startInternalFileMatcher = INTERNAL_FILE_START_REGEX.matcher(bufferText);
			Matcher endInternalFileMatcher = INTERNAL_FILE_END_REGEX.matcher(bufferText);

			if (selfClosingPageMatcher.find()) {
				long groupStart = getStartTemp();
				// By the time '>' arrives, getBufferPosition() has been advanced, so bufferStart
				// plus it is the offset just past '>'. For example, a tag at bytes 10..12 gives an
				// end of 13 and a length of 13 - 10 = 3.
				int groupLength = (int) ((getBufferStart() + getBufferPosition()) - groupStart);
				String groupId = selfClosingPageMatcher.group(1);
				getPagePositions().put(groupId, new PagePosition(groupStart, groupLength, groupId));
			} else if (startGroupMatcher.find()) {
				long groupStart = getStartTemp();
				// A page tag also matches START_GROUP_REGEX. This second match decides whether the
				// pushed entry carries a page id and marks that a page is open.
				Matcher startPageRegex = START_OF_PAGE_REGEX.matcher(getTempBuffer().toString());
				Object[] startIdInfo = new Object[2];
				startIdInfo[0] = groupStart;
				String pageId = null;
				if (startPageRegex.find()) {
					pageId = startPageRegex.group(1);
					if (StringUtils.isBlank(pageId)) {
						pageId = startPageRegex.group(2);
					}
					setPageFound(true);
				}
				startIdInfo[1] = pageId;
				getGroupStartStack().add(startIdInfo);
			} else if (endSegmentMatcher.find()) {
				// A segment spans from its '<trans-unit' to just past '</trans-unit>'.
				setSegmentLength((int) ((getBufferStart() + getBufferPosition()) - getStartSegment()));
				getSegmentPositions()
				        .put(getSegmentId(),
				                new SegmentPosition(getStartSegment(), getSegmentLength(), getSegmentId(),
				                        isSegmentHidden()));
				resetSegmentPositons();
			} else if (endGroupMatcher.find()) {
				// Paragraph groups were never pushed, so their closing tag must not pop the stack.
				// A group nested inside a paragraph would have its </group> taken as the
				// paragraph's end.
				if (isParagraphFound()) {
					setParagraphLength((int) ((getBufferStart() + getBufferPosition()) - getStartParagraph()));
					getParagraphIdentifiersMap()
					        .put(getParagraphId(),
					                new ParagraphIdentifier(new ParagraphPosition(getStartParagraph(),
					                        getParagraphLength(), getSegmentPositions()), getParagraphId()));
					// Stores the paragraph's index in insertion order; with two paragraphs already
					// in the map, the third gets 2.
					getParagraphPositionInList().put(getParagraphId(), getParagraphIdentifiersMap().size() - 1);
					resetParagraphPositions();
					// Replacing the map rather than clearing it keeps the map just stored in the
					// ParagraphPosition unchanged by later segments.
					resetSegmentPositionsArray();
					setParagraphFound(false);
				} else {
					// Stack.pop throws EmptyStackException when a </group> arrives with no group
					// open.
					Object[] startIdInfo = getGroupStartStack().pop();
					long groupStart = (long) startIdInfo[0];
					// A page is recorded only when the outermost group closes. It spans from that
					// group's start to just past this tag and uses the id stored in that outermost
					// entry.
					if (getGroupStartStack().isEmpty() && pageFound()) {
						setGroupLength((int) ((getBufferStart() + getBufferPosition()) - groupStart));
						String pageId = (String) startIdInfo[1];
						getPagePositions().put(pageId,
						        new PagePosition(groupStart, getGroupLength(), getParagraphIdentifiersMap(), pageId));
						resetGroupLength();
						// A new map is installed so that the paragraphs of the next page do not
						// reach the PagePosition just stored.
						resetParagraphIdentifiersArray();
						setPageFound(false);
					}
				}
			} else if (startParagraphMatcher.find()) {
				// An earlier paragraph start with no matching end is discarded.
				if (getStartParagraph() != -1) {
					resetParagraphPositions();
				}
				String paragraphId = startParagraphMatcher.group(1);
				if (StringUtils.isBlank(paragraphId)) {
					paragraphId = startParagraphMatcher.group(3);
				}
				setStartParagraph(getStartTemp());
				setParagraphId(paragraphId);
				setParagraphFound(true);
			} else if (startSegmentMatcher.find()) {
				// An earlier trans-unit start with no matching end is discarded.
				if (getStartSegment() != -1) {
					resetSegmentPositons();
				}
				String segmentId = startSegmentMatcher.group(3);
				setStartSegment(getStartTemp());
				setSegmentId(segmentId);
				setSegmentHidden((startSegmentMatcher.group(2) != null) || (startSegmentMatcher.group(5) != null));
			} else if (endOfOpenFileTagMatcher.find()) {
				setEndOfOpenFileTag(getBufferStart() + getBufferPosition());
			} else if (startGlossaryMatcher.find()) {
				setInGlossary(true);
			} else if (endGlossaryMatcher.find()) {
				setInGlossary(false);
			} else if (startSkeletonMatcher.find()) {
				setInSkeleton(true);
			} else if (endSkeletonMatcher.find()) {
				setInSkeleton(false);
			} else if (startInternalFileMatcher.find()) {
				if (this.isInGlossary()) {
					// bufferText.length() equals the tag's byte count, so the start is the offset
					// right after '<internal-file>'; a tag at 500 gives 500 + 15 = 515.
					setInternalGlossaryStarts(getStartTemp() + bufferText.length());
				} else if (this.isInSkeleton()) {
					setInternalSkeletonStarts(getStartTemp() + bufferText.length());
				}
			} else if (endInternalFileMatcher.find()) {
				if (this.isInGlossary()) {
					// The end is the offset of the '<' of '</internal-file>', so the content is
					// the bytes from the start up to, but not including, this offset.
					setInternalGlossaryEnds(getStartTemp());
				} else if (this.isInSkeleton()) {
					setInternalSkeletonEnds(getStartTemp());
				}
			}

			// Every closed tag, matched or not, clears the collector so the next tag starts clean.
			resetTempBuffer();
			resetTemp();
			setInTag(false);
		} else {
			if (isInTag()) {
				getTempBuffer().append(Character.toChars(nextByte));
			}
		}
	}

	@Override
	public void close() throws IOException {
		// The file is closed first. If that throws, the chunk stream and super.close are skipped.
		getRandomAccessFile().close();
		if (getByteArrayInputStream() != null) {
			getByteArrayInputStream().close();
		}
		super.close();
	}

	/**
	 * Seeks the same RandomAccessFile that preParse reads in sequence, so a call during PRE_PARSE
	 * moves the point the next chunk is read from. A single read may fill fewer than length bytes,
	 * which leaves the rest zero. An IOException is rethrown unchecked.
	 */
	public byte[] getByteArrayFromCoordinates(long start, long length) {
		byte[] array = new byte[(int) length];
		try {
			getRandomAccessFile().seek(start);
			getRandomAccessFile().read(array);
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("RandomAccessInputStream.4"), e);
		}
		return array;
	}

	public long getEndOfOpenFileTag() {
		return _endOfOpenFileTag;
	}

	public long getInternalGlossaryEnds() {
		return _internalGlossaryEnds;
	}

	public long getInternalGlossaryStarts() {
		return _internalGlossaryStarts;
	}

	public long getInternalSkeletonEnds() {
		return _internalSkeletonEnds;
	}

	public long getInternalSkeletonStarts() {
		return _internalSkeletonStarts;
	}

	public XliffNotificationSupport getNotificationSupport() {
		return _notificationSupport;
	}

	public Map<String, PagePosition> getPagePositions() {
		return _pagePositions;
	}

	public Map<String, ParagraphIdentifier> getParagraphIdentifiersMap() {
		return _paragraphIdentifiersMap;
	}

	public Map<String, Integer> getParagraphPositionInList() {
		return _paragraphPositionInList;
	}

	public Map<String, ParagraphPosition> getParagraphPositions() {
		return null;
	}

	public Map<String, SegmentPosition> getSegmentPositions() {
		return _segmentPositions;
	}

	@Override
	public int read() throws IOException {
		int returnInt = -1;
		switch (getRandomAccessInputStreamType()) {
		case PRE_PARSE:
			returnInt = preParse();
			break;
		case PARSE:
			// Once the supplied stream is exhausted, read returns -1; nothing refills it from the
			// file.
			if (getByteArrayInputStream() == null) {
				throw new RuntimeException(Messages.getString("RandomAccessInputStream.5"));
			}
			returnInt = parse();
			break;
		default:
			break;
		}
		return returnInt;
	}

	public void setByteArrayInputStream(ByteArrayInputStream byteArrayInputStream) {
		_byteArrayInputStream = byteArrayInputStream;
	}

	public void setNotificationSupport(XliffNotificationSupport notificationSupport) {
		_notificationSupport = notificationSupport;
	}

	private ByteArrayInputStream getByteArrayInputStream() {
		return _byteArrayInputStream;
	}

	private long getBytesRead() {
		return _bytesRead;
	}

	private RandomAccessFile getRandomAccessFile() {
		return _randomAccessFile;
	}

	private RandomAccessInputStreamType getRandomAccessInputStreamType() {
		return _randomAccessInputStreamType;
	}

	private void incrementBufferPosition() {
		_bufferPosition++;
	}

	private void incrementBytesRead(long bytesRead) {
		_bytesRead += bytesRead;
	}

	private boolean isInGlossary() {
		return _inGlossary;
	}

	private boolean isInSkeleton() {
		return _inSkeleton;
	}

	private int parse() throws IOException {
		return getByteArrayInputStream().read();
	}

	/**
	 * Serves bytes from the current chunk and loads the next chunk from the file when the current
	 * one is exhausted.
	 */
	private int preParse() throws IOException {
		int returnInt = -1;
		if (getByteArrayInputStream() != null) {
			returnInt = getByteArrayInputStream().read();
		}
		if (returnInt == -1) {
			// The next chunk is the smaller of the remaining bytes and 1024. A 2500-byte file is
			// read as 1024, 1024 and 452 bytes, starting at 0, 1024 and 2048.
			int byteArrayLength = ((int) (getRandomAccessFile().length() - getBytesRead()) < DEFAULT_BUFFER_LENGTH)
			        ? (int) (getRandomAccessFile().length() - getBytesRead()) : DEFAULT_BUFFER_LENGTH;
			// Zero remaining bytes means end of file, and -1 is returned.
			if (byteArrayLength != 0) {
				byte[] byteArray = new byte[byteArrayLength];
				RandomAccessFile randomAccessFile = getRandomAccessFile();
				if (randomAccessFile.read(byteArray) != -1) {
					// Adds the requested length rather than the count that read returned.
					incrementBytesRead(byteArrayLength);
					setByteArrayInputStream(new ByteArrayInputStream(byteArray));
					returnInt = getByteArrayInputStream().read();
					if (returnInt != -1) {
						long bufferStart = getBufferStart();
						bufferStart = bufferStart > -1 ? bufferStart + DEFAULT_BUFFER_LENGTH : 0;
						setBufferStart(bufferStart);
						setBufferPosition(0);
						try {
							// Progress errors are only logged, so a failing listener does not stop
							// reading. Both values are cast to int.
							XliffNotificationUtils.notifyPercentage(getNotificationSupport(), (int) getBytesRead(),
							        (int) getRandomAccessFile().length());
						} catch (Exception e) {
							_logger.error(e);
						}
					}
				}
			}
		}
		if (returnInt != -1) {
			// The index before the increment goes to findPositions as this byte's place in the
			// chunk, while the field now points at the next byte.
			int bufferPosition = getBufferPosition();
			incrementBufferPosition();
			findPositions(returnInt, bufferPosition);
		}
		return returnInt;
	}

	private void setBufferPosition(int bufferPosition) {
		_bufferPosition = bufferPosition;
	}

	private void setBufferStart(long bufferStart) {
		_bufferStart = bufferStart;
	}

	private void setBytesRead(long bytesRead) {
		_bytesRead = bytesRead;
	}

	private void setEndOfOpenFileTag(long endOfOpenFileTag) {
		_endOfOpenFileTag = endOfOpenFileTag;
	}

	private void setInGlossary(boolean inGlossary) {
		_inGlossary = inGlossary;
	}

	private void setInSkeleton(boolean inSkeleton) {
		_inSkeleton = inSkeleton;
	}

	private void setInternalGlossaryEnds(long internalGlossaryEnds) {
		_internalGlossaryEnds = internalGlossaryEnds;
	}

	private void setInternalGlossaryStarts(long internalGlossaryStarts) {
		_internalGlossaryStarts = internalGlossaryStarts;
	}

	private void setInternalSkeletonEnds(long internalSkeletonEnds) {
		_internalSkeletonEnds = internalSkeletonEnds;
	}

	private void setInternalSkeletonStarts(long internalSkeletonStarts) {
		_internalSkeletonStarts = internalSkeletonStarts;
	}

	protected int getBufferPosition() {
		return _bufferPosition;
	}

	/**
	 * A start of -1 marks that no trans-unit is open.
	 */
	protected void resetSegmentPositons() {
		_startSegment = -1;
		_segmentLength = -1;
		_segmentId = null;
		_segmentHidden = false;
	}

	boolean isSegmentHidden() {
		return _segmentHidden;
	}

	protected long getBufferStart() {
		return _bufferStart;
	}

	protected int getGroupLength() {
		return _groupLength;
	}

	protected Stack<Object[]> getGroupStartStack() {
		return _groupStartStack;
	}

	protected String getParagraphId() {
		return _paragraphId;
	}

	protected int getParagraphLength() {
		return _paragraphLength;
	}

	protected String getSegmentId() {
		return _segmentId;
	}

	protected int getSegmentLength() {
		return _segmentLength;
	}

	protected long getStartParagraph() {
		return _startParagraph;
	}

	protected long getStartSegment() {
		return _startSegment;
	}

	protected long getStartTemp() {
		return _startTemp;
	}

	protected StringBuffer getTempBuffer() {
		return _tempBuffer;
	}

	protected boolean isInTag() {
		return _inTag;
	}

	protected boolean isParagraphFound() {
		return paragraphFound;
	}

	protected boolean pageFound() {
		return _pageFound;
	}

	protected void resetGroupLength() {
		_groupLength = -1;
	}

	protected void resetParagraphIdentifiersArray() {
		_paragraphIdentifiersMap = new LinkedHashMap<String, ParagraphIdentifier>();
	}

	/**
	 * A start of -1 marks that no paragraph is open.
	 */
	protected void resetParagraphPositions() {
		_startParagraph = -1;
		_paragraphLength = -1;
		_paragraphId = null;
	}

	protected void resetSegmentPositionsArray() {
		_segmentPositions = new LinkedHashMap<String, SegmentPosition>();
	}

	void setSegmentHidden(boolean segmentHidden) {
		_segmentHidden = segmentHidden;
	}

	protected void resetTemp() {
		_startTemp = -1;
	}

	protected void resetTempBuffer() {
		_tempBuffer.setLength(0);
	}

	protected void setGroupLength(int groupLength) {
		_groupLength = groupLength;
	}

	protected void setInTag(boolean inTag) {
		_inTag = inTag;
	}

	protected void setPageFound(boolean pageFound) {
		_pageFound = pageFound;
	}

	protected void setParagraphFound(boolean paragraphFound) {
		this.paragraphFound = paragraphFound;
	}

	protected void setParagraphId(String paragraphId) {
		_paragraphId = paragraphId;
	}

	protected void setParagraphLength(int paragraphLength) {
		_paragraphLength = paragraphLength;
	}

	protected void setSegmentId(String segmentId) {
		_segmentId = segmentId;
	}

	protected void setSegmentLength(int segmentLength) {
		_segmentLength = segmentLength;
	}

	protected void setStartParagraph(long startParagraph) {
		_startParagraph = startParagraph;
	}

	protected void setStartSegment(long startSegment) {
		_startSegment = startSegment;
	}

	protected void setStartTemp(long startTemp) {
		_startTemp = startTemp;
	}

}
