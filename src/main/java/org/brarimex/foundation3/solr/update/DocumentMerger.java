/*
 * Merges an incoming document (next) with the stored one (prev) before indexing. A merger built by
 * newInstance first walks every field of next and removes forbidden names. For the other fields a
 * plain value means set, and a map's first entry picks the set, add, rem, inc or def handler, any
 * of which may rewrite the field or drop it from next. Afterwards it runs the configured default
 * rules per target field, each rule chain stopping at the first rule that fills its field. Context
 * carries both documents, the request context list and the request, shared by all these steps.
 */
package org.brarimex.foundation3.solr.update;

import static org.brarimex.foundation3.solr.update.UpdateProcessorHelper.addNativeToSif;
import static org.brarimex.foundation3.solr.update.UpdateProcessorHelper.clearIfEmpty;
import static org.brarimex.foundation3.solr.update.UpdateProcessorHelper.field;
import static org.brarimex.foundation3.solr.update.UpdateProcessorHelper.hasValues;
import static org.brarimex.foundation3.solr.update.UpdateProcessorHelper.toNative;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.update.AddUpdateCommand;
import org.brarimex.foundation3.solr.util.SolrDocumentBuilder;

public abstract class DocumentMerger {

  /**
   * Puts the previous values ahead of the new ones and counts after that, so the field stays only
   * if the command added something. With prev [a, b] and add c the count goes from 2 to 3, and the
   * field is kept as [a, b, c]. An add that converts to nothing leaves the count at 2, and the
   * field is dropped from next.
   */
  private static final CommandHandler ADD_COMMAND_HANDLER = new CommandHandler() {

    @Override
    public void handleCommand(final Context context, final SolrInputField sif,
        final Iterator<SolrInputField> sifIte, final Object val) {
      final SolrInputField oldSif = context.prev.get(sif.getName());

      if (hasValues(oldSif)) {
        sif.addValue(oldSif.getValue(), 1.0f);
      }

      final int count = sif.getValueCount();

      addNativeToSif(context.req, sif, val);

      if (sif.getValueCount() <= count) {
        sifIte.remove();
      }
    }

  };

  /**
   * Maps the command key of a field's map value to its handler; it is filled once in the static
   * block and only read afterwards.
   */
  private static final Map<String, CommandHandler> COMMAND_HANDLER_MAP = new HashMap<String, CommandHandler>();

  private static final String CONSTANT = "constant";

  private static final String CONTEXT = "context";

  /**
   * Sets the value only when prev has none for the field, and otherwise drops the field from next;
   * the field is also dropped when the value converts to nothing.
   */
  private static final CommandHandler DEF_COMMAND_HANDLER = new CommandHandler() {

    @Override
    public void handleCommand(final Context context, final SolrInputField sif,
        final Iterator<SolrInputField> sifIte, final Object val) {
      final SolrInputField oldSif = context.prev.get(sif.getName());

      if (hasValues(oldSif)) {
        sifIte.remove();

        return;
      }

      addNativeToSif(context.req, sif, val);

      if (sif.getValueCount() == 0) {
        sifIte.remove();
      }
    }

  };

  /**
   * Adds a numeric increment to the previous value, or stores the increment itself when prev has
   * no numeric value. The result type follows the increment: old 5 with a Long 3 gives 8L, and
   * with a Double 0.5 gives 5.5; any other Number type is added as int. A clear value, or one that
   * does not convert to a Number, drops the field.
   */
  private static final CommandHandler INC_COMMAND_HANDLER = new CommandHandler() {

    @Override
    public void handleCommand(final Context context, final SolrInputField sif,
        final Iterator<SolrInputField> sifIte, Object val) {
      if (SolrDocumentBuilder.isClear(val)) {
        sifIte.remove();

        return;
      }

      val = toNative(context.req, sif.getName(), val);

      if (!(val instanceof Number)) {
        sifIte.remove();

        return;
      }

      final SolrInputField oldSif = context.prev.get(sif.getName());

      if ((oldSif == null) || !(oldSif.getValue() instanceof Number)) {
        sif.setValue(val, 1.0f);
      } else {
        final Number oldVal = (Number) oldSif.getValue();
        Object result;

        if (val instanceof Long) {
          result = ((Long) val) + oldVal.longValue();
        } else if (val instanceof Float) {
          result = ((Float) val) + oldVal.floatValue();
        } else if (val instanceof Double) {
          result = ((Double) val) + oldVal.doubleValue();
        } else {
          result = ((Number) val).intValue() + oldVal.intValue();
        }

        sif.setValue(result, 1.0f);
      }
    }

  };

  private static final String NEXT = "next";

  private static final String PREVIOUS = "previous";

