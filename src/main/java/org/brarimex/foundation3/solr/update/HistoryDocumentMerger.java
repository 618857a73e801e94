/*
 * Applies one revisioned command (add, remove, delete or rollback) carried in a document's context
 * to that document. When a session is given, it also keeps an encoded per-revision history in
 * _history_. merge reads the command through init, drops stale or duplicate revisions, applies the
 * next expected revision and buffers later ones in history. After each application it replays
 * buffered entries that have come into sequence. Each applied entry stores the previous values of
 * the tracked fields it changed, and revertPayload applies these to undo hidden revisions.
 */
package org.brarimex.foundation3.solr.update;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.common.util.Base64;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.update.AddUpdateCommand;
import org.brarimex.foundation3.solr.model.update.ExtendedAddUpdateCommand;
import org.brarimex.foundation3.solr.model.update.RevisionCommand;
import org.brarimex.foundation3.solr.model.update.RevisionDocumentHolder;
import org.brarimex.foundation3.solr.util.HistoryEncoder;
import org.brarimex.foundation3.solr.util.SolrDocumentBuilder;
import org.brarimex.foundation3.solr.util.UniqueIdentifier;

public class HistoryDocumentMerger {
	/**
	 * Per-call state: target document, history list, current command, the optional field
	 * collecting history entries changed by this call, and the command's _value_ argument.
	 */
	private class Context {
		private SolrInputDocument doc;
		
		private List<Object> historyVals;
		
		private RevisionDocumentHolder holder;
		
		private SolrInputField updated;
		
		private Object value;
	}
	
	private static final Log LOG = LogFactory.getLog(HistoryDocumentMerger.class);
	
	static final String INCLUDE = "include";
	
	static final String LIMIT = "limit";
	
	public static HistoryDocumentMerger newInstance(NamedList<Object> props) {
		FieldNameTool c = FieldNameTool.newInstance(props, INCLUDE);
		
		if (c.isNone()) {
			c = FieldNameTool.ALL;
		}
		
		return new HistoryDocumentMerger(c, UpdateProcessorHelper.getIntValue(props, LIMIT));
	}
	
	private FieldNameTool _checker;
	
	private int _limit;
	
	HistoryDocumentMerger(final FieldNameTool checker, final int limit) {
		_checker = checker;
		_limit = limit;
	}
	
	/**
	 * Moves every field of newDoc into the document and empties newDoc; a clear-marked field only
	 * deletes the existing one. While history is on and c.value is null, each changed field's old
	 * value (an empty string if it was absent) goes into one SolrDocument that becomes the
	 * holder's payload. During combineHistory c.value still holds the imported history, so nothing
	 * is recorded there.
	 */
	private void add(Context c, SolrInputDocument newDoc) {
		if (newDoc == null) {
			// nothing to apply
			return;
		}
		
		SolrDocument hDoc = new SolrDocument();
		Iterator<SolrInputField> ite = newDoc.iterator();
		
		while (ite.hasNext()) {
			SolrInputField newDocField = ite.next();
			String name = newDocField.getName();
			
			ite.remove();
			
			SolrInputField oldDocField = c.doc.remove(name);
			
			if (!SolrDocumentBuilder.isClear(newDocField)) {
				c.doc.put(name, newDocField);
			}
			
			if ((c.historyVals != null) && !UpdateProcessorHelper.fieldValuesEqual(newDocField, oldDocField)
			        && (c.value == null)) {
				fillHistory(c, hDoc, name, oldDocField);
			}
		}
	}
	
	private void addSessionAndRevisionFields(Context c) {
		UpdateProcessorHelper.field(c.doc, "_revision_", c.holder.getRevision());
		
		// Distinct sessions of visible, non-buffered entries, kept in history order.
		Set<Object> sessions = new LinkedHashSet<Object>();
		
		for (Object revision : c.historyVals) {
			if (HistoryEncoder.isVisible(revision) && !HistoryEncoder.isBuffered(revision)) {
				UniqueIdentifier session = HistoryEncoder.getSession(revision);
				
				sessions.add(session.string());
			}
		}
		
		UpdateProcessorHelper.field(c.doc, "_session_", sessions);
	}
	
