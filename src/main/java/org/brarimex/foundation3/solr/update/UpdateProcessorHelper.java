/*
 * Static helpers that update processors use to read typed settings from documents and NamedLists,
 * to build and fill SolrInputFields, and to compare field values. The typed getters share one
 * unwrapping path: with a name they look the entry up in a SolrInputDocument, NamedList or
 * SolrDocument, then unwrap a SolrInputField to its value, then convert; a missing entry gives
 * null, -1 or false. The field builders get or create the named field on the document and then
 * replace or append values, converting through the schema field type where toNative is used. The
 * deprecated Function constants turn values into text with a pooled formatter and feed
 * addProcessedValue.
 */
package org.brarimex.foundation3.solr.update;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.util.ReusableComponents;
import org.brarimex.foundation3.solr.util.TextFormatter;
import org.brarimex.foundation3.solr.util.UniqueIdentifier;

/**
 * <code>UpdateProcessorHelper</code> is utility used by update processors.
 */
class UpdateProcessorHelper {

    /**
     * Borrows ReusableComponents in try-with-resources so the pooled formatter is closed after
     * each call, and returns the text produced by the CLEAN action; val must be non-null, which
     * addProcessedValue ensures.
     */
    @Deprecated
    static final Function<Object, Object> CLEAN_FUNCTION = new Function<Object, Object>() {
        @Override
        public Object apply(Object val) {
            try (ReusableComponents r = ReusableComponents.instance()) {
                return r.formatter().add(val.toString(), TextFormatter.FormatAction.CLEAN).toText();
            }
        }
    };

    @Deprecated
    static final Function<Object, Object> FORM_FUNCTION = new Function<Object, Object>() {
        @Override
        public Object apply(Object val) {
            return val.toString();
        }
    };

    /**
     * Returns an Integer: the length of the formatter's internal form after cleaning, not the
     * length of its text output.
     */
    @Deprecated
    static final Function<Object, Object> LENGTH_FUNCTION = new Function<Object, Object>() {
        @Override
        public Object apply(Object val) {
            try (ReusableComponents r = ReusableComponents.instance()) {
                return r.formatter().add(val.toString(), TextFormatter.FormatAction.CLEAN).internal().length();
            }
        }
    };

    /**
     * Same as CLEAN_FUNCTION but applies the FORMAT action.
     */
    @Deprecated
    static final Function<Object, Object> RAW_FUNCTION = new Function<Object, Object>() {
        @Override
        public Object apply(Object val) {
            try (ReusableComponents r = ReusableComponents.instance()) {
            	return r.formatter().add(val.toString(), TextFormatter.FormatAction.FORMAT).toText();
            }
        }
    };