  /**
   * Uses the command's values as a filter and rebuilds the field from the previous values not in
   * it. Prev [a, b, c] with rem [b] yields [a, c], two values against three, so the field is kept.
   * Rem [x] leaves all three, so the field is dropped, as it is when the filter or prev is empty.
   */
  private static final CommandHandler REM_COMMAND_HANDLER = new CommandHandler() {

    @Override
    public void handleCommand(final Context context, final SolrInputField sif,
        final Iterator<SolrInputField> sifIte, final Object val) {
      addNativeToSif(context.req, sif, val);

      final Collection<Object> filter = sif.getValues();

      if ((filter == null) || (filter.size() == 0)) {
        sifIte.remove();

        return;
      }

      final SolrInputField oldSif = context.prev.get(sif.getName());

      if (!hasValues(oldSif)) {
        sifIte.remove();

        return;
      }

      sif.setValue(null, 1.0f);

      for (Object obj : oldSif) {
        if (!filter.contains(obj)) {
          sif.addValue(obj, 1.0f);
        }
      }

      if (sif.getValueCount() >= oldSif.getValueCount()) {
        sifIte.remove();
      } else {
        clearIfEmpty(sif);
      }
    }

  };

  /**
   * Replaces the field with the converted value, and clearIfEmpty handles a value that converts to
   * nothing; makeTop also uses it for plain, non-map values.
   */
  private static final CommandHandler SET_COMMAND_HANDLER = new CommandHandler() {

    @Override
    public void handleCommand(final Context context, final SolrInputField sif,
        final Iterator<SolrInputField> sifIte, final Object val) {
      addNativeToSif(context.req, sif, val);
      clearIfEmpty(sif);
    }

  };

  static {
    COMMAND_HANDLER_MAP.put("set", SET_COMMAND_HANDLER);
    COMMAND_HANDLER_MAP.put("add", ADD_COMMAND_HANDLER);
    COMMAND_HANDLER_MAP.put("rem", REM_COMMAND_HANDLER);
    COMMAND_HANDLER_MAP.put("inc", INC_COMMAND_HANDLER);
    COMMAND_HANDLER_MAP.put("def", DEF_COMMAND_HANDLER);
  }

  /**
   * Each argument whose value is a list becomes one rule chain for the field named by its key. The
   * inner keys constant, next, previous and context add rules in their listed order, and other
   * keys are ignored. For example, title: {next: name, constant: untitled} copies name into title
   * when name is non-empty and otherwise sets untitled. Null args, or arguments whose values are
   * not lists, add no rules.
   */
  public static DocumentMerger newInstance(final NamedList<Object> args) {
    final List<DocumentMerger> defaultValueFunctions = new ArrayList<DocumentMerger>();

    if (args != null) {
      for (Map.Entry<String, Object> entry : args) {
        final String name = entry.getKey();

        if (entry.getValue() instanceof NamedList<?>) {
          @SuppressWarnings("unchecked")
          final List<DocumentMerger> functions = new ArrayList<DocumentMerger>();

          for (Map.Entry<String, Object> e : (NamedList<Object>) entry
              .getValue()) {
            switch (e.getKey()) {
              case CONSTANT:
                functions.add(makeConstant(name, e.getValue()));
                break;
              case NEXT:
                functions.add(makeNext(name, e.getValue().toString()));
                break;
              case PREVIOUS:
                functions.add(makePrevious(name, e.getValue().toString()));
                break;
              case CONTEXT:
                functions.add(makeContext(name, e.getValue().toString()));
                break;
            }
          }

          defaultValueFunctions.add(makeChain(functions));
        }
      }
    }

    return makeTop(makeChain(defaultValueFunctions));
  }

  /**
   * Runs the functions in order and stops at the first that returns true. The chain itself always
   * returns false, so an outer chain of per-field chains runs every one of them.
   */
  private static DocumentMerger makeChain(final List<DocumentMerger> functions) {
    return new DocumentMerger() {

      @Override
      boolean merge(final Context c) {
        for (final DocumentMerger f : functions) {
          if (f.merge(c)) {
            break;
          }
        }

        return false;
      }

    };
  }

  /**
   * Always fills name with the value and ends its chain.
   */
  private static DocumentMerger makeConstant(final String name,
      final Object value) {
    return new DocumentMerger() {

      @Override
      boolean merge(final Context c) {
        final SolrInputField sif = field(c.next, name, null);

        addNativeToSif(c.req, sif, value);
        clearIfEmpty(sif);

        return true;
      }

    };
  }

  /**
   * Reads the value stored under field in the request context; when it is absent, it returns false
   * so the chain's next rule is tried.
   */
  private static DocumentMerger makeContext(final String name,
      final String field) {
    return new DocumentMerger() {

      @Override
      boolean merge(final Context c) {
        final Object val = c.cont.get(field);

        if (val == null) {
          return false;
        }

        final SolrInputField sif = field(c.next, name, null);

        addNativeToSif(c.req, sif, val);
        clearIfEmpty(sif);

        return true;
      }

    };
  }

