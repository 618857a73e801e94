/*
 * Runs Solr add, delete and commit commands through a component-driven front end and records each
 * command's outcome in the response instead of failing the request. Every process method first
 * calls check, which decides whether the command is handled here, passed unchanged to the next
 * processor, or dropped. A handled add can expand a query in the document's context into one
 * command per matching stored document. State shared across calls is the collected info, a
 * searcher opened on first need, and a start time that becomes -1 once the component's timeout
 * passes, after which commands mark the result partial. finish must run last, since it releases
 * the searcher and writes the collected info into the response.
 */
package org.brarimex.foundation3.solr.update;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.search.DocList;
import org.apache.solr.search.SolrIndexSearcher;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.CommitUpdateCommand;
import org.apache.solr.update.DeleteUpdateCommand;
import org.apache.solr.update.UpdateCommand;
import org.apache.solr.update.processor.DistributedUpdateProcessor.DistribPhase;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.util.RefCounted;
import org.brarimex.foundation3.solr.model.update.ExtendedAddUpdateCommand;
import org.brarimex.foundation3.solr.model.update.UpdateProcessorCommandInfo;
import org.brarimex.foundation3.solr.model.update.UpdateProcessorInfo;
import org.brarimex.foundation3.solr.model.update.UpdateProcessorSubInfo;
import org.brarimex.foundation3.solr.util.SolrDocumentBuilder;
import org.brarimex.foundation3.solr.util.UniqueIdentifier;
import org.brarimex.foundation3.solr.util.UpdateResponseHelper;

public class ContextInitializerUpdateProcessor extends UpdateRequestProcessor {

  private static final Log LOG = LogFactory
      .getLog(ContextInitializerUpdateProcessor.class);

  /**
   * Used only in the error texts built by getError.
   */
  private String _collectionName;

  private final ContextInitializer _component;

  /**
   * True when the core runs without ZooKeeper or the request names a _route_; otherwise check
   * drops commands that originate on this node.
   */
  private final boolean _hasRoute;

  /**
   * Outcomes collected over all commands of the request; once its partial flag is set, check and
   * the add loop stop all further work, and finish writes it into the response.
   */
  private final UpdateProcessorInfo _info = new UpdateProcessorInfo();;

  private final DistribPhase _phase;

  private SolrQueryResponse _rsp;

  /**
   * Opened by the first add that carries a query and reused by later ones; finish releases the
   * reference.
   */
  private RefCounted<SolrIndexSearcher> _searcher;

  /**
   * Request start in milliseconds, or -1 once updateTime finds the timeout exceeded; nothing sets
   * it back from -1.
   */
  private long _time;

  public ContextInitializerUpdateProcessor(final SolrQueryRequest req,
      final SolrQueryResponse rsp, final UpdateRequestProcessor next,
      final ContextInitializer component) {
    super(next);

    _collectionName = UpdateProcessorHelper.getCollectionName(req);
    _rsp = rsp;
    _component = component;
    _time = System.currentTimeMillis();
    _phase = DistribPhase.parseParam(req.getParams().get(
        "update.distrib"));
    _hasRoute = !req.getCore().getCoreDescriptor().getCoreContainer()
        .isZooKeeperAware() || req.getParams().get("_route_", null) != null;
  }

  /**
   * Releases the searcher before the later processors finish. An error from that step, or else one
   * already stored in the response, becomes an unhandled-exception entry, so the request still
   * returns the collected info. A SolrException whose cause metadata is LeaderChanged is rethrown
   * instead, after the response exception is cleared, and the info is then not added.
   */
  @Override
  public void finish() throws IOException {
    Exception err = null;

    try {
      if (_searcher != null) {
        _searcher.decref();
      }

      super.finish();
    } catch (final Exception e) {
      err = e;
    }

    if (err == null) {
      err = _rsp.getException();
    }

    if (err != null) {
      _rsp.setException(null);

      if (err instanceof SolrException) {
        final SolrException se = (SolrException) err;

        if ("LeaderChanged".equals(se.getMetadata("cause"))) {
          throw se;
        }
      }

      UpdateResponseHelper.addUnhandledException(_info, getError(null,
          "finish", err));
    }

    UpdateResponseHelper.addUpdateProcessorInfo(_rsp, _info);
  }

