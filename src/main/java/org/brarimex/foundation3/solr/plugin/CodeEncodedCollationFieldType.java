/*
 * Field type whose doc values hold ICU collation keys, so sorting follows the collation rules of a
 * locale derived from the field name. init reads an offset, a strength and five boolean collator
 * options from the schema arguments, removing each one before the base class sees the rest.
 * createFields adds the normal field and, when doc values are on, a sorted or sorted-set doc value
 * carrying the key of the value's text. Sort values are marshalled as Base64 text and decoded back
 * into the same bytes.
 */
package org.brarimex.foundation3.solr.plugin;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RawCollationKey;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.SortField;
import org.apache.lucene.uninverting.UninvertingReader;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.common.util.Base64;
import org.apache.solr.response.TextResponseWriter;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.brarimex.foundation3.solr.util.ComponentCache;
import org.brarimex.foundation3.solr.util.FieldUtils;

public class CodeEncodedCollationFieldType extends FieldType {

    public static final String CASE_ATTRIBUTE = "case";

    public static final String DECOMPOSITION_ATTRIBUTE = "decomposition";

    public static final Integer DEFAULT_OFFSET = 0;

    public static final String LOWER_ATTRIBUTE = "lower";

    public static final String NUMERIC_ATTRIBUTE = "numeric";

    public static final String OFFSET_ATTRIBUTE = "offset";

    public static final String SHIFT_ATTRIBUTE = "shift";

    public static final String STRENGTH_ATTRIBUTE = "strength";

    private static final String IDENTICAL = "identical";
    private static final String PRIMARY = "primary";
    private static final String QUATERNARY = "quaternary";
    private static final String SECONDARY = "secondary";
    private static final String TERTIARY = "tertiary";

    /**
     * Passed with the field name to FieldUtils.extractLocale to choose the locale; defaults to 0.
     */
    private int _offset;

    /**
     * Collator options fixed by init and reapplied to the collator each time a key is computed.
     */
    boolean _case;
    boolean _decomposition;
    boolean _lower;
    boolean _numeric;
    boolean _shift;
    int _strength;

    /**
     * Overridden with an empty body, so fields of this type undergo no schema-field checks here.
     */
    @Override
    public void checkSchemaField(SchemaField field) {
    }

    @Override
    public List<IndexableField> createFields(SchemaField field, Object value, float boost) {
        if (field.hasDocValues()) {
            List<IndexableField> fields = new ArrayList<>();
            fields.add(createField(field, value, boost));
            // The key is computed from value.toString(), so the value must be non-null whenever
            // doc values are enabled.
            BytesRef bytes = getCollationKey(field.getName(), value.toString());
            if (field.multiValued()) {
                fields.add(new SortedSetDocValuesField(field.getName(), bytes));
            } else {
                fields.add(new SortedDocValuesField(field.getName(), bytes));
            }
            return fields;
        } else {
            return Collections.singletonList(createField(field, value, boost));
        }
    }

    @Override
    public SortField getSortField(SchemaField field, boolean top) {
        // With doc values, the compared bytes are collation keys, so the order is the locale's
        // collation order rather than code point order.
        return getStringSort(field, top);
    }

    @Override
    public UninvertingReader.Type getUninversionType(SchemaField sf) {
        // Matches the two doc value kinds written in createFields: multi-valued fields use a
        // sorted set, single-valued fields a sorted value.
        if (sf.multiValued()) {
            return UninvertingReader.Type.SORTED_SET_BINARY;
        } else {
            return UninvertingReader.Type.SORTED;
        }
    }

    @Override
    public Object marshalSortValue(Object value) {
        if (null == value) {
            return null;
        }
        final BytesRef val = (BytesRef) value;
        // Encodes only the slice from offset to offset plus length, since a BytesRef may point
        // into a larger shared array.
        return Base64.byteArrayToBase64(val.bytes, val.offset, val.length);
    }