    /**
     * A SolrInputField is unwrapped to its value and an Iterable is iterated; any other value
     * becomes a one-shot iterator that yields it once, or yields nothing when it is null or the
     * empty string. So null, "" and an empty list all count as having no values.
     */
    private static Iterator<?> getIterator(Object value) {
        if (value instanceof SolrInputField) {
            return getIterator(((SolrInputField) value).getValue());
        } else if (value instanceof Iterable) {
            return ((Iterable) value).iterator();
        }
        return new Iterator<Object>() {

            boolean _pending = (value != null && !"".equals(value));

            @Override
            public boolean hasNext() {
                return _pending;
            }

            @Override
            public Object next() {
                _pending = false;
                return value;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Appends rather than replaces: nested iterables are flattened, null and "" leaves are
     * skipped, and each leaf is converted by the schema type of sif's field; leaves that convert
     * to null are dropped.
     */
    static void addNativeToSif(SolrQueryRequest req, SolrInputField sif, Object val) {
        if (val != null) {
            if (val instanceof Iterable) {
                for (Object obj : (Iterable) val) {
                    addNativeToSif(req, sif, obj);
                }
            } else if (!"".equals(val)) {
                val = toNative(req, sif.getName(), val);
                if (val != null) {
                    sif.addValue(val, 1.0f);
                }
            }
        }
    }

    /**
     * Does nothing when tool.isNone(). Otherwise temp is reused as scratch space: it is reset,
     * filled with the processed values, and its value is handed to tool.setField only when at
     * least one value was produced.
     */
    @Deprecated
    static void addProcessedValue(SolrInputDocument doc, String contextValue, SolrInputField temp, StringBuilder builder, FieldNameTool tool, Object value, Function<Object, Object> processor) {
        if (!tool.isNone()) {
            // Clearing first keeps values from an earlier call on the shared temp out of this
            // result.
            temp.setValue(null, 1.0F);
            addProcessedValue(builder, temp, value, processor);
            if (temp.getValueCount() != 0) {
                tool.setField(doc, builder, contextValue, temp.getValue());
            }
        }
    }

    /**
     * Flattens nested iterables, applies processor to each non-null leaf and adds every non-null
     * result to sif.
     */
    @Deprecated
    static void addProcessedValue(StringBuilder builder, SolrInputField sif, Object val, Function<Object, Object> processor) {
        if (val != null) {
            if (val instanceof Iterable) {
                for (Object obj : (Iterable) val) {
                    addProcessedValue(builder, sif, obj, processor);
                }
            } else {
                val = processor.apply(val);
                if (val != null) {
                    sif.addValue(val, 1.0F);
                }
            }
        }
    }

    /**
     * A field with no values gets a single empty string, so the field stays present with an empty
     * value.
     */
    static void clearIfEmpty(SolrInputField sif) {
        if (sif.getValueCount() == 0) {
            sif.setValue("", 1.0F);
        }
    }

    /**
     * Gets or creates the named field and replaces all its values with val.
     */
    static SolrInputField field(SolrInputDocument doc, String name, Object val) {
        SolrInputField sif = doc.getField(name);
        if (sif == null) {
            sif = new SolrInputField(name);
            doc.put(name, sif);
        }
        sif.setValue(val, 1.0F);
        return sif;
    }

    /**
     * Compares values pairwise in order and is true only when both sides run out together.
     * Examples: "x" and ["x"] are equal, ["a","b"] and ["a"] are not, and null equals "".
     */
    static boolean fieldValuesEqual(Object obj1, Object obj2) {
        Iterator<?> ite1 = getIterator(obj1);
        Iterator<?> ite2 = getIterator(obj2);
        while (ite1.hasNext() && ite2.hasNext()) {
            if (!ite1.next().equals(ite2.next())) {
                return false;
            }
        }

        return (!ite1.hasNext() && !ite2.hasNext());
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so "1" or "yes" give false, as
     * does a missing entry.
     */
    static boolean getBoolValue(Object obj, String name) {
        if (obj == null) {
            return false;
        }

        if (name != null) {
            if (obj instanceof SolrInputDocument) {
                return getBoolValue(((SolrInputDocument) obj).getField(name), null);
            } else if (obj instanceof NamedList) {
                return getBoolValue(((NamedList) obj).get(name), null);
            } else if (obj instanceof SolrDocument) {
                return getBoolValue(((SolrDocument) obj).getFieldValue(name), null);
            }
        }

        if (obj instanceof SolrInputField) {
            return getBoolValue(((SolrInputField) obj).getValue(), null);
        } else if (obj instanceof Boolean) {
            return (Boolean) obj;
        }

        try {
            return Boolean.parseBoolean(obj.toString());            
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses the cloud collection name and falls back to the core name when it is empty, as on a
     * core without a collection.
     */
    static String getCollectionName(SolrQueryRequest req) {
        String result = req.getCore().getCoreDescriptor().getCollectionName();
        if (StringUtils.isEmpty(result)) {
            result = req.getCore().getName();
        }
        return result;
    }

    /**
     * A map value on "_context_" is reduced to its first value before the NamedList check. The
     * result is never null: when nothing usable is found, a new empty NamedList is returned that
     * is not attached to doc.
     */
    static NamedList<Object> getContext(SolrInputDocument doc) {

        NamedList<Object> context = null;

        Object contextObj = doc.getFieldValue("_context_");
        if (contextObj instanceof Map) {
            contextObj = ((Map)contextObj).values().iterator().next();
        }
        if (contextObj instanceof NamedList) {
            context = (NamedList) contextObj;
        }

        if (context == null) {
            context = new NamedList<>();
        }

        return context;
    }

    /**
     * -1 marks missing or unparsable input, so an explicit -1 looks the same. Numbers are
     * truncated by intValue, so 2.9 gives 2, while the string "2.9" fails parseInt and gives -1.
     */
    static int getIntValue(Object obj, String name) {
        if (obj == null) {
            return -1;
        }

        if (name != null) {
            if (obj instanceof SolrInputDocument) {
                return getIntValue(((SolrInputDocument) obj).getField(name), null);
            } else if (obj instanceof NamedList) {
                return getIntValue(((NamedList) obj).get(name), null);
            } else if (obj instanceof SolrDocument) {
                return getIntValue(((SolrDocument) obj).getFieldValue(name), null);
            }
        }

        if (obj instanceof SolrInputField) {
            return getIntValue(((SolrInputField) obj).getValue(), null);
        } else if (obj instanceof Number) {
            return ((Number)obj).intValue();
        }

        try {
            return Integer.parseInt(obj.toString());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Null when the entry is missing or Locale.makeLocale throws on the string.
     */
    static Locale getLocaleValue(Object obj, String name) {
        String str = getStringValue(obj, name);
        if (str != null) {
            try {
                return Locale.makeLocale(str);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * removeAll takes the named entries out of args, so a second call with the same name returns
     * an empty map. NamedList entries map each key to the string of its value, and List entries
     * map each string to itself; later keys overwrite earlier ones. Example: an entry {a:"b"} plus
     * a list ["c"] gives {a=b, c=c}.
     */
    static Map<String, String> getMapping(NamedList<Object> args, String name) {
        Map<String, String> map = new HashMap<String, String>();
        if (args == null) {
            return map;
        }

        List<Object> m = args.removeAll(name);
        if (m != null) {
            for (Object object : m) {
                if (object instanceof NamedList) {
                    NamedList<Object> internal = (NamedList<Object>) object;
                    for (Map.Entry<String, Object> entry : internal) {
                        map.put(entry.getKey(), entry.getValue().toString());
                    }
                   
                } else if (object instanceof List) {
                    List<Object> internal = (List<Object>) object;
                    for (Object entry : internal) {
                        String str = entry.toString();
                        map.put(str, str);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Null only for a missing entry; otherwise the value's toString, so a multi-valued field
     * yields the text of its collection, such as "[a, b]".
     */
    static String getStringValue(Object obj, String name) {
        if (obj == null) {
            return null;
        }

        if (name != null) {
            if (obj instanceof SolrInputDocument) {
                return getStringValue(((SolrInputDocument) obj).getField(name), null);
            } else if (obj instanceof NamedList) {
                return getStringValue(((NamedList) obj).get(name), null);
            } else if (obj instanceof SolrDocument) {
                return getStringValue(((SolrDocument) obj).getFieldValue(name), null);
            }
        }

        if (obj instanceof SolrInputField) {
            return getStringValue(((SolrInputField) obj).getValue(), null);
        }
        return obj.toString();
    }

    /**
     * Null when the entry is missing or the string cannot be set on a new UniqueIdentifier.
     */
    static UniqueIdentifier getUniqueIdentifierValue(Object obj, String name) {
        String str = getStringValue(obj, name);
        if (str != null) {
            try {
                return UniqueIdentifier.newInstance().set(str);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    static boolean hasValues(SolrInputField sif) {
        return (sif != null && sif.getValueCount() > 0);
    }

    /**
     * Unlike field, existing values are kept and def is set only when the field has none.
     */
    static SolrInputField initField(SolrInputDocument doc, String name, Object def) {
        SolrInputField sif = doc.getField(name);
        if (sif == null) {
            sif = new SolrInputField(name);
            doc.put(name, sif);
        }
        if (sif.getValueCount() == 0) {
            sif.setValue(def, 1.0F);
        }
        return sif;
    }

    /**
     * Gets or creates the named field, makes its value a List (a new one with capacity 3 when it
     * had none) and returns the list it installed as the field's value.
     */
    static List<Object> initListField(SolrInputDocument doc, String name) {

        SolrInputField sif = doc.getField(name);
        if (sif == null) {
            sif = new SolrInputField(name);
            doc.put(name, sif);
        }

        List<Object> values = (List<Object>) sif.getValues();
        if (values == null) {
            values = new ArrayList<Object>(3);
        }
        sif.setValue(values, 1.0F);

        return values;
    }

    /**
     * Looks up the schema field by name and lets its field type convert obj to its native value.
     */
    static Object toNative(SolrQueryRequest req, String name, Object obj) {
        return req.getSchema().getField(name).getType().toNativeType(obj);
    }
}