	private void addToBuffer(Context c, int idx) {
		// The holder has no place for the command's argument, so it waits in the payload's context.
		if (c.value != null) {
			SolrInputDocument payload = c.holder.getPayload() != null ? (SolrInputDocument) c.holder.getPayload()
			        : new SolrInputDocument();
			NamedList<Object> context = new NamedList<Object>();
			context.add("_value_", c.value);
			payload.setField("_context_", context);
			c.holder.setPayload(payload);
		}
		// The entry waits at its revision position until replayBuffer reaches it.
		c.historyVals.add(idx, HistoryEncoder.encodeRevisionDocumentHolder(c.holder));
	}
	
	/**
	 * Takes the payload off the holder. Reserved fields, including the _context_ of buffered
	 * entries, are dropped; untracked fields go straight into the document without history;
	 * tracked fields are returned for add.
	 */
	private SolrInputDocument cleanPayload(Context c) {
		SolrInputDocument toAdd = (SolrInputDocument) c.holder.getPayload();
		
		c.holder.setPayload(null);
		
		if (toAdd != null) {
			Iterator<SolrInputField> ite = toAdd.iterator();
			
			while (ite.hasNext()) {
				SolrInputField sif = ite.next();
				String name = sif.getName();
				
				if (FieldNameTool.FORBIDDEN.contains(name)) {
					ite.remove();
					continue;
				}
				
				if (_checker.check(name)) {
					continue;
				}
				
				ite.remove();
				
				if (SolrDocumentBuilder.isClear(sif)) {
					// remove fields which are not tracked and are marked as to remove
					c.doc.remove(name);
				} else {
					c.doc.put(name, sif);
				}
			}
		}
		
		return toAdd;
	}
	
	private void combineHistory(Context c, Collection<?> added) {
		int i = 0;
		// Imported entries must have consecutive revisions ending at the command's revision, and
		// none may be buffered: revision 5 with three items needs 3, 4 and 5. They are inserted in
		// order at the front, ahead of any buffered entries.
		int cur = c.holder.getRevision() - added.size() + 1;
		
		for (Object item : added) {
			ByteBuffer buff = null;
			
			if (item instanceof String) {
				buff = HistoryEncoder.toBuffer(Base64.base64ToByteArray((String) item));
			} else if (item instanceof RevisionDocumentHolder) {
				buff = HistoryEncoder.encodeRevisionDocumentHolder((RevisionDocumentHolder) item);
			} else {
				buff = HistoryEncoder.toBuffer(item);
			}
			
			if (HistoryEncoder.getRevision(buff) != cur + i || HistoryEncoder.isBuffered(buff)) {
				throw new RuntimeException(Messages.getString("HistoryDocumentMerger.3")); //$NON-NLS-1$
			} else {
				c.historyVals.add(i, buff);
				++i;
			}
		}
		
		add(c, cleanPayload(c));
		
		c.value = null;
	}
	
	/**
	 * Hides the entries in [startOfDeletion, rightAfterDeletionStart) and reports each one to the
	 * updated field; a negative start does nothing.
	 */
	private void delete(Context c, int startOfDeletion, int rightAfterDeletionStart) {
		if (startOfDeletion >= 0) {
			for (int j = startOfDeletion; j < rightAfterDeletionStart; ++j) {
				ByteBuffer buff = HistoryEncoder.turnInvisible(c.historyVals.get(j));
				
				if (c.updated != null) {
					c.updated.addValue(buff, 1.0F);
				}
			}
		}
	}
	
	/**
	 * Walks back, hiding entries until a visible ADD has been hidden, then skips hidden entries
	 * and returns the index just after the next visible one (0 if there is none). With visible
	 * ADD, ADD, DELETE and start 2, it hides indexes 2 and 1 and returns 1.
	 */
	private int deleteLastAdd(Context c, int rightAfterDeletionStart) {
		boolean found = false;
		int j = rightAfterDeletionStart;
		
		for (; j >= 0; --j) {
			ByteBuffer buff = HistoryEncoder.toBuffer(c.historyVals.get(j));
			
			if (found) {
				if (HistoryEncoder.isVisible(buff)) {
					break;
				}
			} else {
				found = HistoryEncoder.isVisible(buff) && (HistoryEncoder.getType(buff) == RevisionCommand.ADD);
				
				HistoryEncoder.turnInvisible(buff);
				
				if (c.updated != null) {
					List<Object> updated = (List<Object>) c.updated.getValues();
					
					if (updated == null) {
						updated = new ArrayList<Object>(2);
					}
					
					c.updated.setValue(updated, 1.0F);
					
					updated.add(0, buff);
				}
			}
		}
		
		return j + 1;
	}
	