  /**
   * Copies a non-empty incoming field under name. When name and field are the same, the incoming
   * value already stands, so the rule only ends the chain.
   */
  private static DocumentMerger makeNext(final String name, final String field) {
    return new DocumentMerger() {

      @Override
      boolean merge(final Context c) {
        final SolrInputField s = c.next.getField(field);

        if (SolrDocumentBuilder.isEmpty(s)) {
          return false;
        }

        if (!StringUtils.equals(name, field)) {
          final SolrInputField sif = field(c.next, name, null);

          addNativeToSif(c.req, sif, s);
          clearIfEmpty(sif);
        }

        return true;
      }

    };
  }

  /**
   * Uses a non-empty stored field. With equal names it removes name from next, leaving the
   * incoming document without that field; otherwise it copies the stored values under name.
   */
  private static DocumentMerger makePrevious(final String name,
      final String field) {
    return new DocumentMerger() {

      @Override
      boolean merge(final Context c) {
        final SolrInputField s = c.prev.getField(field);

        if (SolrDocumentBuilder.isEmpty(s)) {
          return false;
        }

        if (StringUtils.equals(name, field)) {
          c.next.removeField(name);
        } else {
          final SolrInputField sif = field(c.next, name, null);

          addNativeToSif(c.req, sif, s);
          clearIfEmpty(sif);
        }

        return true;
      }

    };
  }

  /**
   * Runs the commands before the defaults, so the rules see next after every handler has run.
   * Handlers get the iterator so they can drop the current field during the walk.
   */
  private static DocumentMerger makeTop(
      final DocumentMerger defaultValueFunction) {
    return new DocumentMerger() {

      @Override
      boolean merge(final Context c) {
        final Iterator<SolrInputField> ite = c.next.iterator();

        while (ite.hasNext()) {
          final SolrInputField sif = ite.next();

          if (FieldNameTool.FORBIDDEN.contains(sif.getName())) {
            ite.remove();
            continue;
          }

          final Object sifVal = sif.getValue();

          // The field is emptied before dispatch so each handler builds its value from scratch;
          // the original value stays in sifVal.
          sif.setValue(null, 1.0f);

          if (sifVal instanceof Map<?, ?>) {
            final Map<?, ?> cmdMap = (Map<?, ?>) sifVal;
            // Only the map's first entry is used; an empty map or an unknown key is rejected as a
            // bad request.
            final Map.Entry<?, ?> entry = cmdMap.isEmpty() ? null : cmdMap
                .entrySet().iterator().next();
            final CommandHandler handler = (entry == null) ? null
                : COMMAND_HANDLER_MAP.get(String.valueOf(entry.getKey()));

            if (handler == null) {
              throw new SolrException(SolrException.ErrorCode.BAD_REQUEST,
                  "Unknown or missing command for field " + sif.getName());
            }

            final Object val = entry.getValue();

            handler.handleCommand(c, sif, ite, val);
          } else {
            SET_COMMAND_HANDLER.handleCommand(c, sif, ite, sifVal);
          }
        }

        defaultValueFunction.merge(c);

        return false;
      }

    };
  }

  /**
   * The command's own document serves as prev, and the _payload_ document from its context serves
   * as next. A context without _command_ is rejected as a bad request.
   */
  void merge(final AddUpdateCommand cmd) {
    final SolrInputDocument prevDoc = cmd.getSolrInputDocument();
    final NamedList<Object> context = UpdateProcessorHelper
        .getContext(prevDoc);

    if (context.get("_command_") == null) {
      throw new SolrException(SolrException.ErrorCode.BAD_REQUEST,
          Messages.getString("DocumentMerger.0")); //$NON-NLS-1$
    }

    final Context c = new Context();

    c.cont = context;
    c.prev = prevDoc;
    c.next = (SolrInputDocument) context.get("_payload_");
    c.req = cmd.getReq();

    merge(c);
  }

  /**
   * Returns true when the merger has filled its target and an enclosing chain should stop.
   */
  abstract boolean merge(Context c);

  /**
   * Does the same as the command form, for callers that already hold the context, both documents
   * and the request.
   */
  void merge(final NamedList<Object> cont, final SolrInputDocument prev,
      final SolrInputDocument next, final SolrQueryRequest req) {
    final Context context = new Context();

    context.cont = cont;
    context.prev = prev;
    context.next = next;
    context.req = req;

    merge(context);
  }

  /**
   * Implementations may call remove on sifIte to drop the current field from next.
   */
  interface CommandHandler {
    void handleCommand(Context context, SolrInputField sif,
        Iterator<SolrInputField> sifIte, Object val);
  }

  /**
   * cont is the request context list, next is the incoming document that merging rewrites, and
   * prev is the stored document, which the code here only reads.
   */
  static class Context {
    NamedList<Object> cont;

    SolrInputDocument next;

    SolrInputDocument prev;

    SolrQueryRequest req;
  }

}
