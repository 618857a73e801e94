/*
 * Fills derived fields on each added glossary document in the `postProcess` hook of the base
 * history processor, and turns history off by returning false from both history checks. Creation
 * user and date default to the modification values, and both dates are made Long. For each side
 * whose language code is set in `SOURCE_INTERNAL` or `TARGET_INTERNAL`, the sort-field text is
 * copied into three per-language index fields. The source side also gets two checksum fields.
 */
package org.brarimex.tm3.solr.glossary.bilingual.plugin;

import java.util.List;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.brarimex.foundation3.solr.history.HistoryUpdateProcessor;
import org.brarimex.tm3.solr.util.ChecksumHelper;
import org.brarimex.tm3.solr.util.SolrFieldNameHelper;

public class GlossaryAdditionalFieldsUpdateProcessor extends HistoryUpdateProcessor {

	public GlossaryAdditionalFieldsUpdateProcessor(UpdateRequestProcessor next) {
		super(next);
	}

	/**
	 * Null or Long values are returned as they are; anything else is parsed from its `toString`,
	 * so the String "1700" becomes 1700L and non-numeric text throws NumberFormatException.
	 */
	private Long processLong(final Object fieldValue) {
		return (fieldValue == null || fieldValue instanceof Long) ? (Long) fieldValue
				: Long.parseLong(fieldValue.toString());
	}

	@Override
	protected void postProcess(final AddUpdateCommand command) {
		final SolrInputDocument document = command.getSolrInputDocument();

		if (document.getFieldValue("CREATION_USER_STRING") == null)
			document.setField("CREATION_USER_STRING",
					document.getFieldValue("MODIFICATION_USER_STRING"));

		// This must run before the creation-date step, so that a copied creation date is already a
		// Long.
		document.setField("MODIFICATION_DATE_LONG",
				processLong(document.getFieldValue("MODIFICATION_DATE_LONG")));

		if (document.getFieldValue("CREATION_DATE_LONG") == null)
			document.setField("CREATION_DATE_LONG",
					document.getFieldValue("MODIFICATION_DATE_LONG"));
		else
			document.setField("CREATION_DATE_LONG",
					processLong(document.getFieldValue("CREATION_DATE_LONG")));

		// A value that is not a String makes this cast throw ClassCastException.
		String lang = (String) document.getFieldValue("SOURCE_INTERNAL");

		if (lang != null) {
			String fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "STRING_BASIC_SORT", lang);
			String value = (String) document.getFieldValue(fieldName);

			if (value != null) {
				document.setField(SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "NGRAM_INDEX", lang), value);
				document.setField(SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "SUB_INDEX", lang), value);
				document.setField(SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "SUB-STEMMED_INDEX", lang), value);

				// One checksum is built from the text alone and one from the text with the source
				// attribute list, which is null when that field is absent.
				document.setField("SOURCE_STRING_INDEX", ChecksumHelper.makeChecksum(value, null));

				List<Object> sourceAttributes = (List<Object>) document.getFieldValues("SOURCE_ATTRIBUTE_STRING_MULTI");

				document.setField("SOURCE_A_STRING_INDEX", ChecksumHelper.makeChecksum(value, sourceAttributes));
			}
		}

		// The target side gets only the three copied index fields, with no checksums.
		lang = (String) document.getFieldValue("TARGET_INTERNAL");

		if (lang != null) {
			String fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "STRING_BASIC_SORT", lang);
			String value = (String) document.getFieldValue(fieldName);

			if (value != null) {
				document.setField(SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "NGRAM_INDEX", lang), value);
				document.setField(SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "SUB_INDEX", lang), value);
				document.setField(SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "SUB-STEMMED_INDEX", lang), value);
			}
		}
	}

	@Override
	protected boolean shouldAddToHistoryField(String fieldName) {
		return false;
	}

	@Override
	protected boolean shouldRevertFromHistoryField(String fieldName) {
		return false;
	}

}