  /**
   * Builds the commands for one added document. With a q in the document's context there is one
   * command per stored document the search matched; otherwise there is a single command using the
   * id from setupAdd, or a random id unless _nouid_ is set. Each command is then sent on and
   * recorded under one sub-info whose total is the match count.
   */
  @Override
  public void processAdd(final AddUpdateCommand cmd) throws IOException {
    if (!check(cmd)) {
      return;
    }

    final UpdateProcessorSubInfo subInfo = UpdateResponseHelper.newSubInfo(
        _info);

    Iterator<ExtendedAddUpdateCommand> cmdIte = null;
    Object payload = null;
    FieldNameTool returnFields = null;

    try {
      String id = _component.setupAdd(cmd);

      final NamedList<Object> context = UpdateProcessorHelper
          .getContext(cmd.solrDoc);

      returnFields = FieldNameTool.newInstance(UpdateProcessorHelper
          .getContext(cmd.solrDoc), "_return_");

      final String q = UpdateProcessorHelper.getStringValue(context, "q");
      final boolean noAutoUid = UpdateProcessorHelper.getBoolValue(context,
          "_nouid_");
      DocList list = null;
      int matches = 0;

      if (q != null) {
        payload = q;
        list = searchDocument(cmd, context);

        if (list != null) {
          matches = list.matches();
        }
      }

      // The total is 0 both without a query and when the query matched nothing; in both cases the
      // document is added as a single one.
      subInfo.setTotal(matches);

      if (matches > 0) {
        // matches is positive only after searchDocument returned a list, which happens only after
        // _searcher was set, so get() has a searcher here.
        cmdIte = new DocListAddIterator(cmd, list, _searcher.get(), returnFields
            .check("_current_"));
      } else {
        if ((id == null) && !noAutoUid) {
          id = UniqueIdentifier.newInstance().random().string();
        }

        cmdIte = new SimpleAddIterator(cmd, id, returnFields
            .check("_current_"));
      }
    } catch (final Exception e) {
      subInfo.setError(getError(payload, "add", e));

      return;
    } finally {
      // Time is charged even when setup failed, so the timeout still applies to later commands.
      updateTime();
    }

    while (cmdIte.hasNext()) {
      if (_info.isPartial()) {
        return;
      }

      // The request timed out between commands, so the remaining generated commands are skipped
      // and the result is marked partial.
      if (_time < 0) {
        _info.setPartial(true);
        return;
      }

      payload = null;

      String error = null;
      final ExtendedAddUpdateCommand c = cmdIte.next();
      final SolrInputField field = c.solrDoc
          .getField("_id_");

      // Only commands with exactly one non-clear _id_ value are sent; the others are skipped
      // without any command info.
      if (!SolrDocumentBuilder.isClear(field) && (field.getValueCount() == 1)) {
        try {
          payload = field.getValue().toString();

          super.processAdd(c);

          // A version of 0 after the next processor ran marks the whole request partial, and no
          // info is recorded for this command.
          if (c.getVersion() == 0) {
            _info.setPartial(true);
            return;
          }

          // On success the payload becomes the filtered document when _return_ selects fields, and
          // otherwise stays the id string.
          payload = handleReturnFields(c, returnFields, payload);
        } catch (final Exception e) {
          error = getError(payload, "add", e);
        }

        addCmdInfo(c, subInfo, payload, error);
      }

      updateTime();
    }
  }

  /**
   * A commit error is not tied to any document, so it goes to the unhandled-exception list rather
   * than to a sub-info.
   */
  @Override
  public void processCommit(final CommitUpdateCommand cmd) throws IOException {
    if (!check(cmd)) {
      return;
    }

    try {
      super.processCommit(cmd);
    } catch (final Exception e) {
      UpdateResponseHelper.addUnhandledException(_info, getError(null,
          "commit", e));
    }
  }

  @Override
  public void processDelete(final DeleteUpdateCommand cmd) throws IOException {
    if (!check(cmd)) {
      return;
    }

    String payload = null;
    final UpdateProcessorSubInfo subInfo = UpdateResponseHelper.newSubInfo(
        _info);

    try {
      payload = _component.setupDelete(cmd);
    } catch (final Exception e) {
      subInfo.setError(getError(null, "delete", e));

      return;
    } finally {
      updateTime();
    }

    String error = null;

    // A delete reports a total of 0 and a single command info, with the payload returned by
    // setupDelete.
    subInfo.setTotal(0);

    try {
      super.processDelete(cmd);

      if (cmd.getVersion() == 0) {
        _info.setPartial(true);
        return;
      }
    } catch (final Exception e) {
      error = getError(payload, "delete", e);
    }

    addCmdInfo(cmd, subInfo, payload, error);

    updateTime();
  }