	/**
	 * Hides the session's entries before i and returns the index after the last entry left
	 * visible, where undoing must begin.
	 */
	private int deleteSession(Context c, int i, UniqueIdentifier session) {
		int visi = 0;
		
		for (int j = 0; j < i; ++j) {
			ByteBuffer buff = HistoryEncoder.toBuffer(c.historyVals.get(j));
			
			if (HistoryEncoder.matchSession(buff, session)) {
				HistoryEncoder.turnInvisible(buff);
				
				if (c.updated != null) {
					c.updated.addValue(buff, 1.0F);
				}
			} else if (HistoryEncoder.isVisible(buff)) {
				visi = j + 1;
			}
		}
		
		return visi;
	}
	
	private void fillHistory(Context c, SolrDocument hDoc, String name, SolrInputField sif) {
		if (sif != null && sif.getValue() != null) {
			hDoc.setField(name, sif.getValue());
		} else {
			hDoc.setField(name, "");
		}
		
		c.holder.setPayload(hDoc);
	}
	
	/**
	 * Applies the holder's command at index i, in a slot the caller has reserved, then stores the
	 * re-encoded holder there.
	 */
	private void handleCommandWithHistory(Context c, int i) {
		switch (c.holder.getType()) {
			case ADD:
				c.value = null;
				add(c, cleanPayload(c));
				
				break;
			case REMOVE:
				// Without a session argument, every earlier entry is hidden and all tracked fields
				// are stripped; with one, that session's entries are hidden and the values they
				// overwrote are restored.
				UniqueIdentifier session = UpdateProcessorHelper.getUniqueIdentifierValue(c.value, null);
				
				c.value = null;
				
				cleanPayload(c);
				
				if (session == null) {
					delete(c, 0, i);
					remove(c);
				} else {
					add(c, revertPayload(c, deleteSession(c, i, session), i));
				}
				
				break;
			case DELETE:
				int rev = UpdateProcessorHelper.getIntValue(c.value, null);
				
				c.value = null;
				
				cleanPayload(c);
				
				// A rev strictly between 0 and the current revision selects one entry, assuming
				// one entry per revision: at index 4 with revision 7, rev 5 gives index 2. Any
				// other rev hides all earlier entries. The document fields stay unchanged.
				if (rev > 0 && rev < c.holder.getRevision()) {
					int del = i - c.holder.getRevision() + rev;
					
					delete(c, del, del + 1);
				} else {
					delete(c, 0, i);
				}
				
				break;
			case ROLLBACK:
				rev = UpdateProcessorHelper.getIntValue(c.value, null);
				
				c.value = null;
				
				cleanPayload(c);
				int del = i - 1;
				
				// At index 4 with revision 7, rev 5 gives del 3, which hides revision 6 and
				// restores what it replaced. Without a usable rev, the last visible ADD and
				// everything after it are undone.
				if (rev > 0 && rev < c.holder.getRevision()) {
					del = i - c.holder.getRevision() + rev + 1;
					delete(c, del, i);
				} else {
					del = deleteLastAdd(c, i - 1);
				}
				
				add(c, revertPayload(c, del, i));
				
				break;
		}
		
		ByteBuffer encoded = HistoryEncoder.encodeRevisionDocumentHolder(c.holder);
		
		c.historyVals.set(i, encoded);
		
		if (c.updated != null) {
			c.updated.addValue(encoded, 1.0F);
		}
	}
	
