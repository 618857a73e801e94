/*
 * Builds reindex handlers that migrate an older local TM, glossary or blacklist Solr repository to
 * the current schema. createHandler reads a SolrServerHeader from the repository properties and
 * chooses a per-type maker. Each maker accepts only versions v1.00 to v1.40, rewrites the header
 * to the type's current version, and returns a handler whose lambda resets language fields, moves
 * values to the current field names and sets the update chain. The handler's process copies one id
 * range from source to target and runs the lambda just before the add. Progress goes to the
 * optional shared ProcessStatusListener.
 */
package org.brarimex.tm3.solr;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.solr.IReindexHandler;
import org.brarimex.foundation3.solr.IReindexHandlerFactory;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.model.client.AddRequest;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.solr.model.client.SearchResponse;
import org.brarimex.foundation3.solr.model.update.CommitOption;
import org.brarimex.foundation3.solr.util.SolrDocumentBuilder;
import org.brarimex.foundation3.solr.util.SolrQueryBuilder;
import org.brarimex.foundation3.solr.util.UniqueIdentifierRange;
import org.brarimex.tm3.commonlayer.model.SolrServerHeader;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.commonlayer.util.SolrRepositoryVersionHelper;
import org.brarimex.tm3.solr.util.SolrFieldNameHelper;
import org.brarimex.tm3.util.ProgressListenerUtils;

public class SolrVersionUpdateReindexHandlerFactory implements IReindexHandlerFactory {

	/**
	 * Callback that edits a batch's AddRequest in place after the documents are copied and before
	 * the request is sent.
	 */
	@FunctionalInterface
	private static interface AddRequestHandler {
		void handle(AddRequest req);
	}

	/**
	 * Non-static inner class so that it reads the factory's _batchSize and _listener.
	 */
	private class SolrVersionUpdateReindexHandler implements IReindexHandler {

		/**
		 * Documents added so far. It is only increased inside notifyListener while holding the
		 * listener lock, and only when a listener exists.
		 */
		private volatile long _current = 0;

		private final AddRequestHandler _hanlder;
		private final SolrServerHeader _header;
		private final boolean _reindex;
		/**
		 * Set by total() from the match-all count and used as the progress maximum.
		 */
		private volatile long _total = 0;
		private final SolrServerType _type;

		public SolrVersionUpdateReindexHandler(final boolean reindex, final SolrServerType type,
				final SolrServerHeader header, final AddRequestHandler hanlder) {
			_reindex = reindex;
			_type = type;
			_header = header;
			_hanlder = hanlder;
		}

		@Override
		public int batchSize() {
			return _batchSize;
		}

		@Override
		public String config() {
			return SolrRepositoryVersionHelper.getStandardCurrentConfigPath(_type);
		}

		@Override
		public Properties header() {
			return _header;
		}

		@Override
		public int poolSize() {
			// Twice the processor count; for example, 8 threads on a 4-core machine.
			return Runtime.getRuntime().availableProcessors() * 2;
		}

		@Override
		public boolean process(final ISolrClient client, final String source, final String target,
				final UniqueIdentifierRange range) {
			final SearchRequest searchReq = new SearchRequest(source);
			// Asks for Integer.MAX_VALUE rows so the whole id range comes back in one response;
			// the range size therefore bounds memory use.
			searchReq.setRows(Integer.MAX_VALUE);

			final SolrQueryBuilder builder = SolrQueryBuilder.newInstance();
			// Inclusive on both ends: documents whose _id_ lies between the range's minimum and
			// maximum UUIDs.
			builder.should("_id_", range.minAsUUID().toString(), true, range.maxAsUUID().toString(), true); //$NON-NLS-1$
			searchReq.setQuery(builder.buildQuery());

			final SearchResponse result = client.search(searchReq);

			final AddRequest addReq = new AddRequest(target);
			addReq.setOption(CommitOption.SOFT_WAIT);
			for (SolrDocument sdoc : result.getResults()) {
				final SolrInputDocument tdoc = SolrDocumentBuilder.toSolrInputDocument(sdoc);
				// Drops the system-maintained fields so the target assigns its own; a copied
				// _version_ would be read by Solr as an optimistic-concurrency condition on the
				// add.
				tdoc.removeField("_version_"); //$NON-NLS-1$
				tdoc.removeField("_revision_"); //$NON-NLS-1$
				tdoc.removeField("_history_"); //$NON-NLS-1$

				addReq.addDoc(tdoc);
			}

			// Must run before client.add so the renamed fields and the update.chain parameter take
			// effect in this request.
			_hanlder.handle(addReq);

			client.add(addReq);

			// Returns false only when reporting progress fails with an IOException.
			return notifyListener(addReq.getDocSize());
		}

