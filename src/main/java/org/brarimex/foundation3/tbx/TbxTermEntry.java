/*
 * Wraps a TBX termEntry XML element and edits the language sets, terms, term notes and
 * descriptions beneath it. Marker-based edits address nodes through a marker attribute; add
 * methods reject a marker that is already present, and lookups go through getElement, which
 * demands exactly one match. update routes a list of UpdateCommands, by command kind and then
 * target type, to the add, update and remove methods, and stores a callback that those
 * marker-based methods notify after each change. createTbxTermEntry builds a new entry by passing
 * an empty element through the term entry reader before applying any commands.
 */
package org.brarimex.foundation3.tbx;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.tree.DefaultElement;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.tbx.io.DefaultTbxTermEntryReader;

public class TbxTermEntry extends AbstractTbxElement {

    /**
     * Walks the langSet elements that are direct children of the owning entry's element, wrapping
     * each one in a TbxLanguage.
     */
    public class TbxLanguageIterator extends AbstractTbxElementIterator<TbxLanguage> {

        @Override
        public TbxLanguage next() {
            // Returns null instead of throwing once the elements are exhausted, so callers must
            // check for null as well as using hasNext.
            if (getElementIterator() != null && getElementIterator().hasNext()) {
                Element nextLanguage = getElementIterator().next();
                return new TbxLanguage(nextLanguage);
            }

            return null;
        }

        @Override
        protected Iterator<Element> initIterator() {
            // Only direct children with the language set tag are taken, not language sets nested
            // deeper in the tree.
            List<Element> languageList = TbxTermEntry.this.getXmlElement().elements(TbxTag.LANGUAGE_SET.tag());
            return languageList.iterator();
        }
    }

    private static Namespace _ns_gs4tr = new Namespace("gs4tr", "http://www.brarimex.org/schema/xliff-ext");
    private static Namespace _ns_xml = Namespace.get("xml", "http://www.w3.org/XML/1998/namespace");

    /**
     * Qualifies the language attribute name with the xml namespace, so addLanguage writes an
     * xml-prefixed language attribute.
     */
    private static QName _qnameLanguage = new QName(TbxAttribute.LANGUAGE.attribute(), _ns_xml);

    /**
     * Every element added by a marker-based method carries this attribute, and the find methods
     * and checkMarkerID search for it.
     */
    private static QName _qnameMarker = new QName(TbxAttribute.MARKER.attribute(), _ns_gs4tr);

    /**
     * Same as createTbxTermEntry with no commands and no id attribute.
     */
    public static TbxTermEntry createEmptyTbxTermEntry() {
        return createTbxTermEntry(null, null);
    }

    public static TbxTermEntry createTbxTermEntry(List<UpdateCommand> commands, String id) {
        // A bare termEntry element, optionally with an id, is serialized to XML bytes and read
        // back, so the entry is built by the same reader used for imported entries.
        Element xml = new DefaultElement(TbxTag.TERM_ENTRY.tag());

        if (id != null) {
            xml.addAttribute(TbxAttribute.ID.attribute(), id);
        }

        DefaultTbxTermEntryReader importer = new DefaultTbxTermEntryReader(new ByteArrayInputStream(xml.asXML()
                .getBytes()), null, null, true);

        try {
            TbxTermEntry entry = importer.readItem();

            // Commands are applied with a null callback, so none of the changes made while
            // building the entry are reported.
            if (commands != null && !commands.isEmpty()) {
                entry.update(commands, null);
            }

            return entry;
        } finally {
            // Runs in finally so the reader is stopped even when reading or applying a command
            // throws.
            importer.stop();
        }
    }

