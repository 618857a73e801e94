/*
 * Writes glossary terms as TBX term entries through an entry writer created for the given stream,
 * encoding and source locale. Each Term becomes one entry with a source language and a target
 * language, each holding one term; attributes become descriptions on their own term, and a
 * DESCRIPTION metadata value is added to the target term under the type name DESCRIPTION, the form
 * TbxReader turns back into metadata. close passes straight through to the entry writer.
 */
package org.brarimex.tm3.solr.glossary.bilingual.tbx;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.tbx.TbxLanguage;
import org.brarimex.foundation3.tbx.TbxTerm;
import org.brarimex.foundation3.tbx.TbxTermEntry;
import org.brarimex.foundation3.tbx.io.DefaultTbxTermEntryWriter;
import org.brarimex.foundation3.tbx.io.TbxTermEntryWriter;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.IGlossaryWriter;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.glossary.TermAttribute;

public class TbxWriter implements IGlossaryWriter {

    private TbxTermEntryWriter _termEntryWriter;

    public TbxWriter(OutputStream output, String encoding, Locale sourceLocale) {
        _termEntryWriter = new DefaultTbxTermEntryWriter(output, encoding, sourceLocale);
    }

    public void close() {
        getTermEntryWriter().close();
    }

    @Override
    public void writeTerm(Term term) {
        TbxTermEntry tbxTermEntry = new TbxTermEntry();

        TbxLanguage tbxLanguage = tbxTermEntry.addLanguage(term.getSourceLocale(), false);
        TbxTerm tbxSource = tbxLanguage.addTerm(term.getSource());
        List<TermAttribute> sourceAttributes = term.getSourceAttributes();
        // Each source attribute becomes a description on the source term, typed by the attribute's
        // type.
        for (TermAttribute attribute : sourceAttributes) {
            tbxSource.addDescription(attribute.getType(), attribute.getValue());
        }

        tbxLanguage = tbxTermEntry.addLanguage(term.getTargetLocale(), false);
        TbxTerm tbxTarget = tbxLanguage.addTerm(term.getTarget());
        List<TermAttribute> targetAttributes = term.getTargetAttributes();
        for (TermAttribute attribute : targetAttributes) {
            tbxTarget.addDescription(attribute.getType(), attribute.getValue());
        }
        // Only the DESCRIPTION key is written; other metadata fields are not carried into the
        // entry.
        Map<GlossaryField, String> metadata = term.getMetadata();
        if (MapUtils.isNotEmpty(metadata)) {
            String description = metadata.get(GlossaryField.DESCRIPTION);
            if (description != null) {
                tbxTarget.addDescription(GlossaryField.DESCRIPTION.name(), description);
            }
        }

        // The entry is fully built before it is passed to the writer in a single call.
        getTermEntryWriter().writeTermEntry(tbxTermEntry);
    }

    private TbxTermEntryWriter getTermEntryWriter() {
        return _termEntryWriter;
    }
}
