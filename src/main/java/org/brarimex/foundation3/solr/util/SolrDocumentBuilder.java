/*
 * Builds a SolrInputDocument through chained calls, and also serves as a set of static helpers for
 * copying, emptiness tests and conversion between Solr document types. Request options such as q,
 * fq, rows, start, return fields, revision commands and binary history are not stored as plain
 * fields. They go into a NamedList held in the reserved "_context_" field, which initContext
 * creates on first use. Sort clauses are kept in _sortClauses and rewritten into the "sort" field
 * after every change. build() hands the current document to the caller and starts an empty one.
 */
package org.brarimex.foundation3.solr.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.util.BytesRef;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.common.util.NamedList;
import org.brarimex.foundation3.solr.model.update.CommandEnum;
import org.brarimex.foundation3.solr.model.update.RevisionCommand;
import org.brarimex.foundation3.solr.model.update.RevisionDocumentHolder;

public class SolrDocumentBuilder {
	/**
	 * Scratch buffer shared by appendAttribute, appendAttributes and serializeSorts; each use
	 * resets it with setLength(0), so no text carries over between calls.
	 */
	private StringBuilder _builder;
	private SolrInputDocument _doc;
	/**
	 * Null means no sort is set; removeSort sets it back to null when the last clause goes, so
	 * serializeSorts then removes the "sort" field.
	 */
	private List<SolrQuery.SortClause> _sortClauses;