	/**
	 * Without a session, only ADD and REMOVE change fields and no history is kept.
	 */
	private void handleCommandWitoutHistory(Context c) {
		switch (c.holder.getType()) {
			case ADD:
				add(c, cleanPayload(c));
				
				break;
			case REMOVE:
				cleanPayload(c);
				remove(c);
				
				break;
		}
		
		if (c.holder.getRevision() > 0) {
			UpdateProcessorHelper.field(c.doc, "_revision_", c.holder.getRevision());
		}
	}
	
	/**
	 * Returns the next expected revision, one past the stored _revision_ (1 if there is none), or
	 * -1 for a negative command revision. A session turns history on. A session without a positive
	 * revision gets revision 0, meaning next in line, and only in that case is an
	 * ExtendedAddUpdateCommand's updated field used.
	 */
	private int init(final AddUpdateCommand cmd, Context c) {
		c.doc = cmd.solrDoc;
		
		NamedList<Object> context = UpdateProcessorHelper.getContext(cmd.solrDoc);
		
		c.holder = new RevisionDocumentHolder();
		
		RevisionCommand type = RevisionCommand.fromParam((String) context.get("_command_"));
		
		if (type == null) {
			throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "Missing command type."); //$NON-NLS-1$
		}
		
		c.holder.setType(type);
		
		c.holder.setPayload(context.remove("_payload_"));
		c.holder.setRevision(UpdateProcessorHelper.getIntValue(context, "_revision_"));
		c.holder.setSession(UpdateProcessorHelper.getUniqueIdentifierValue(context, "_session_"));
		
		c.holder.setVisible(true);
		
		c.historyVals = null;
		
		if (c.holder.getSession() != null) {
			if (c.holder.getRevision() <= 0) {
				c.holder.setRevision(0);
				
				if (cmd instanceof ExtendedAddUpdateCommand) {
					c.updated = ((ExtendedAddUpdateCommand) cmd).updatedHistory;
				}
			}
			
			c.historyVals = UpdateProcessorHelper.initListField(c.doc, "_history_");
			c.value = context.remove("_value_");
		}
		
		if (c.holder.getRevision() < 0) {
			return -1;
		}
		
		int frst = 1;
		int revision = UpdateProcessorHelper.getIntValue(c.doc, "_revision_");
		
		if (revision > 0) {
			frst = revision + 1;
		}
		