    @Override
    public Object unmarshalSortValue(Object input) {
        if (null == input) {
            return null;
        }
        final String val = (String) input;
        final byte[] bytes = Base64.base64ToByteArray(val);
        return new BytesRef(bytes);
    }

    @Override
    public void write(TextResponseWriter writer, String name, IndexableField f) throws IOException {
        // Responses show the stored string value, not the collation key.
        writer.writeStr(name, f.stringValue(), true);
    }

    private String getAttributeValue(Map<String, String> args, String key, String defaultVal) {
        String arg = args.remove(key);

        return arg != null ? arg : defaultVal;
    }

    /**
     * Only the opposite of the default, compared ignoring case, flips the result. Example: with
     * default false, "TRUE" gives true, but "yes" gives false.
     */
    private boolean getBoolAttributeValue(Map<String, String> args, String key, boolean defaultVal) {
        String arg = args.remove(key);

        if (arg != null) {
            return String.valueOf(!defaultVal).equalsIgnoreCase(arg) ? !defaultVal : defaultVal;
        } else {
            return defaultVal;
        }
    }

    private RuleBasedCollator getKey(String fieldName) {
        ULocale locale = FieldUtils.extractLocale(fieldName, _offset);
        return ComponentCache.getRuleBasedCollator(locale);
    }

    @Override
    protected void init(IndexSchema schema, Map<String, String> args) {
        String arg = getAttributeValue(args, OFFSET_ATTRIBUTE, DEFAULT_OFFSET.toString());

        // A non-numeric offset makes parseInt throw NumberFormatException while the schema loads.
        _offset = Integer.parseInt(arg);

        // A missing or unrecognised strength name falls back to primary.
        String strength = getAttributeValue(args, STRENGTH_ATTRIBUTE, PRIMARY);

        if (strength.equalsIgnoreCase(PRIMARY)) {
            _strength = Collator.PRIMARY;
        } else if (strength.equalsIgnoreCase(SECONDARY)) {
            _strength = Collator.SECONDARY;
        } else if (strength.equalsIgnoreCase(TERTIARY)) {
            _strength = Collator.TERTIARY;
        } else if (strength.equalsIgnoreCase(QUATERNARY)) {
            _strength = Collator.QUATERNARY;
        } else if (strength.equalsIgnoreCase(IDENTICAL)) {
            _strength = Collator.IDENTICAL;
        } else {
            _strength = Collator.PRIMARY;
        }

        _decomposition = getBoolAttributeValue(args, DECOMPOSITION_ATTRIBUTE, false);
        _shift = getBoolAttributeValue(args, SHIFT_ATTRIBUTE, false);
        _lower = getBoolAttributeValue(args, LOWER_ATTRIBUTE, false);
        _numeric = getBoolAttributeValue(args, NUMERIC_ATTRIBUTE, false);
        _case = getBoolAttributeValue(args, CASE_ATTRIBUTE, false);

        // Runs last, so the base class receives only the arguments not removed above.
        super.init(schema, args);
    }

    /**
     * Builds the ICU collation key of the text with the configured collator of the field's locale.
     */
    BytesRef getCollationKey(String fieldName, String text) {
        com.ibm.icu.text.RuleBasedCollator coll = getKey(fieldName);
        // The collator from getKey is reconfigured on every call, so all six settings are set
        // again before each key is built.
        coll.setStrength(_strength);
        coll.setDecomposition(_decomposition ? com.ibm.icu.text.Collator.CANONICAL_DECOMPOSITION
            : com.ibm.icu.text.Collator.NO_DECOMPOSITION);
        coll.setAlternateHandlingShifted(_shift);
        coll.setLowerCaseFirst(_lower);
        coll.setNumericCollation(_numeric);
        coll.setCaseLevel(_case);

        RawCollationKey key = new RawCollationKey();
        coll.getRawCollationKey(text, key);

        // Wraps the key's internal array without copying it; only the first key.size bytes are
        // valid, which length records.
        BytesRef bytes = new BytesRef();
        bytes.bytes = key.bytes;
        bytes.offset = 0;
        bytes.length = key.size;

        return bytes;
    }

}