	/**
	 * Copies recursively: fields, NamedLists, collections and maps get new containers, and any
	 * other value is returned as the same object. SolrInputDocument is tested before Map because
	 * it is also a Map; otherwise it would come back as a LinkedHashMap. Any Collection comes back
	 * as an ArrayList in iteration order, so a Set is returned as a List.
	 */
	public static Object deepCopy(Object obj) {
		if (obj instanceof SolrInputDocument) {
			SolrInputDocument doc = (SolrInputDocument) obj;
			SolrInputDocument clone = new SolrInputDocument();
			for (Map.Entry<String, SolrInputField> fieldEntry : doc.entrySet()) {
				// Each field goes through the SolrInputField branch, so the clone shares no field
				// objects with the source.
				clone.put(fieldEntry.getKey(), (SolrInputField) deepCopy(fieldEntry.getValue()));
			}
			clone.setDocumentBoost(doc.getDocumentBoost());
			if (doc.hasChildDocuments()) {
				for (SolrInputDocument child : doc.getChildDocuments()) {
					clone.addChildDocument((SolrInputDocument) deepCopy(child));
				}
			}
			return clone;
		} else if (obj instanceof SolrInputField) {
			SolrInputField sif = (SolrInputField) obj;
			SolrInputField clone = new SolrInputField(sif.getName());
			// The field value is copied too, so a multi-valued field holding a list gets a new
			// ArrayList; the boost is kept.
			clone.setValue(deepCopy(sif.getValue()), sif.getBoost());
			return clone;
		} else if (obj instanceof NamedList) {
			NamedList<?> list = (NamedList) obj;
			NamedList<Object> result = new NamedList<Object>(list.size());
			for (int i = 0; i < list.size(); i++) {
				String key = list.getName(i);
				Object val = list.getVal(i);
				result.add(key, deepCopy(val));
			}
			return result;
		} else if (obj instanceof Collection) {
			Collection<?> coll = (Collection<?>) obj;
			List<Object> result = new ArrayList<Object>(coll.size());
			for (Object o : coll) {
				result.add(deepCopy(o));
			}
			return result;
		} else if (obj instanceof Object[]) {
			Object[] arr = (Object[]) obj;
			Object[] result = new Object[arr.length];
			System.arraycopy(arr, 0, result, 0, arr.length);
			return result;
		} else if (obj instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) obj;
			Map<Object, Object> result = new LinkedHashMap<Object, Object>();
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				result.put(deepCopy(entry.getKey()), deepCopy(entry.getValue()));
			}
			return result;
		}
		return obj;
	}

	/**
	 * Unlike isEmpty, the empty string counts here: ["", null] is clear, ["a"] is not, and an
	 * empty iterable is clear. A SolrInputField is tested by its value, ahead of the Iterable
	 * branch that would otherwise walk the field itself.
	 */
	public static boolean isClear(Object obj) {
		if (obj == null) {
			return true;
		} else if (obj instanceof SolrInputField) {
			return isClear(((SolrInputField) obj).getValue());
		} else if (obj instanceof Iterable) {
			for (Object object : (Iterable<?>) obj) {
				if (!isClear(object)) {
					return false;
				}
			}
			return true;
		} else {
			return "".equals(obj);
		}
	}

	/**
	 * Only null, or an iterable holding nothing but empties, is empty; "" is not. So add("x", "")
	 * stores "", while add("x", null) stores nothing.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		} else if (obj instanceof SolrInputField) {
			return isEmpty(((SolrInputField) obj).getValue());
		} else if (obj instanceof Iterable) {
			for (Object object : (Iterable<?>) obj) {
				if (!isEmpty(object)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public static SolrDocumentBuilder newInstance() {
		return new SolrDocumentBuilder(new SolrInputDocument());
	}

	/**
	 * A passed SolrInputDocument is wrapped without copying, so changes made through the builder
	 * show in the caller's document. Other objects are converted by the BinderHolder binder.
	 */
	public static SolrDocumentBuilder newInstance(Object doc) {
		if (doc == null) {
			throw new IllegalArgumentException();
		} else if (doc instanceof SolrInputDocument) {
			return new SolrDocumentBuilder((SolrInputDocument) doc);
		}
		return new SolrDocumentBuilder(BinderHolder.get().toSolrInputDocument(doc));
	}

	/**
	 * Field values are passed by reference, boosts are dropped, and child documents are converted
	 * recursively.
	 */
	public static SolrDocument toSolrDocument(SolrInputDocument d) {
		SolrDocument doc = new SolrDocument();
		for (SolrInputField field : d) {
			doc.setField(field.getName(), field.getValue());
		}
		if (d.getChildDocuments() != null) {
			for (SolrInputDocument in : d.getChildDocuments()) {
				doc.addChildDocument(toSolrDocument(in));
			}
		}
		return doc;
	}

	/**
	 * Every field gets boost 1.0; child documents are not carried over.
	 */
	public static SolrInputDocument toSolrInputDocument(SolrDocument d) {
		SolrInputDocument doc = new SolrInputDocument();
		for (String name : d.getFieldNames()) {
			doc.addField(name, d.getFieldValue(name), 1.0f);
		}
		return doc;
	}

	SolrDocumentBuilder(SolrInputDocument doc) {
		_doc = doc;
	}

	/**
	 * putAll replaces same-named fields rather than merging their values, and only the field
	 * entries are taken over, not child documents. Other objects are converted by the binder and
	 * then added through this same method.
	 */
	public SolrDocumentBuilder add(Object obj) {
		if (obj instanceof SolrInputDocument) {
			_doc.putAll((SolrInputDocument) obj);
		} else if (obj instanceof SolrInputField) {
			SolrInputField sif = (SolrInputField) obj;
			_doc.put(sif.getName(), sif);
		} else {
			add(BinderHolder.get().toSolrInputDocument(obj));
		}
		return this;
	}

	/**
	 * Appends rather than replaces: add("tag", "a") then add("tag", "b") leaves tag with values
	 * [a, b]. A SolrInputField argument is unwrapped so a field never ends up nested inside
	 * another field.
	 */
	public SolrDocumentBuilder add(String name, Object value) {
		if (!isEmpty(value)) {
			SolrInputField sif = _doc.get(name);
			if (sif == null) {
				sif = new SolrInputField(name);
				_doc.put(name, sif);
			}
			if (value instanceof SolrInputField) {
				value = ((SolrInputField) value).getValue();
			}
			sif.addValue(value, 1.0f);
		}
		return this;
	}

	/**
	 * Collections and arrays are walked recursively, so nested lists are flattened; values of any
	 * other type are ignored.
	 */
	public SolrDocumentBuilder addChild(Object obj) {
		if (obj instanceof SolrInputDocument) {
			_doc.addChildDocument((SolrInputDocument) obj);
		} else if (obj instanceof Collection) {
			for (Object o : (Collection<?>) obj) {
				addChild(o);
			}
		} else if (obj instanceof Object[]) {
			for (Object o : (Object[]) obj) {
				addChild(o);
			}
		}
		return this;
	}

	public SolrDocumentBuilder addCurrentHistoryField() {
		addReturnField("_current_");
		return this;
	}

	public SolrDocumentBuilder addFilterQueries(Collection<String> fq) {
		return addToContext("fq", fq);
	}

	public SolrDocumentBuilder addFilterQueries(String... fq) {
		return addToContext("fq", fq);
	}

	public SolrDocumentBuilder addFilterQuery(String fq) {
		return addToContext("fq", fq);
	}

	/**
	 * Goes through initHistoryList, so a revision number or session string held in "_value_" is
	 * replaced by a new history list before appending.
	 */
	public SolrDocumentBuilder addHistoryValue(Object obj) {
		NamedList<Object> c = initContext();
		List<ByteBuffer> list = initHistoryList(c);
		addHistoryToList(list, obj);
		return this;
	}

	/**
	 * Matches on the sort field name and replaces the clause in place, so its priority is kept:
	 * [date desc, id asc] updated with date asc gives [date asc, id asc].
	 */
	public SolrDocumentBuilder addOrUpdateSort(SolrQuery.SortClause sortClause) {
		if (_sortClauses != null) {
			for (int index = 0; index < _sortClauses.size(); index++) {
				SolrQuery.SortClause existing = _sortClauses.get(index);
				if (existing.getItem().equals(sortClause.getItem())) {
					_sortClauses.set(index, sortClause);
					serializeSorts();
					return this;
				}
			}
		}
		return addSort(sortClause);
	}

	public SolrDocumentBuilder addOrUpdateSort(String field, SolrQuery.ORDER order) {
		return addOrUpdateSort(new SolrQuery.SortClause(field, order));
	}

	public SolrDocumentBuilder addReturnField(String field) {
		return addToContext("_return_", field);
	}

	public SolrDocumentBuilder addReturnFields(Collection<String> fields) {
		return addToContext("_return_", fields);
	}

	public SolrDocumentBuilder addReturnFields(String... fields) {
		return addToContext("_return_", fields);
	}

	public SolrDocumentBuilder addSort(SolrQuery.SortClause sortClause) {
		if (_sortClauses == null) {
			_sortClauses = new ArrayList<SolrQuery.SortClause>();
		}
		_sortClauses.add(sortClause);
		serializeSorts();
		return this;
	}

	public SolrDocumentBuilder addSort(String field, SolrQuery.ORDER order) {
		return addSort(new SolrQuery.SortClause(field, order));
	}

	/**
	 * NamedList allows repeated names, so each call adds another entry; two addFilterQuery calls
	 * give two "fq" entries. setInContext keeps only one.
	 */
	public SolrDocumentBuilder addToContext(String name, Object obj) {
		NamedList<Object> c = initContext();
		c.add(name, obj);
		return this;
	}

	/**
	 * NamedList.get returns the first entry with that name, so a name already present with a null
	 * value counts as unset and a second entry is added.
	 */
	public SolrDocumentBuilder addToContextIfNotSet(String name, Object obj) {
		NamedList<Object> c = initContext();
		if (c.get(name) == null) {
			c.add(name, obj);
		}
		return this;
	}

	/**
	 * The current field value is read as text, AttributeFieldHelper appends the key and value, and
	 * the result is written back as one string value. The field is created only when the combined
	 * text is not empty.
	 */
	public SolrDocumentBuilder appendAttribute(String name, String key, String value) {
		SolrInputField sif = _doc.get(name);
		if (_builder == null) {
			_builder = new StringBuilder();
		} else {
			_builder.setLength(0);
		}
		if (sif != null && sif.getValue() != null) {
			_builder.append(sif.getValue());
		}
		AttributeFieldHelper.append(_builder, key, value);
		if (_builder.length() > 0) {
			if (sif == null) {
				sif = new SolrInputField(name);
				_doc.put(name, sif);
			}
			sif.setValue(_builder.toString(), 1.0f);
		}
		return this;
	}

	public SolrDocumentBuilder appendAttributes(String name, Map<String, String> attributes) {
		SolrInputField sif = _doc.get(name);
		if (_builder == null) {
			_builder = new StringBuilder();
		} else {
			_builder.setLength(0);
		}
		if (sif != null && sif.getValue() != null) {
			_builder.append(sif.getValue());
		}
		AttributeFieldHelper.append(_builder, attributes);
		if (_builder.length() > 0) {
			if (sif == null) {
				sif = new SolrInputField(name);
				_doc.put(name, sif);
			}
			sif.setValue(_builder.toString(), 1.0f);
		}
		return this;
	}

	/**
	 * The returned document is detached from the builder, so later calls do not change it;
	 * _sortClauses and _builder stay as they were.
	 */
	public SolrInputDocument build() {
		SolrInputDocument doc = _doc;
		_doc = new SolrInputDocument();
		return doc;
	}

	/**
	 * Also removes "_context_" and "sort", but _sortClauses is left as it is.
	 */
	public SolrDocumentBuilder clear() {
		_doc.clear();
		return this;
	}

	/**
	 * Removing "_value_" means no revision, session or history left by an earlier command travels
	 * with this one.
	 */
	public SolrDocumentBuilder commandAdd() {
		setInContext("_command_", RevisionCommand.ADD.param());
		return removeFromContext("_value_");
	}

	/**
	 * The list is stored first and filled afterwards; because the context holds the same list
	 * object, the added entries appear in it.
	 */
	public SolrDocumentBuilder commandAddWithHistory(Object history) {
		setInContext("_command_", RevisionCommand.ADD.param());
		List<ByteBuffer> list = new ArrayList<ByteBuffer>();
		setInContext("_value_", list);
		addHistoryToList(list, history);
		return this;
	}

	public SolrDocumentBuilder commandDelete() {
		setInContext("_command_", RevisionCommand.DELETE.param());
		return removeFromContext("_value_");
	}

	public SolrDocumentBuilder commandDeleteRevision(int revision) {
		setInContext("_command_", RevisionCommand.DELETE.param());
		return setInContext("_value_", revision);
	}

	public SolrDocumentBuilder commandRemove() {
		setInContext("_command_", RevisionCommand.REMOVE.param());
		return removeFromContext("_value_");
	}

	public SolrDocumentBuilder commandRemoveSession(String session) {
		setInContext("_command_", RevisionCommand.REMOVE.param());
		return setInContext("_value_", session);
	}

	public SolrDocumentBuilder commandRollback() {
		setInContext("_command_", RevisionCommand.ROLLBACK.param());
		return removeFromContext("_value_");
	}

	public SolrDocumentBuilder commandRollbackRevision(int revision) {
		setInContext("_command_", RevisionCommand.ROLLBACK.param());
		return setInContext("_value_", revision);
	}

	public SolrInputDocument copy() {
		return (SolrInputDocument) deepCopy(_doc);
	}

	public SolrDocumentBuilder disableFreshSearcher() {
		return removeFromContext("_fresh_");
	}

	public SolrDocumentBuilder disableNoAutoUid() {
		return removeFromContext("_nouid_");
	}

	public SolrDocumentBuilder enableFreshSearcher() {
		return setInContext("_fresh_", true);
	}

	public SolrDocumentBuilder enableNoAutoUid() {
		return setInContext("_nouid_", true);
	}

	public SolrInputDocument get() {
		return _doc;
	}

	/**
	 * Unlike initContext, this never creates the context and returns null if none is set yet.
	 */
	public NamedList<Object> getContext() {
		SolrInputField sif = _doc.get("_context_");
		if (sif != null) {
			return (NamedList<Object>) sif.getValue();
		}
		return null;
	}

	public SolrInputField getField(String name) {
		return _doc.get(name);
	}

	/**
	 * Returns null when "_value_" holds a revision number or session string instead of a history
	 * list.
	 */
	public List<ByteBuffer> getHistory() {
		NamedList<Object> c = getContext();
		if (c != null) {
			Object listObj = c.get("_value_");
			if (listObj instanceof List) {
				return (List<ByteBuffer>) listObj;
			}
		}
		return null;
	}

	public Object getValue(String name) {
		SolrInputField sif = _doc.get(name);
		if (sif == null) {
			return null;
		}
		return sif.getValue();
	}

	public Collection<Object> getValues(String name) {
		SolrInputField sif = _doc.get(name);
		if (sif == null) {
			return null;
		}
		return sif.getValues();
	}

	public boolean hasValue(String name) {
		return !isEmpty(_doc.get(name));
	}

	/**
	 * Entries with a null key are dropped, and null or empty fields become explicit "" values,
	 * which isClear and purge then treat as clear.
	 */
	public SolrDocumentBuilder nullToClear() {
		for (Iterator<Map.Entry<String, SolrInputField>> ite = _doc.entrySet().iterator(); ite.hasNext();) {
			Map.Entry<String, SolrInputField> next = ite.next();
			String key = next.getKey();
			if (key == null) {
				ite.remove();
			} else {
				SolrInputField value = next.getValue();
				if (value == null) {
					value = new SolrInputField(key);
					value.setValue("", 1.0f);
					// Replaces the value of a key that already exists, so the map gains no new key
					// while it is being iterated.
					_doc.put(key, value);
				} else if (isEmpty(value.getValue())) {
					value.setValue("", 1.0f);
				}
			}
		}
		return this;
	}

	/**
	 * An empty context is removed as well, because an empty NamedList iterates nothing and so
	 * counts as clear.
	 */
	public SolrDocumentBuilder purge() {
		for (Iterator<Map.Entry<String, SolrInputField>> ite = _doc.entrySet().iterator(); ite.hasNext();) {
			Map.Entry<String, SolrInputField> next = ite.next();
			if (next.getKey() == null || isClear(next.getValue())) {
				ite.remove();
			}
		}
		return this;
	}

	public SolrDocumentBuilder remove(String name) {
		_doc.removeField(name);
		return this;
	}

	public SolrDocumentBuilder removeContext() {
		return remove("_context_");
	}

	/**
	 * Creates the context through initContext if it is missing, so calling this on a bare document
	 * adds an empty "_context_" field.
	 */
	public SolrDocumentBuilder removeFromContext(String name) {
		NamedList<Object> c = initContext();
		removeFromContext(name, c);
		return this;
	}

	public SolrDocumentBuilder removeId(String id) {
		return remove("_id_");
	}

	public SolrDocumentBuilder removeSort(SolrQuery.SortClause sortClause) {
		return removeSort(sortClause.getItem());
	}

	public SolrDocumentBuilder removeSort(String itemName) {
		if (_sortClauses != null) {
			for (SolrQuery.SortClause existing : _sortClauses) {
				if (existing.getItem().equals(itemName)) {
					// Only the first match is removed; the break right after it stops the loop
					// before the iterator runs on the changed list.
					_sortClauses.remove(existing);
					if (_sortClauses.isEmpty()) {
						_sortClauses = null;
					}
					serializeSorts();
					break;
				}
			}
		}
		return this;
	}

	/**
	 * Replaces any existing values with whatever the command builds from the value.
	 */
	public SolrDocumentBuilder set(CommandEnum cmd, String name, Object value) {
		SolrInputField sif = _doc.get(name);
		if (sif == null) {
			sif = new SolrInputField(name);
			_doc.put(name, sif);
		}
		if (value instanceof SolrInputField) {
			value = ((SolrInputField) value).getValue();
		}
		sif.setValue(cmd.getAtomicField(value), 1.0f);
		return this;
	}

	public SolrDocumentBuilder set(Object obj) {
		clear();
		return add(obj);
	}

	/**
	 * Replaces all values, unlike add. There is no emptiness check, so set(name, null) leaves a
	 * field holding null.
	 */
	public SolrDocumentBuilder set(String name, Object value) {
		SolrInputField sif = _doc.get(name);
		if (sif == null) {
			sif = new SolrInputField(name);
			_doc.put(name, sif);
		}
		if (value instanceof SolrInputField) {
			value = ((SolrInputField) value).getValue();
		}
		sif.setValue(value, 1.0f);
		return this;
	}

	public SolrDocumentBuilder setClear(String name) {
		return set(name, "");
	}

	public SolrDocumentBuilder setContext(NamedList<Object> obj) {
		return set("_context_", obj);
	}

	public SolrDocumentBuilder setFilterQueries(Collection<String> fq) {
		return setInContext("fq", fq);
	}

	/**
	 * The array is wrapped in a List here, while setReturnFields(String...) stores the array
	 * itself.
	 */
	public SolrDocumentBuilder setFilterQueries(String... fq) {
		return setInContext("fq", Arrays.asList(fq));
	}

	public SolrDocumentBuilder setFilterQuery(String fq) {
		return setInContext("fq", fq);
	}

	public SolrDocumentBuilder setId(Object id) {
		return set("_id_", id);
	}

	/**
	 * Removes every entry with this name and then appends one, so exactly one remains and it moves
	 * to the end of the list.
	 */
	public SolrDocumentBuilder setInContext(String name, Object obj) {
		NamedList<Object> c = initContext();
		removeFromContext(name, c);
		c.add(name, obj);
		return this;
	}

	public SolrDocumentBuilder setQuery(String query) {
		return setInContext("q", query);
	}

	public SolrDocumentBuilder setReturnField(String field) {
		return setInContext("_return_", field);
	}

	public SolrDocumentBuilder setReturnFields(Collection<String> fields) {
		return setInContext("_return_", fields);
	}

	public SolrDocumentBuilder setReturnFields(String... fields) {
		return setInContext("_return_", fields);
	}

	public SolrDocumentBuilder setRevision(int revision) {
		return setInContext("_revision_", revision);
	}

	/**
	 * A count of zero or less removes the parameter instead of storing it; setStart follows the
	 * same rule.
	 */
	public SolrDocumentBuilder setRows(int start) {
		if (start > 0) {
			return setInContext("rows", start);
		}
		return removeFromContext("rows");
	}

	public SolrDocumentBuilder setSession(String session) {
		return setInContext("_session_", session);
	}

	public SolrDocumentBuilder setSort(SolrQuery.SortClause sortClause) {
		setSorts(null);
		return addSort(sortClause);
	}

	public SolrDocumentBuilder setSort(String field, SolrQuery.ORDER order) {
		return setSort(new SolrQuery.SortClause(field, order));
	}

	public SolrDocumentBuilder setSorts(List<SolrQuery.SortClause> value) {
		// a null list clears all sorts
		_sortClauses = value != null ? new ArrayList<SolrQuery.SortClause>(value) : null;
		serializeSorts();
		return this;
	}

	public SolrDocumentBuilder setStart(int start) {
		if (start > 0) {
			return setInContext("start", start);
		}
		return removeFromContext("start");
	}

	@Override
	public String toString() {
		return _doc.toString();
	}

	/**
	 * Byte sources are wrapped without copying, so later writes to the arrays show through. For a
	 * BytesRef with offset 2 and length 4, the buffer gets position 2 and limit 6. Collections and
	 * arrays are flattened, and other types are ignored.
	 */
	private void addHistoryToList(List<ByteBuffer> list, Object obj) {
		if (obj instanceof ByteBuffer) {
			list.add((ByteBuffer) obj);
		} else if (obj instanceof byte[]) {
			byte[] buf = (byte[]) obj;
			list.add(ByteBuffer.wrap((byte[]) obj, 0, buf.length));
		} else if (obj instanceof BytesRef) {
			BytesRef buf = (BytesRef) obj;
			list.add(ByteBuffer.wrap(buf.bytes, buf.offset, buf.length));
		} else if (obj instanceof RevisionDocumentHolder) {
			list.add(HistoryEncoder.encodeRevisionDocumentHolder((RevisionDocumentHolder) obj));
		} else if (obj instanceof Collection) {
			for (Object o : (Collection<?>) obj) {
				addHistoryToList(list, o);
			}
		} else if (obj instanceof Object[]) {
			for (Object o : (Object[]) obj) {
				addHistoryToList(list, o);
			}
		}
	}

	/**
	 * Callers change the returned NamedList directly, and the changes show in the document because
	 * the field holds that same object.
	 */
	private NamedList<Object> initContext() {
		SolrInputField sif = _doc.get("_context_");
		if (sif == null) {
			sif = new SolrInputField("_context_");
			_doc.put("_context_", sif);
		}
		Object value = sif.getValue();
		if (value == null) {
			value = new NamedList<Object>();
			sif.setValue(value, 1.0f);
		}
		return (NamedList<Object>) value;
	}

	private List<ByteBuffer> initHistoryList(NamedList<Object> c) {
		Object listObj = c.get("_value_");
		List<ByteBuffer> list = null;
		if (listObj instanceof List) {
			list = (List<ByteBuffer>) listObj;
		} else {
			list = new ArrayList<ByteBuffer>(3);
			// Clears any entries with a non-list value so that only the new list is left under
			// "_value_".
			removeFromContext("_value_", c);
			c.add("_value_", list);
		}
		return list;
	}

	private void removeFromContext(String name, NamedList<Object> c) {
		// Runs backwards so a removal does not shift entries not yet checked. For names [fq, q,
		// fq], index 2 and then index 0 are removed. A null name removes nothing.
		for (int i = c.size() - 1; i >= 0; i--) {
			if (name != null && name.equals(c.getName(i))) {
				c.remove(i);
			}
		}
	}

	/**
	 * Writes the clauses as "field order" pairs joined by commas, e.g. [date desc, id asc] becomes
	 * "date desc,id asc". When no clauses are left, the "sort" field is removed.
	 */
	private void serializeSorts() {
		if (_sortClauses != null && !_sortClauses.isEmpty()) {
			if (_builder == null) {
				_builder = new StringBuilder();
			} else {
				_builder.setLength(0);
			}
			for (SolrQuery.SortClause sortClause : _sortClauses) {
				if (_builder.length() > 0) {
					_builder.append(",");
				}
				_builder.append(sortClause.getItem());
				_builder.append(" ");
				_builder.append(sortClause.getOrder());
			}
			set("sort", _builder.toString());
		} else {
			remove("sort");
		}
	}
}