  /**
   * Adds one command-info entry under subInfo. The version is stored as its magnitude, so a
   * version of -1234 is reported as 1234; an add whose solrDoc is null is flagged as skipped.
   */
  private UpdateProcessorCommandInfo addCmdInfo(final UpdateCommand cmd,
      final UpdateProcessorSubInfo subInfo, final Object payload,
      final String error) {
    final UpdateProcessorCommandInfo cmdInfo = UpdateResponseHelper
        .newCmdInfo(subInfo);

    long version = cmd.getVersion();

    if (version < 0) {
      version = -version;
    }

    cmdInfo.setVersion(version);
    cmdInfo.setError(error);
    cmdInfo.setPayload(payload);

    if (cmd instanceof AddUpdateCommand) {
      final AddUpdateCommand addCmd = (AddUpdateCommand) cmd;

      cmdInfo.setSkip(addCmd.solrDoc == null);
    }

    return cmdInfo;
  }

  /**
   * Returns true only when the caller should handle the command itself. A partial or timed-out
   * request handles nothing, and TOLEADER commands are logged and dropped. A command that is
   * neither FROMLEADER nor a replay or peer-sync is handled here only with _hasRoute and is
   * dropped otherwise. Any other command is passed unchanged to the next processor, and the caller
   * is told to stop.
   */
  private boolean check(final UpdateCommand cmd) throws IOException {
    if (_info.isPartial()) {
      return false;
    }

    if (_time == -1) {
      _info.setPartial(true);

      return false;
    }

    if (_phase == DistribPhase.TOLEADER) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(Messages.getString("ContextInitializerUpdateProcessor.4") //$NON-NLS-1$
            + cmd.toString());
      }

      return false;
    } else if ((_phase != DistribPhase.FROMLEADER) && ((cmd.getFlags() & (UpdateCommand.REPLAY | UpdateCommand.PEER_SYNC)) == 0)) {
      if (!_hasRoute) {
        return false;
      }

      return true;
    }

    if (cmd instanceof AddUpdateCommand) {
      super.processAdd((AddUpdateCommand) cmd);
    } else if (cmd instanceof DeleteUpdateCommand) {
      super.processDelete((DeleteUpdateCommand) cmd);
    } else if (cmd instanceof CommitUpdateCommand) {
      super.processCommit((CommitUpdateCommand) cmd);
    }

    return false;
  }

  /**
   * Builds the error text from the command type, the collection and the payload, logs it with the
   * exception, and returns it for the response info.
   */
  private String getError(final Object payload, final String type,
      final Exception e) {
    final String error = UpdateResponseHelper.makeExceptionText(e, type,
        _collectionName, payload != null ? payload.toString() : null);

    if (LOG.isErrorEnabled()) {
      LOG.error(error, e);
    }

    return error;
  }

  /**
   * Copies only the fields accepted by returnFields into a new document, adding the command's
   * updatedHistory as _current_ when it has values. Without a document, or when the selection is
   * none, the incoming payload is returned unchanged.
   */
  private Object handleReturnFields(final ExtendedAddUpdateCommand c,
      final FieldNameTool returnFields, Object payload) {
    if ((c.solrDoc != null) && !returnFields.isNone()) {
      final SolrInputDocument sid = new SolrInputDocument();

      for (final SolrInputField sif : c.solrDoc) {
        if (returnFields.check(sif.getName())) {
          UpdateProcessorHelper.field(sid, sif.getName(), sif.getValue());
        }
      }

      if ((c.updatedHistory != null) && (c.updatedHistory.getValueCount() > 0)) {
        sid.put("_current_", c.updatedHistory);
      }

      payload = sid;
    }

    return payload;
  }

  /**
   * On a non-leader this marks the request partial and returns null, so processAdd falls back to a
   * single add and its loop stops before sending it. The searcher is opened once, fresh if the
   * first context sets _fresh_.
   */
  private DocList searchDocument(final AddUpdateCommand cmd,
      final NamedList<Object> context) throws Exception {
    if (!SearchHelper.isLeader(cmd)) {
      _info.setPartial(true);

      return null;
    }

    if (_searcher == null) {
      _searcher = SearchHelper.searcher(cmd, UpdateProcessorHelper
          .getBoolValue(context, "_fresh_"));
    }

    return SearchHelper.search(cmd, _searcher.get(), context);
  }

  /**
   * Example: with a start of 1000, a timeout of 500 and a clock of 1600, the elapsed 600 exceeds
   * 500, so _time becomes -1. The -1 check keeps that sentinel from being read as a start time.
   */
  private void updateTime() {
    if ((_time != -1) && ((System.currentTimeMillis() - _time) > _component
        .timeout())) {
      _time = -1;
    }
  }

}
