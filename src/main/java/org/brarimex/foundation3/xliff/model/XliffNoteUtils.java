package org.brarimex.foundation3.xliff.model;

import java.util.Iterator;
import java.util.List;

import org.brarimex.foundation3.xliff.XliffAttribute;
import org.dom4j.Element;

/**
 * The XLIFF note children of an element.
 */
public final class XliffNoteUtils {

    private static final String NOTE = "note";

    /**
     * Iterates the texts of the note children.
     */
    public static class XliffNoteIterator implements Iterator<String>, Iterable<String> {

        private final Iterator<Element> _notes;

        XliffNoteIterator(List<Element> notes) {
            _notes = notes.iterator();
        }

        @Override
        public boolean hasNext() {
            return _notes.hasNext();
        }

        @Override
        public String next() {
            return _notes.next().getText();
        }

        @Override
        public Iterator<String> iterator() {
            return this;
        }
    }

    /**
     * Adds a note child with the text; the from attribute is written when from is not null.
     */
    public static void addNote(String note, String from, Element element) {
        Element noteElement = element.addElement(NOTE);
        if (from != null) {
            noteElement.addAttribute(XliffAttribute.FROM.attribute(), from);
        }
        noteElement.setText(note);
    }

    @SuppressWarnings("unchecked")
    public static XliffNoteIterator getNoteIterator(Element element) {
        return new XliffNoteIterator(element.elements(NOTE));
    }
}