		return frst;
	}
	
	/**
	 * When history is on, the values of non-clear fields are collected into the history payload.
	 */
	private void remove(Context c) {
		Iterator<SolrInputField> ite = c.doc.iterator();
		SolrDocument hDoc = new SolrDocument();
		
		while (ite.hasNext()) {
			SolrInputField oldDocField = ite.next();
			String name = oldDocField.getName();
			
			if (FieldNameTool.FORBIDDEN.contains(name) || !_checker.check(name)) {
				continue;
			}
			
			ite.remove();
			
			if ((c.historyVals != null) && !SolrDocumentBuilder.isClear(oldDocField)) {
				fillHistory(c, hDoc, name, oldDocField);
			}
		}
	}
	
	/**
	 * A command without its own revision takes the next slot, so trailing entries at or past it
	 * would collide and are dropped; any drop is logged with the document id.
	 */
	private void removeBuffered(Context c, int revision) {
		boolean erronous = false;
		
		if (c.historyVals != null) {
			while (c.historyVals.size() > 0 &&
			//
			        HistoryEncoder.getRevision(c.historyVals.get(c.historyVals.size() - 1)) >= revision) {
				erronous = true;
				
				c.historyVals.remove(c.historyVals.size() - 1);
			}
		}
		
		if (erronous && LOG.isErrorEnabled()) {
			LOG.error(String.format(Messages.getString("HistoryDocumentMerger.0"), //$NON-NLS-1$
			        UpdateProcessorHelper.getStringValue(c.doc, "_id_")));
		}
	}
	
	/**
	 * Applies entries from pos while their revisions follow on one by one, restoring each argument
	 * from its payload context, and stops at the first gap. It then drops the oldest entries until
	 * at most _limit applied ones remain: limit 3 with pos 5 removes two.
	 */
	private void replayBuffer(Context c, int pos) {
		int revision = c.holder.getRevision() + 1;
		
		while (pos < c.historyVals.size()) {
			Object revisionHolder = c.historyVals.get(pos);
			int vRevision = HistoryEncoder.getRevision(revisionHolder);
			
			if (vRevision != revision) {
				break;
			}
			
			c.holder = HistoryEncoder.decodeRevisionDocumentHolder(revisionHolder);
			
			if (c.holder.getPayload() != null) {
				c.value = UpdateProcessorHelper.getContext((SolrInputDocument) c.holder.getPayload()).get("_value_");
			}
			
			handleCommandWithHistory(c, pos);
			
			++pos;
			++revision;
		}
		
		while ((_limit > 0) && (pos > _limit)) {
			c.historyVals.remove(0);
			
			--pos;
		}
	}
	
	/**
	 * Earlier entries win for each field, giving the values from before the whole range; an empty
	 * or negative range returns null, which add ignores.
	 */
	private SolrInputDocument revertPayload(Context c, int beg, int end) {
		if (beg >= 0 && beg < end) {
			SolrInputDocument toAdd = new SolrInputDocument();
			
			while (beg < end) {
				Object revisionHolder = c.historyVals.get(beg);
				SolrDocument oldPayload = (SolrDocument) HistoryEncoder.getPayload(revisionHolder);
				
				if (oldPayload != null) {
					for (Map.Entry<String, Object> sif : oldPayload) {
						String name = sif.getKey();
						
						if (!toAdd.containsKey(name)) {
							toAdd.addField(name, sif.getValue());
						}
					}
				}
				
				++beg;
			}
			
			return toAdd;
		}
		
		return null;
	}
	
	/**
	 * Returns the insertion index (after the last lower revision, 0 if there is none), or the
	 * negated 1-based position of an entry already holding that revision.
	 */
	private int seekByRevision(Context c, int revision) {
		for (int i = c.historyVals.size(); i > 0; --i) {
			int temp = HistoryEncoder.getRevision(c.historyVals.get(i - 1));
			
			if (temp < revision) {
				return i;
			} else if (temp == revision) {
				return -i;
			}
		}
		
		return 0;
	}
	
	FieldNameTool getChecker() {
		return _checker;
	}
	
	int getLimit() {
		return _limit;
	}
	
	void merge(AddUpdateCommand cmd) {
		Context c = new Context();
		
		int frst = init(cmd, c);
		int revision = c.holder.getRevision();
		
		// With history on and stored revision 4, command revision 3 is dropped by clearing
		// cmd.solrDoc, 5 is applied along with any buffered successors, and 7 waits in the buffer
		// until 5 and 6 arrive.
		if (revision >= 0) {
			if (revision == 0) {
				revision = frst;
				
				removeBuffered(c, revision);
			}
			
			if (revision < frst) {
				cmd.solrDoc = null;
				return;
			}
			
			c.holder.setRevision(revision);
		}
		
		if (c.historyVals != null) {
			int pos = seekByRevision(c, revision);
			
			if (pos < 0) {
				cmd.solrDoc = null;
				return;
			}
			
			// ADD with an argument imports a whole history, which must precede every existing
			// entry; what follows it is buffered entries to replay.
			if (c.holder.getType() == RevisionCommand.ADD && c.value != null) {
				Collection<?> added = null;
				
				if (c.value instanceof Collection) {
					added = (Collection<?>) c.value;
				} else {
					ArrayList<Object> list = new ArrayList<Object>(1);
					
					added = list;
					
					list.add(c.value);
				}
				
				if (pos != 0) {
					throw new RuntimeException(Messages.getString("HistoryDocumentMerger.5")); //$NON-NLS-1$
				}
				
				combineHistory(c, added);
				
				replayBuffer(c, added.size());
				addSessionAndRevisionFields(c);
			} else {
				if (frst == revision) {
					c.historyVals.add(pos, null);
					
					handleCommandWithHistory(c, pos);
					
					replayBuffer(c, pos + 1);
					addSessionAndRevisionFields(c);
				} else {
					addToBuffer(c, pos);
				}
			}
		} else {
			handleCommandWitoutHistory(c);
		}
	}
	
	void setChecker(FieldNameTool checker) {
		_checker = checker;
	}
	
	void setLimit(int limit) {
		_limit = limit;
	}
}