		@Override
		public boolean reindex() {
			return _reindex;
		}

		@Override
		public String schema() {
			return SolrRepositoryVersionHelper.getStandardCurrentSchemaPath(_type);
		}

		@Override
		public long total(final ISolrClient source, final String name) {
			final SearchRequest query = new SearchRequest(name, "*:*", 0, 0); //$NON-NLS-1$
			_total = source.search(query).getResults().getNumFound();
			// Returns -1 instead of the count when the initial progress report fails.
			if (notifyListener(0)) {
				return _total;
			} else {
				return -1;
			}
		}

		/**
		 * Adds inc to _current and reports current over total with a localized message, casting
		 * both counts to int for the listener. Without a listener it returns true and leaves
		 * _current unchanged.
		 */
		private boolean notifyListener(final int inc) {
			if (_listener != null) {
				synchronized (_listener) {
					_current += inc;
					try {
						ProgressListenerUtils.notifyListener(_listener, (int) _current, (int) _total,
								Messages.getString("SolrVersionUpdateReindexHandlerFactory.0"));
						return true;
					} catch (IOException e) {
						return false;
					}
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * The five old repository versions that the makers below accept for migration.
	 */
	public static final String V1_00 = "v1.00"; //$NON-NLS-1$

	public static final String V1_10 = "v1.10"; //$NON-NLS-1$

	public static final String V1_20 = "v1.20"; //$NON-NLS-1$

	public static final String V1_30 = "v1.30"; //$NON-NLS-1$

	public static final String V1_40 = "v1.40"; //$NON-NLS-1$

	private static final int DEFAULT_BATCH_SIZE = 1000;

	private final int _batchSize;

	private final ProcessStatusListener _listener;

	public SolrVersionUpdateReindexHandlerFactory() {
		this(null);
	}

	public SolrVersionUpdateReindexHandlerFactory(final ProcessStatusListener listener) {
		_listener = listener;
		_batchSize = DEFAULT_BATCH_SIZE;
	}

	public SolrVersionUpdateReindexHandlerFactory(final ProcessStatusListener listener, final int batchSize) {
		_listener = listener;
		_batchSize = batchSize;
	}

	@Override
	public IReindexHandler createHandler(final Properties props) {
		final SolrServerHeader header = SolrServerHeader.fromSolrPropertiesReader(props);

		// Any other server type gets null, meaning no handler for that repository.
		switch (header.getType()) {
		case LOCAL_TM:
			return makeTmHanlder(header);
		case LOCAL_GLOSSARY:
			return makeGlossaryHanlder(header);
		case LOCAL_BLACKLIST:
			return makeBlacklistHanlder(header);
		default:
			return null;
		}
	}

	/**
	 * For blacklist documents, always removes TEXT_STRING_STORE and sets the
	 * TEXT/STRING_BASIC_SORT field for the target language. A value already in that field wins;
	 * otherwise the old value is used; if neither has a value, the field stays absent.
	 */
	private void handleBlacklistSourceField(final AddRequest req, final SolrServerHeader header) {
		for (Iterator<SolrInputDocument> ite = req.getDocIterator(); ite.hasNext();) {
			final SolrInputDocument doc = ite.next();
			final SolrInputField textValue = doc.removeField("TEXT_STRING_STORE");

			//possible new schema
			final String newTextField = SolrFieldNameHelper.makeFullDynamicFieldName("TEXT", "STRING_BASIC_SORT",
					header.getTarget().getCode());
			// Removed and then set again, so that only the first value is kept.
			final SolrInputField v4Field = doc.removeField(newTextField);
			if(v4Field != null && v4Field.getFirstValue() != null) {
				doc.setField(newTextField, v4Field.getFirstValue());
			}else if (textValue != null && textValue.getFirstValue() != null) {
				doc.setField(newTextField, textValue.getFirstValue());
			}
		}
	}

	/**
	 * Glossary source moves from SOURCE_STRING_STORE to its source-language field. The target
	 * field takes the first non-null value from the current target-language field, then the same
	 * field built with the source-language code, then TARGET_STRING_STORE. All three are removed
	 * first, so only the chosen value remains.
	 */
	private void handleGlossarySourceTargetField(final AddRequest req, final SolrServerHeader header) {
		for (Iterator<SolrInputDocument> ite = req.getDocIterator(); ite.hasNext();) {
			final SolrInputDocument doc = ite.next();
			final SolrInputField sourceValue = doc.removeField("SOURCE_STRING_STORE");

			if (sourceValue != null && sourceValue.getFirstValue() != null) {
				final String newSourceField = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE",
						"STRING_BASIC_SORT", header.getSource().getCode());
				doc.setField(newSourceField, sourceValue.getFirstValue());
			}

			final SolrInputField targetValue = doc.removeField("TARGET_STRING_STORE");
			// need handle wrong data of custom schema left behind
			final String wrongTargetField= SolrFieldNameHelper.makeFullDynamicFieldName("TARGET",
					"STRING_BASIC_SORT", header.getSource().getCode());
			final String newTargetField = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET",
					"STRING_BASIC_SORT", header.getTarget().getCode());
			final SolrInputField targetNewValue = doc.removeField(newTargetField);
			final SolrInputField wrongLanguageTargetValue = doc.removeField(wrongTargetField);

			if(targetNewValue != null && targetNewValue.getFirstValue() != null) {
				doc.setField(newTargetField, targetNewValue.getFirstValue());
			}else if(wrongLanguageTargetValue != null && wrongLanguageTargetValue.getFirstValue()!= null) {
				doc.setField(newTargetField, wrongLanguageTargetValue.getFirstValue());
			}else if (targetValue != null && targetValue.getFirstValue() != null) {
				doc.setField(newTargetField, targetValue.getFirstValue());
			}
		}
	}

	/**
	 * Overwrites the internal language fields with the header's codes; a null field name skips
	 * that side, as the blacklist maker does for the source.
	 */
	private void handleLanguage(final AddRequest req, final SolrServerHeader header, final String sourceField,
			final String targetField) {
		for (Iterator<SolrInputDocument> ite = req.getDocIterator(); ite.hasNext();) {
			final SolrInputDocument doc = ite.next();

			if (sourceField != null) {
				doc.setField(sourceField, header.getSource().getCode());
			}
			if (targetField != null) {
				doc.setField(targetField, header.getTarget().getCode());
			}
		}
	}

	/**
	 * For TM documents, the source comes from SOURCE_STRING_STORE or else from the existing source
	 * STRING_STORE_SORT field, and is written back under the source-language STRING_STORE_SORT
	 * name.
	 */
	private void handleTmSourceTargetField(final AddRequest req, final SolrServerHeader header) {
		for (Iterator<SolrInputDocument> ite = req.getDocIterator(); ite.hasNext();) {
			final SolrInputDocument doc = ite.next();
			SolrInputField sourceField = doc.removeField("SOURCE_STRING_STORE");

			if (sourceField == null) {
				sourceField = doc.removeField(SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "STRING_STORE_SORT",
						header.getSource().getCode()));
			}

			if (sourceField != null) {
				final String value = (String) sourceField.getValue();

				final String newSourceField = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "STRING_STORE_SORT",
						header.getSource().getCode());
				doc.setField(newSourceField, value);

				// Normalizes every tag id, so a source such as <ph id="12"/> becomes <ph id="0"/>
				// in the tag-id-free copy.
				String sourceWithoutTagId = value.replaceAll("id=\"\\d+\"", "id=\"0\"");
				doc.setField("SOURCE_WITHOUT_TAG_ID_RID_STRING", sourceWithoutTagId);
			}

			// The target is moved only from the old field; an existing target STRING_STORE_SORT
			// field is left as it is.
			final SolrInputField targetField = doc.removeField("TARGET_STRING_STORE");
			if (targetField != null) {
				final String targetValue = (String) targetField.getValue();
				final String newTargetField = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "STRING_STORE_SORT",
						header.getTarget().getCode());
				doc.setField(newTargetField, targetValue);
			}
		}
	}

	private IReindexHandler makeBlacklistHanlder(final SolrServerHeader header) {
		final SolrServerType type = header.getType();
		final String version = header.getVersion();

		// Versions outside the list, such as a repository already at the current version, get
		// null. Because this is a switch on a String, a null version throws NullPointerException.
		switch (version) {
		case V1_00:
		case V1_10:
		case V1_20:
		case V1_30:
		case V1_40:

			// The header is changed before the handler is built, so header() reports the new
			// version while the lambda still reads the languages from the same object.
			header.setVersion(type.getVersion());

			// True makes reindex() report that a rebuild is required; the lambda routes each batch
			// through the blacklist rebuild chain.
			return new SolrVersionUpdateReindexHandler(true, type, header, (req) -> {
				// reset language
				handleLanguage(req, header, null, "LANGUAGE_INTERNAL"); //$NON-NLS-1$
				// move text value to the current field name
				handleBlacklistSourceField(req, header);
				// reset reindex chain
				req.set("update.chain", new String[] { "blacklistRebuildChain" }); //$NON-NLS-1$ //$NON-NLS-2$

			});

			default:
				return null;
		}
	}

	private IReindexHandler makeGlossaryHanlder(final SolrServerHeader header) {
		final SolrServerType type = header.getType();

		final String version = header.getVersion();

		switch (version) {
		case V1_00:
		case V1_10:
		case V1_20:
		case V1_30:
		case V1_40:

			header.setVersion(type.getVersion());

			// The glossary handler sets source and target internal languages, then moves the
			// glossary fields, then selects glossaryRebuildChain.
			return new SolrVersionUpdateReindexHandler(true, type, header, (req) -> {
				// reset language
				handleLanguage(req, header, "SOURCE_INTERNAL", "TARGET_INTERNAL"); //$NON-NLS-1$ //$NON-NLS-2$
				// reset field and set value
				handleGlossarySourceTargetField(req, header);
				// reset reindex chain
				req.set("update.chain", new String[] { "glossaryRebuildChain" }); //$NON-NLS-1$ //$NON-NLS-2$
			});

		default:
			return null;
		}

	}

	private IReindexHandler makeTmHanlder(final SolrServerHeader header) {
		final SolrServerType type = header.getType();

		final String version = header.getVersion();

		switch (version) {
		case V1_00:
		case V1_10:
		case V1_20:
		case V1_30:
		case V1_40:
			header.setVersion(type.getVersion());

			// The TM handler sets SL_INTERNAL and TL_INTERNAL from the header, then moves the TM
			// fields, then selects tmRebuildChain.
			return new SolrVersionUpdateReindexHandler(true, type, header, (req) -> {
				// reset language
				handleLanguage(req, header, "SL_INTERNAL", "TL_INTERNAL"); //$NON-NLS-1$ //$NON-NLS-2$
				// reset field and set value
				handleTmSourceTargetField(req, header);
				// reset reindex chain
				req.set("update.chain", new String[] { "tmRebuildChain" }); //$NON-NLS-1$ //$NON-NLS-2$
			});

		default:
			return null;
		}

	}
}