    /**
     * Rejects null and empty markers; a whitespace-only marker passes.
     */
    private static void validateMarkerID(String markerID) {
        if (markerID == null || markerID.isEmpty()) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.23"));
        }
    }

    /**
     * Set by update and left in place afterwards, so later direct calls to the marker-based
     * methods also notify it until another update replaces it.
     */
    private TbxTermEntryCallback _callback;

    public TbxTermEntry() {
        this(new DefaultElement(TbxTag.TERM_ENTRY.tag()));
    }

    public TbxTermEntry(Element xmlElement) {
        super(xmlElement);
    }

    public TbxDescription addDescription(String tbxDescriptionType, String value) {
        return TbxUtils.addDescription(getXmlElement(), tbxDescriptionType, value, null, false);
    }

    /**
     * Adds a description under whichever element carries parentID and tags it with markerID. The
     * parent may be anywhere in the entry; its tag decides which wrapper adds the description.
     */
    public void addDescription(String parentID, String markerID, String tbxDescriptionType, String value) {
        validateMarkerID(parentID);
        validateMarkerID(markerID);

        // Markers must stay unique, since the find methods fail when a marker matches more than
        // one element.
        if (checkMarkerID(markerID)) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.20"));
        }

        if (value == null) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.10"));
        }

        if (StringUtils.isBlank(tbxDescriptionType)) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.13"));
        }

        // Finds the parent by marker alone, whatever its tag; zero or several matches make
        // getElement throw with the formatted message.
        Element parent = getElement(String.format("//*[@%s=\"%s\"]", TbxAttribute.MARKERNS.attribute(), parentID),
                String.format(Messages.getString("TbxTermEntry.11"), parentID));

        if (parent == null) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.15"));
        }

        Element description = null;

        // The entry itself, a langSet or a term can hold the description; any other tagged parent,
        // such as a term note, is rejected.
        if (TbxTag.TERM_ENTRY.tag().equals(parent.getName())) {
            description = addDescription(tbxDescriptionType, value).getXmlElement();
        } else if (TbxTag.LANGUAGE_SET.tag().equals(parent.getName())) {
            TbxLanguage language = new TbxLanguage(parent);
            description = language.addDescription(tbxDescriptionType, value).getXmlElement();
        } else if (TbxTag.TERM.tag().equals(parent.getName())) {
            TbxTerm term = new TbxTerm(parent);
            description = term.addDescription(tbxDescriptionType, value).getXmlElement();
        } else {
            throw new RuntimeException(Messages.getString("TbxTermEntry.18"));
        }

        // The marker is added after creation so later update or remove commands can find this
        // description by it.
        description.addAttribute(_qnameMarker, markerID);

        if (callbackExists()) {
            getCallback().addDescription(parentID, markerID, tbxDescriptionType, value);
        }
    }

    public TbxDescription addDescription(String tbxDescriptionTypes,
            TranslatableContentBuilder.TranslatableContent content) {
        return TbxUtils.addDescription(getXmlElement(), tbxDescriptionTypes, null, content, false);
    }

    public TbxLanguage addLanguage(Locale locale) {
        return addLanguage(locale, true);
    }

    /**
     * When addXmlNamespace is true the language goes into the xml-qualified attribute; otherwise
     * it is written as a plain attribute under the LANGUAGE_NS name. This variant sets no marker
     * and calls no callback.
     */
    public TbxLanguage addLanguage(Locale locale, boolean addXmlNamespace) {
        if (locale == null) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.8"));
        }

        String language = locale.toString();

        // A locale whose string form is empty is rejected just like a null locale.
        if (language == null || language.length() == 0) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.8"));
        }

        Element langSet = getXmlElement().addElement(TbxTag.LANGUAGE_SET.tag());

        if (addXmlNamespace) {
            langSet.addAttribute(_qnameLanguage, language);
        } else {
            langSet.addAttribute(TbxAttribute.LANGUAGE_NS.attribute(), language);
        }

        return new TbxLanguage(langSet);
    }

    public void addLanguage(String markerID, Locale locale) {
        validateMarkerID(markerID);

        if (locale == null) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.8"));
        }

        addLanguage(markerID, locale.toString());
    }

    /**
     * Unlike addLanguage(Locale, boolean), this always writes the xml-qualified language attribute
     * and also tags the langSet with the marker.
     */
    public void addLanguage(String markerID, String language) {
        validateMarkerID(markerID);

        if (checkMarkerID(markerID)) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.21"));
        }

        if (language == null || language.length() == 0) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.8"));
        }

        Element langSet = getXmlElement().addElement(TbxTag.LANGUAGE_SET.tag());
        langSet.addAttribute(_qnameLanguage, language);

        langSet.addAttribute(_qnameMarker, markerID);

        if (callbackExists()) {
            getCallback().addLanguage(markerID, language);
        }
    }

    /**
     * Creates a tig containing a term inside the langSet whose marker is languageID, and tags the
     * term with markerID.
     */
    public void addTerm(String languageID, String markerID, String value, String comment) {
        validateMarkerID(languageID);
        validateMarkerID(markerID);

        if (checkMarkerID(markerID)) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.22"));
        }

        if (value == null) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.9"));
        }

        // findLanguageElement only matches langSet children of this entry, so languageID must name
        // a language set added directly under it.
        Element language = findLanguageElement(languageID);

        if (language == null) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.12"));
        }

        Element tig = language.addElement(TbxTag.TIG.tag());
        Element term = tig.addElement(TbxTag.TERM.tag());

        // A blank value still creates the term element, but leaves its text empty; only null is
        // rejected.
        if (StringUtils.isNotBlank(value)) {
            term.setText(value);
        }

        term.addAttribute(_qnameMarker, markerID);

        if (callbackExists()) {
            getCallback().addTerm(languageID, markerID, value, comment);
        }
    }

    /**
     * The term that receives the note is looked up by the marker passed as languageID, and the
     * note is then tagged with markerID.
     */
    public void addTermNote(String languageID, String markerID, String type, String value) {
        validateMarkerID(languageID);
        validateMarkerID(markerID);

        if (checkMarkerID(markerID)) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.31"));
        }

        if (value == null) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.32"));
        }

        Element term = findTermElement(languageID);

        if (term == null) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.12"));
        }

        TbxTerm tbxTerm = new TbxTerm(term);
        Element termNote = tbxTerm.addTermNote(type, value).getXmlElement();
        termNote.addAttribute(_qnameMarker, markerID);

        if (callbackExists()) {
            getCallback().addTermNote(languageID, markerID, type, value);
        }
    }

    /**
     * Returns true when at least one element anywhere under the XPath context carries the marker;
     * add methods use it to keep markers unique.
     */
    public boolean checkMarkerID(String markerID) {
        validateMarkerID(markerID);

        Element el = getXmlElement();

        List<Node> nodes = el.selectNodes("//*[@" + TbxAttribute.MARKERNS.attribute() + "=\"" + markerID + "\"]");

        if (!nodes.isEmpty()) {
            return true;
        }

        return false;
    }

    public TbxAuxInfoIteratorHelper.TbxDescriptionIterator getDescriptionIterator() {
        return new TbxAuxInfoIteratorHelper(getXmlElement()).getDescriptionIterator();
    }

    public TbxLanguageIterator getLanguageIterator() {
        return new TbxLanguageIterator();
    }

    /**
     * findDescriptionElement throws unless exactly one description matches, so element is never
     * null here.
     */
    public boolean removeDescription(String markerID) {
        validateMarkerID(markerID);

        Element element = findDescriptionElement(markerID);
        Element parent = element.getParent();

        // A description wrapped in a descripGrp is removed together with its group, so no empty
        // group is left behind.
        if (parent != null && TbxTag.DESCRIPTION_GROUP.tag().equals(parent.getName())) {
            parent.detach();
        } else {
            element.detach();
        }

        if (callbackExists()) {
            getCallback().removeDescription(markerID);
        }

        return true;
    }

    public boolean removeLanguage(String markerID) {
        validateMarkerID(markerID);

        Element el = findLanguageElement(markerID);

        if (el == null) {
            throw new RuntimeException(String.format(Messages.getString("TbxTermEntry.27"), markerID));
        }

        // The langSet is removed from this entry's own children; if that removal reports false, an
        // exception follows instead of a false return.
        if (getXmlElement().remove(el)) {
            if (callbackExists()) {
                getCallback().removeLanguage(markerID);
            }

            return true;
        }

        throw new RuntimeException(Messages.getString("TbxTermEntry.19"));
    }

    /**
     * Removes the whole container of the term: a term directly inside a tig removes that tig,
     * while a term one level below an ntig removes that ntig. Any other nesting throws.
     */
    public boolean removeTerm(String markerID) {
        validateMarkerID(markerID);

        Element element = findTermElement(markerID);

        if (element == null) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.14"));
        }

        Element parent = element.getParent();

        if (parent == null) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.0"));
        }

        if (TbxTag.TIG.tag().equals(parent.getName())) {
            parent.detach();
        } else {
            parent = parent.getParent();

            if (parent == null) {
                throw new RuntimeException(Messages.getString("TbxTermEntry.24"));
            }

            if (TbxTag.NTIG.tag().equals(parent.getName())) {
                parent.detach();
            } else {
                throw new RuntimeException(Messages.getString("TbxTermEntry.25"));
            }
        }

        if (callbackExists()) {
            getCallback().removeTerm(markerID);
        }

        return true;
    }

    public boolean removeTermNote(String markerID) {
        validateMarkerID(markerID);

        Element element = findTermNoteElement(markerID);

        if (element == null) {
            throw new RuntimeException(String.format(Messages.getString("TbxTermEntry.33"), markerID));
        }

        Element parent = element.getParent();

        if (parent == null) {
            throw new RuntimeException(Messages.getString("TbxTermEntry.34"));
        }

        // The same tig or ntig nesting is required as for terms, but only the note itself is
        // detached and its container stays.
        if (TbxTag.TIG.tag().equals(parent.getName())) {
            element.detach();
        } else {
            parent = parent.getParent();

            if (parent == null) {
                throw new RuntimeException(Messages.getString("TbxTermEntry.35"));
            }

            if (TbxTag.NTIG.tag().equals(parent.getName())) {
                element.detach();
            } else {
                throw new RuntimeException(Messages.getString("TbxTermEntry.36"));
            }
        }

        if (callbackExists()) {
            getCallback().removeTermNote(markerID);
        }

        return true;
    }

    /**
     * Commands run in list order and stop at the first one that throws, leaving the earlier
     * changes applied. The callback is stored first so every marker-based method called below
     * reports to it; a null callback turns reporting off.
     */
    public void update(List<UpdateCommand> commands, TbxTermEntryCallback callback) throws RuntimeException {
        setCallback(callback);

        for (UpdateCommand command : commands) {
            switch (command.getCommandEnum()) {
            case UPDATE:
                commandUpdate(command);
                break;
            case ADD:
                commandAdd(command);
                break;
            case REMOVE:
                commandRemove(command);
                break;
            default:
                throw new RuntimeException(Messages.getString("TbxTermEntry.1"));
            }
        }
    }

    public void updateDescription(String markerID, String newValue, String tbxDescriptionTypes) {
        validateMarkerID(markerID);

        TbxDescription description = findDescription(markerID);

        if (description == null) {
            throw new RuntimeException(String.format(Messages.getString("TbxTermEntry.28"), markerID));
        }

        // A null type keeps the existing type attribute; a non-null one overwrites it.
        if (tbxDescriptionTypes != null) {
            description.getXmlElement().addAttribute(TbxAttribute.TYPE.attribute(), tbxDescriptionTypes);
        }

        description.setContent(newValue);

        if (callbackExists()) {
            getCallback().updateDescription(markerID, newValue, tbxDescriptionTypes);
        }
    }

    public void updateLanguage(String markerID, String newValue) {
        validateMarkerID(markerID);

        TbxLanguage language = findLanguage(markerID);

        if (language == null) {
            throw new RuntimeException(String.format(Messages.getString("TbxTermEntry.29"), markerID));
        }

        // The new value is parsed into a Locale before being set, so it must be a string that
        // makeLocale accepts.
        language.setLanguage(Locale.makeLocale(newValue));

        if (callbackExists()) {
            getCallback().updateLanguage(markerID, newValue);
        }
    }

    public void updateTerm(String markerID, String newValue, String comment) {
        validateMarkerID(markerID);

        TbxTerm term = findTerm(markerID);

        if (term == null) {
            throw new RuntimeException(String.format(Messages.getString("TbxTermEntry.30"), markerID));
        }

        // A blank new value leaves the term text unchanged, yet the callback is still notified
        // with that blank value.
        if (StringUtils.isNotBlank(newValue)) {
            term.setContent(newValue);
        }

        if (callbackExists()) {
            getCallback().updateTerm(markerID, newValue, comment);
        }
    }

    public void updateTermNote(String markerID, String newValue) {
        validateMarkerID(markerID);

        TbxTermNote termNote = findTermNote(markerID);

        if (termNote == null) {
            throw new RuntimeException(String.format(Messages.getString("TbxTermEntry.37"), markerID));
        }

        // As with terms, blank values leave the note unchanged but are still passed on to the
        // callback.
        if (StringUtils.isNotBlank(newValue)) {
            termNote.setContent(newValue);
        }

        if (callbackExists()) {
            getCallback().updateNote(markerID, newValue);
        }
    }

    private boolean callbackExists() {
        return getCallback() != null;
    }

    /**
     * LANG commands use only the marker id and value, whereas the other types also need the parent
     * marker id to place the new node.
     */
    private void commandAdd(UpdateCommand command) {
        switch (command.getTypeEnum()) {
        case LANG:
            addLanguage(command.getMarkerId(), command.getValue());
            break;
        case DESCRIP:
            addDescription(command.getParentMarkerId(), command.getMarkerId(), command.getSubType(),
                    command.getValue());
            break;
        case TERM:
            addTerm(command.getParentMarkerId(), command.getMarkerId(), command.getValue(), command.getComment());
            break;
        case NOTE:
            addTermNote(command.getParentMarkerId(), command.getMarkerId(), command.getSubType(), command.getValue());
            break;
        default:
            throw new RuntimeException(Messages.getString("TbxTermEntry.2"));
        }
    }

    private void commandRemove(UpdateCommand command) {
        switch (command.getTypeEnum()) {
        case LANG:
            removeLanguage(command.getMarkerId());
            break;
        case DESCRIP:
            removeDescription(command.getMarkerId());
            break;
        case TERM:
            removeTerm(command.getMarkerId());
            break;
        case NOTE:
            removeTermNote(command.getMarkerId());
            break;
        default:
            throw new RuntimeException(Messages.getString("TbxTermEntry.3"));
        }
    }

    private void commandUpdate(UpdateCommand command) {
        switch (command.getTypeEnum()) {
        case LANG:
            updateLanguage(command.getMarkerId(), command.getValue());
            break;
        case DESCRIP:
            updateDescription(command.getMarkerId(), command.getValue(), command.getSubType());
            break;
        case TERM:
            updateTerm(command.getMarkerId(), command.getValue(), command.getComment());
            break;
        case NOTE:
            updateTermNote(command.getMarkerId(), command.getValue());
            break;
        default:
            throw new RuntimeException(Messages.getString("TbxTermEntry.26"));
        }
    }

    private TbxTermEntryCallback getCallback() {
        return _callback;
    }

    private void setCallback(TbxTermEntryCallback callback) {
        _callback = callback;
    }

    /**
     * A term entry has no predefined attributes to register, so nothing is added.
     */
    @Override
    protected void populatePredefinedAttributes(CustomAttributeHelper customAttributeHelper) {
    }

    protected TbxDescription findDescription(String markerID) {
        return new TbxDescription(findDescriptionElement(markerID));
    }

    protected Element findDescriptionElement(String markerID) {
        return getElement(String.format("//%s[@%s=\"%s\"]", TbxTag.DESCRIPTION.tag(), TbxAttribute.MARKERNS, markerID),
                String.format(Messages.getString("TbxTermEntry.7"), markerID));
    }

    protected TbxLanguage findLanguage(String markerID) {
        return new TbxLanguage(findLanguageElement(markerID));
    }

    protected Element findLanguageElement(String markerID) {
        // The path has no leading slashes, so only langSet elements that are direct children of
        // this entry can match.
        return getElement(String.format("%s[@%s=\"%s\"]", TbxTag.LANGUAGE_SET.tag(), TbxAttribute.MARKERNS, markerID),
                String.format(Messages.getString("TbxTermEntry.5"), markerID));
    }

    protected TbxTerm findTerm(String markerID) {
        return new TbxTerm(findTermElement(markerID));
    }

    protected Element findTermElement(String markerID) {
        return getElement(String.format("//%s[@%s=\"%s\"]", TbxTag.TERM.tag(), TbxAttribute.MARKERNS, markerID),
                String.format(Messages.getString("TbxTermEntry.6"), markerID));
    }

    protected TbxTermNote findTermNote(String markerID) {
        return new TbxTermNote(findTermNoteElement(markerID));
    }

    protected Element findTermNoteElement(String markerID) {
        // The XPath pattern itself is read from the message resources and then filled in with the
        // tag, the attribute and the marker.
        return getElement(String.format(Messages.getString("TbxTermEntry.38"), TbxTag.TERM_NOTE.tag(),
                TbxAttribute.MARKERNS, markerID), String.format(Messages.getString("TbxTermEntry.39"), markerID));
    }

    /**
     * Succeeds only when the XPath yields exactly one node; zero matches and duplicate matches
     * both throw a RuntimeException with errorMessage, so callers never receive null.
     */
    protected Element getElement(String xpath, String errorMessage) {
        List<Element> elements = getXmlElement().selectNodes(xpath);
        if (elements == null || elements.size() != 1) {
            throw new RuntimeException(errorMessage);
        }
        return elements.get(0);
    }
}
