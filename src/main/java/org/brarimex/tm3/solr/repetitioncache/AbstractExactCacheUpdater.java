/*
 * Writes segments into a Solr-backed repetition cache and deletes them by subcollection.
 * updateSegment builds one document per segment and tags it with the subcollection from the shared
 * RepetitionCacheProperties. The document is keyed by a checksum of the segment's source text.
 * Subclasses add their own fields through addAdditionalFields before the add request is sent.
 * removeSegments clears every document of that subcollection at once, and the batch and
 * repetition-append operations throw UnsupportedOperationException, so writes go one segment at a
 * time.
 */
package org.brarimex.tm3.solr.repetitioncache;

import java.util.List;
import java.util.UUID;

import org.brarimex.foundation3.solr.model.client.AddRequest;
import org.brarimex.foundation3.solr.model.client.AddResponse;
import org.brarimex.foundation3.solr.model.client.DeleteRequest;
import org.brarimex.foundation3.solr.model.client.DeleteResponse;
import org.brarimex.foundation3.solr.util.SolrDocumentBuilder;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmUpdateRequest;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.tm.RepetitionSegment;
import org.brarimex.tm3.solr.tm.repetitioncache.model.RepetitionCacheProperties;
import org.brarimex.tm3.solr.util.ChecksumHelper;
import org.brarimex.tm3.solr.util.ExceptionHelper;
import org.brarimex.tm3.solr.util.SolrQueryBuilderHelper;

public abstract class AbstractExactCacheUpdater implements ICacheUpdater {

  private RepetitionCacheProperties _properties;

  private RepetitionHelper _repetitionHelper;

  AbstractExactCacheUpdater(RepetitionCacheProperties properties,
      TmConnectionInfo connectionInfo) {
    _repetitionHelper = new RepetitionHelper(connectionInfo.getPenalizerConfig());
    _properties = properties;
  }

  /**
   * Hook called in updateSegment after the id, checksum, stored values and subcollection are set
   * and before the document is built, so subclass fields end up in the same document.
   */
  public abstract void addAdditionalFields(SolrDocumentBuilder builder,
      XliffSegment segment);

  @Override
  public BatchProcessResult appendRepetitions(List<RepetitionSegment> segments) throws TmException {
    throw new UnsupportedOperationException();
  }

  public boolean removeSegment(XliffSegment segment) throws TmException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removeSegments(TmConcordanceQuery concordanceQuery) throws TmException {
    // The query argument is never read, and the delete always targets the whole current
    // subcollection, which is why the connector can pass null here. An error reported in the
    // response, or any other exception, is rethrown through ExceptionHelper.processException.
    try {
      DeleteRequest query = new DeleteRequest();
      query.setCollection(_properties.getCollection());
      query.addFilterQuery(SolrQueryBuilderHelper.makeSubCollectionFilterQuery(
          "SUBCOLLECTION_ID_STRING",
          _properties.getSubcollection()));
      DeleteResponse res = _properties.getClient().delete(query);
      ExceptionHelper.handleSingleException(res);
      return true;
    } catch (Exception e) {
      throw ExceptionHelper
          .processException(e, Messages.getString("RepetitionExactCacheUpdater.2")); //$NON-NLS-1$
    }
  }

  public boolean updateSegment(XliffSegment segment, UpdateOption option) throws TmException {

    // Any option other than APPEND or OVERWRITE, null included, returns false without writing
    // anything.
    if (!(UpdateOption.APPEND == option || UpdateOption.OVERWRITE == option)) {
      return false;
    }

    try {
      AddRequest request = new AddRequest(getProperties().getCollection());

      SolrDocumentBuilder builder = SolrDocumentBuilder.newInstance();

      // The cast expects an XliffTmSegment; any other segment type fails here and, like every
      // failure in this block, is rethrown through processException.
      XliffTmSegment tm = (XliffTmSegment) segment;

      String clean = tm.getSource().getTextWithWhite();

      // APPEND always creates a new document; OVERWRITE reuses the segment's id when present
      if (UpdateOption.APPEND.equals(option)) {
        builder.setId(UUID.randomUUID().toString());
      } else {
        if (segment.getTmId() != null) {
          builder.setId(segment.getTmId());
        } else {
          builder.setId(UUID.randomUUID().toString());
        }
      }

      // The key is a checksum of the text RepetitionHelper.getText returns for the source with
      // whitespace. AbstractRepetitionExactCacheSearcher computes the same value from the query
      // source, so an exact match means the two checksums are equal.
      builder.set("SOURCE_STRING_INDEX",
          ChecksumHelper.makeChecksum(getRepetitionHelper().getText(clean)));
      builder.set("SOURCE_STORED_VALUES",
          getRepetitionHelper().serializeFields(tm));
      // removeSegments and the searcher both filter on this subcollection tag, so a document
      // without it would never be found or deleted.
      builder.set("SUBCOLLECTION_ID_STRING",
          getProperties().getSubcollection());

      addAdditionalFields(builder, segment);

      request.addDoc(builder.build());

      AddResponse response = getProperties().getClient().add(request);
      ExceptionHelper.handleSingleException(response);
      return true;
    } catch (Exception e) {
      throw ExceptionHelper.processException(e, org.brarimex.tm3.solr.tm.Messages.getString("SolrTmUpdater.4")); //$NON-NLS-1$
    }
  }

  @Override
  public BatchProcessResult updateSegments(TmUpdateRequest request) {
    throw new UnsupportedOperationException();
  }

  @Override
  public BatchProcessResult updateSegments(List<XliffSegment> segments, UpdateOption option) {
    throw new UnsupportedOperationException();
  }

  RepetitionCacheProperties getProperties() {
    return _properties;
  }

  RepetitionHelper getRepetitionHelper() {
    return _repetitionHelper;
  }
}
