/*
 * Wraps the header element of an XLIFF dom4j tree. The constructor caches the skeleton, the
 * glossary, their internal-file children and the phase-group, and the header itself is created on
 * demand when a phase, tool or internal glossary is added. Phases and tools are read through
 * read-only list iterators that wrap each element in an XliffPhase or XliffTool as it is reached.
 * getHeaderAsString serializes the header without its internal skeleton and glossary by detaching
 * both and putting them back afterwards. The start and end position fields are only stored and
 * read for callers.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.xliff.PhaseHelper;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffListIteratorImpl;
import org.brarimex.foundation3.xliff.XliffTag;

public class XliffHeader {

    /**
     * Read-only list iterator over the phase elements directly under a phase-group. Each next or
     * previous call builds a fresh XliffPhase around the element, so wrappers are not reused.
     * Because iterator() returns this same object, it can drive one for-each loop, and a second
     * loop over it continues from where the cursor stopped.
     */
    public class XliffPhasesIterator implements ListIterator<XliffPhase>, Iterable<XliffPhase> {

        private ListIterator<Element> _phases;

        /**
         * A null phase-group, meaning the header has none, yields an empty iterator rather than a
         * null delegate, so hasNext simply returns false.
         */
        private XliffPhasesIterator(Element phaseGroup) {

            List<Element> phases = null;
            if (phaseGroup != null) {
                phases = phaseGroup.elements(XliffTag.PHASE.tag());
            }

            // make sure _phases is never null
            if (phases != null) {
                _phases = new XliffListIteratorImpl<Element>(phases);
            } else {
                _phases = new XliffListIteratorImpl<Element>(new ArrayList<Element>());
            }
        }

        // this collection is read only
        public void add(XliffPhase e) {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext() {
            return getPhases().hasNext();
        }

        public boolean hasPrevious() {
            return getPhases().hasPrevious();
        }

        public Iterator<XliffPhase> iterator() {
            return this;
        }

        public XliffPhase next() {
            // The wrapped element stays in the document, so setters called on the returned
            // XliffPhase edit the tree itself.
            return new XliffPhase(getPhases().next());
        }

        public int nextIndex() {
            return getPhases().nextIndex();
        }

        public XliffPhase previous() {
            return new XliffPhase(getPhases().previous());
        }

        public int previousIndex() {
            return getPhases().previousIndex();
        }

        // this collection is read only
        public void remove() {
            throw new UnsupportedOperationException();
        }

        // this collection is read only
        public void set(XliffPhase e) {
            throw new UnsupportedOperationException();
        }

        private ListIterator<Element> getPhases() {
            return _phases;
        }
    }

    /**
     * Same pattern as the phase iterator, but over tool elements that sit directly under the
     * header instead of inside a group.
     */
    public class XliffToolIterator implements ListIterator<XliffTool>, Iterable<XliffTool> {

        private ListIterator<Element> _tools;

        /**
         * A null header gives an empty iterator instead of a null delegate.
         */
        private XliffToolIterator(Element header) {
            List<Element> tools = null;
            if (header != null) {
                tools = header.elements(XliffTag.TOOL.tag());
            }

            // make sure _tools is never null
            if (tools != null) {
                _tools = new XliffListIteratorImpl<Element>(tools);
            } else {
                _tools = new XliffListIteratorImpl<Element>(new ArrayList<Element>());
            }
        }

        // this collection is read only
        public void add(XliffTool e) {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext() {
            return getTools().hasNext();
        }

        public boolean hasPrevious() {
            return getTools().hasPrevious();
        }

        public Iterator<XliffTool> iterator() {
            return this;
        }

        public XliffTool next() {
            return new XliffTool(getTools().next());
        }

        public int nextIndex() {
            return getTools().nextIndex();
        }

        public XliffTool previous() {
            return new XliffTool(getTools().previous());
        }

        public int previousIndex() {
            return getTools().previousIndex();
        }

        // this collection is read only
        public void remove() {
            throw new UnsupportedOperationException();
        }

        // this collection is read only
        public void set(XliffTool e) {
            throw new UnsupportedOperationException();
        }

        private ListIterator<Element> getTools() {
            return _tools;
        }
    }

    private static final Log _logger = LogFactory.getLog(XliffHeader.class);

    /**
     * getHeaderAsString removes every literal occurrence of these two strings from the serialized
     * header.
     */
    public static final String OPEN_HEADER = "<header>";
    public static final String CLOSE_HEADER = "</header>";

    /**
     * Opening and closing markup for an internal glossary and an internal skeleton, exposed as
     * public constants.
     */
    public static final String OPEN_INTERNAL_GLOSSARY = "<glossary><internal-file>";
    public static final String CLOSE_INTERNAL_GLOSSARY = "</internal-file></glossary>";

    public static final String OPEN_INTERNAL_SKELETON = "<skl><internal-file>";
    public static final String CLOSE_INTERNAL_SKELETON = "</internal-file></skl>";

    /**
     * All of these stay null when the constructor receives no header, and each child field stays
     * null when its matching child is absent.
     */
    private Element _headerElement;
    private Element _glossaryElement;
    private Element _internalGlossaryElement;
    private Element _phaseGroup;
    private Element _skeletonElement;
    private Element _internalSkeletonElement;
    /**
     * These positions are set and read only through the protected setters and getters. Nothing in
     * this class computes them, so they stay 0 until a caller stores values.
     */
    private long _internalGlossaryStarts;
    private long _internalGlossaryEnds;
    private long _internalSkeletonStarts;
    private long _internalSkeletonEnds;

    /**
     * Only the first skeleton, glossary and phase-group child is read. A null header leaves every
     * field null, so createHeaderElement can build one later.
     */
    public XliffHeader(Element headerElement) {

        if (headerElement == null) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(Messages.getString("XliffHeader.4"));
            }

            return;
        }

        _headerElement = headerElement;

        // SKELETON CHECK
        Element skeletonElement = headerElement.element(XliffTag.SKELETON.tag());

        if (skeletonElement == null) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(Messages.getString("XliffHeader.0"));
            }
        } else {
            _skeletonElement = skeletonElement;

            // The skeleton is cached even without an internal-file child, but
            // containsInternalSkeleton becomes true only when that child is found.
            Element internalFileElement = skeletonElement.element(XliffTag.INTERNAL_FILE.tag());
            if (internalFileElement == null) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(Messages.getString("XliffHeader.1"));
                }
            } else {
                _internalSkeletonElement = internalFileElement;
            }
        }

        // GLOSSARY CHECK
        Element glossaryElement = headerElement.element(XliffTag.GLOSSARY.tag());

        if (glossaryElement == null) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(Messages.getString("XliffHeader.5"));
            }
        } else {
            _glossaryElement = glossaryElement;

            Element internalFileElement = glossaryElement.element(XliffTag.INTERNAL_FILE.tag());
            if (internalFileElement == null) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(Messages.getString("XliffHeader.6"));
                }
            } else {
                _internalGlossaryElement = internalFileElement;
            }
        }

        // A missing phase-group leaves the field null, and addPhase creates one on first use.
        Element phaseGroup = headerElement.element(XliffTag.PHASE_GROUP.tag());

        setPhaseGroup(phaseGroup);
    }

    /**
     * Returns the wrapped header, or creates and caches a new one when none exists. The new
     * element has no parent; nothing here inserts it into a document.
     */
    private Element createHeaderElement() {
        Element headerElement = getHeaderElement();
        if (headerElement == null) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(Messages.getString("XliffHeader.7"));
            }

            headerElement = DocumentHelper.createElement(XliffTag.HEADER.tag());

            _headerElement = headerElement;
        }

        return headerElement;
    }

    /**
     * The index counts all content nodes, including text, not only elements. The phase-group goes
     * directly after the skeleton when one exists, otherwise at index 0.
     */
    private Element createPhaseGroup(Element headerElement) {

        Element skeleton = headerElement.element(XliffTag.SKELETON.tag());

        // The group takes the header's namespace, as the tool elements created in addTool do.
        Element phaseGroup = DocumentHelper.createElement(new QName(XliffTag.PHASE_GROUP.tag(), headerElement.getNamespace()));

        if (skeleton != null) {
            // Example: for content [text, skeleton, text], indexOf gives 1, so the group goes in
            // at index 2, right after the skeleton and before the text node that follows it.
            headerElement.content().add(headerElement.content().indexOf(skeleton) + 1, phaseGroup);
        } else {
            headerElement.content().add(0, phaseGroup);
        }

        return phaseGroup;
    }

    private Element getGlossaryElement() {
        return _glossaryElement;
    }

    private Element getInternalGlossaryElement() {
        return _internalGlossaryElement;
    }

    private Element getInternalSkeletonElement() {
        return _internalSkeletonElement;
    }

    private Element getPhaseGroup() {
        return _phaseGroup;
    }

    private Element getSkeletonElement() {
        return _skeletonElement;
    }

    private void setPhaseGroup(Element phaseGroup) {
        _phaseGroup = phaseGroup;
    }

    /**
     * Can be called repeatedly: an existing glossary or internal-file child is reused, and only
     * missing ones are appended as last children. Both are then cached, so
     * containsInternalGlossary reports true.
     */
    protected void addInternalGlossary() {
        Element headerElement = createHeaderElement();

        Element glossaryElement = headerElement.element(XliffTag.GLOSSARY.tag());
        if (glossaryElement == null) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(Messages.getString("XliffHeader.8"));
            }
            glossaryElement = headerElement.addElement(XliffTag.GLOSSARY.tag());
        }
        _glossaryElement = glossaryElement;

        Element internalFile = glossaryElement.element(XliffTag.INTERNAL_FILE.tag());
        if (internalFile == null) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(Messages.getString("XliffHeader.9"));
            }
            internalFile = glossaryElement.addElement((XliffTag.INTERNAL_FILE.tag()));
        }
        _internalGlossaryElement = internalFile;
    }

    /**
     * Validation runs before the tree is touched. A blank phase name, a blank process name, a
     * phase name PhaseHelper already finds, or a name PhaseHelper rejects each throws a
     * RuntimeException, checked in that order. Only after that are the header and phase-group
     * created if needed and the phase appended as the group's last child.
     */
    public void addPhase(String phaseName, String processName, String companyName, String contactName, String contactEmail, String contactPhone, String toolId, String jobId, Date date) {
        if (StringUtils.isBlank(phaseName)) {
            throw new RuntimeException(Messages.getString("XliffHeader.2"));
        }

        if (StringUtils.isBlank(processName)) {
            throw new RuntimeException(Messages.getString("XliffHeader.3"));
        }

        if (PhaseHelper.getPhaseByID(this, phaseName) != null) {
            throw new RuntimeException(Messages.getString("XliffHeader.12"));
        }

        if (!PhaseHelper.isPhasenameFormValid(phaseName)) {
            throw new RuntimeException(Messages.getString("XliffHeader.13"));
        }

        Element phaseGroup = getPhaseGroup();

        // createHeaderElement caches a newly made header, and setPhaseGroup records the group, so
        // later calls and iterators reuse both.
        if (phaseGroup == null) {
            Element headerElement = createHeaderElement();
            phaseGroup = createPhaseGroup(headerElement);
            setPhaseGroup(phaseGroup);
        }

        Element phase = phaseGroup.addElement(XliffTag.PHASE.tag());

        // In dom4j an attribute added with a null value is not created, so optional arguments
        // passed as null leave no attribute on the phase.
        phase.addAttribute(XliffAttribute.PHASE_NAME.attribute(), phaseName);
        phase.addAttribute(XliffAttribute.PROCCES_NAME.attribute(), processName);
        phase.addAttribute(XliffAttribute.COMPANY_NAME.attribute(), companyName);
        phase.addAttribute(XliffAttribute.CONTACT_NAME.attribute(), contactName);
        phase.addAttribute(XliffAttribute.CONTACT_EMAIL.attribute(), contactEmail);
        phase.addAttribute(XliffAttribute.CONTACT_PHONE.attribute(), contactPhone);
        phase.addAttribute(XliffAttribute.TOOL_ID.attribute(), toolId);
        phase.addAttribute(XliffAttribute.JOB_ID.attribute(), jobId);
        // XliffPhase.getDate parses this UTC text back into a Date.
        phase.addAttribute(XliffAttribute.DATE.attribute(), UTC.valueOf(date));
    }

    /**
     * Tool id and name must be non-blank; the version is written as given. The header is created
     * if absent, and the new tool is inserted by position into the header's content list.
     */
    public void addTool(String toolId, String toolName, String toolVersion) {
        if (StringUtils.isBlank(toolId)) {
            throw new RuntimeException(Messages.getString("XliffHeader.10"));
        }

        if (StringUtils.isBlank(toolName)) {
            throw new RuntimeException(Messages.getString("XliffHeader.11"));
        }

        Element header = createHeaderElement();

        List<Node> headerContent = header.content();

        // Starts at -1 so that, with no skeleton, phase-group or tool, the tool is inserted at 0.
        // Each later check overrides the earlier one. Example: content [skeleton, phase-group,
        // tool] gives 0, then 1, then 2, and the tool goes in at 3.
        int index = -1;

        Element skeleton = header.element(XliffTag.SKELETON.tag());
        if (skeleton != null) {
            index = headerContent.indexOf(skeleton);
        }

        Element phaseGroup = header.element(XliffTag.PHASE_GROUP.tag());
        if (phaseGroup != null) {
            index = headerContent.indexOf(phaseGroup);
        }

        // element returns the first tool child, so the new tool is placed directly after that
        // first tool and ahead of any later tools.
        Element previousTool = header.element(XliffTag.TOOL.tag());
        if (previousTool != null) {
            index = headerContent.lastIndexOf(previousTool);
        }

        // Created detached in the header's namespace, then placed by index into the live content
        // list, which also counts text nodes.
        Element tool = DocumentHelper.createElement(new QName(XliffTag.TOOL.tag(), header.getNamespace()));

        tool.addAttribute(XliffAttribute.TOOL_ID.attribute(), toolId);
        tool.addAttribute(XliffAttribute.TOOL_NAME.attribute(), toolName);
        tool.addAttribute(XliffAttribute.TOOL_VERSION.attribute(), toolVersion);

        // sibling after the current one or 0
        index += 1;

        headerContent.add(index, tool);
    }

    protected boolean containsInternalGlossary() {
        return getInternalGlossaryElement() != null;
    }

    protected boolean containsInternalSkeleton() {
        return getInternalSkeletonElement() != null;
    }

    /**
     * Returns null when there is no header, or when nothing is left once the internal glossary and
     * skeleton are detached. Otherwise it returns the remaining children as XML with the header
     * tags stripped.
     */
    protected String getHeaderAsString() {

        String result = null;

        Element headerElement = getHeaderElement();

        if (headerElement != null) {

            Element glossaryElement = null;
            Element skeletonElement = null;

            // The whole glossary or skeleton element is removed, not only its internal-file child.
            // Each is detached only when it holds an internal file.
            if (containsInternalGlossary()) {
                glossaryElement = getGlossaryElement();
                glossaryElement.detach();
            }

            if (containsInternalSkeleton()) {
                skeletonElement = getSkeletonElement();
                skeletonElement.detach();
            }

            if (!headerElement.content().isEmpty()) {
                String headerString = headerElement.asXML();
                headerString = headerString.replaceAll(OPEN_HEADER, "").replaceAll(CLOSE_HEADER, "");

                result = headerString;
            }

            // Put back with the skeleton first and the glossary last, so both end at those
            // positions wherever they were before.
            if (skeletonElement != null) {
                headerElement.content().add(0, skeletonElement);
            }

            if (glossaryElement != null) {
                headerElement.add(glossaryElement);
            }
        }

        return result;
    }

    protected Element getHeaderElement() {
        return _headerElement;
    }

    protected long getInternalGlossaryEnds() {
        return _internalGlossaryEnds;
    }

    protected long getInternalGlossaryStarts() {
        return _internalGlossaryStarts;
    }

    protected long getInternalSkeletonEnds() {
        return _internalSkeletonEnds;
    }

    protected long getInternalSkeletonStarts() {
        return _internalSkeletonStarts;
    }

    protected boolean headerExists() {
        return getHeaderElement() != null;
    }

    protected void setInternalGlossaryEnds(long internalGlossaryEnds) {
        _internalGlossaryEnds = internalGlossaryEnds;
    }

    protected void setInternalGlossaryStarts(long internalGlossaryStarts) {
        _internalGlossaryStarts = internalGlossaryStarts;
    }

    protected void setInternalSkeletonEnds(long internalSkeletonEnds) {
        _internalSkeletonEnds = internalSkeletonEnds;
    }

    protected void setInternalSkeletonStarts(long internalSkeletonStarts) {
        _internalSkeletonStarts = internalSkeletonStarts;
    }

    /**
     * Each call starts a new iterator at the first phase. A phase-group created by addPhase is
     * included because setPhaseGroup recorded it.
     */
    public XliffPhasesIterator getXliffPhaseIterator() {
        return new XliffPhasesIterator(getPhaseGroup());
    }

    /**
     * Tools are read from the current header, so tools inserted by addTool appear in the next
     * iterator obtained.
     */
    public XliffToolIterator getXliffToolIterator() {
        return new XliffToolIterator(getHeaderElement());
    }
}
