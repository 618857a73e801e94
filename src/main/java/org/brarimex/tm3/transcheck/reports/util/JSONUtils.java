/*
 * Holds three Gson instances, built once in the static initializer, and static helpers over them.
 * All three write null fields as JSON null and map a field named with a leading underscore to the
 * name without it. jsonArrayFromObject and jsonObjectFromObject parse text into Gson tree types
 * and return null after logging bad input. putAll serialises any object with HTML escaping off.
 * toBean binds text to a class through the instance whose int and long adapters also accept
 * numbers written as JSON strings.
 */
package org.brarimex.tm3.transcheck.reports.util;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONUtils
{

    /**
     * Text of an empty JSON array.
     */
    public static final String EMPTY_JSON = "[]";

    private static final Logger LOG = LoggerFactory.getLogger(JSONUtils.class);

    /**
     * Differs from the other instances only by writing characters such as < and & as-is instead of
     * escaping them; only putAll uses it.
     */
    private static final Gson gsonDisableHtmlEsc;
    private static final Gson gsonWithFieldNameStrategy;
    private static final Gson gsonWithTypeAdapter;

    static
    {
        // Strips one leading underscore: _count becomes count and __x becomes _x. All three
        // instances share it, so names read and names written stay the same.
        final FieldNamingStrategy fieldNamingStrategy = new FieldNamingStrategy()
        {
            @Override
            public String translateName(Field field)
            {
                String fieldName = field.getName();
                if (fieldName.startsWith("_"))
                {
                    fieldName = fieldName.substring(1);
                }
                return fieldName;
            }
        };

        gsonWithFieldNameStrategy = new GsonBuilder().serializeNulls()
                                                     .setFieldNamingStrategy(fieldNamingStrategy)
                                                     .create();
        gsonDisableHtmlEsc = new GsonBuilder().serializeNulls()
                                              .setFieldNamingStrategy(fieldNamingStrategy)
                                              .disableHtmlEscaping()
                                              .create();

        // Accepts 42 and "42" alike as 42L. An empty string or JSON null gives null. Text that
        // Long.parseLong rejects, such as 4.5, is logged and rethrown as JsonSyntaxException.
        final TypeAdapter<Number> longTypeAdapter = new TypeAdapter<Number>()
        {
            @Override
            public Number read(final JsonReader in) throws IOException
            {
                Number ret = null;
                if (in.peek() == JsonToken.NULL)
                {
                    // The null token must be consumed, or the reader stays on it.
                    in.nextNull();
                }
                else
                {
                    // ignore any number type in json, parse as string, then
                    // convert to long
                    try
                    {
                        // nextString also returns a number token's text, which is why both the
                        // number and the string form pass.
                        final String result = in.nextString();
                        ret = StringUtils.isEmpty(result) ? null : Long.parseLong(result);
                    }
                    catch (final NumberFormatException e)
                    {
                        LOG.error(e.getMessage(), e);
                        throw new JsonSyntaxException(e);
                    }
                }
                return ret;
            }

            @Override
            public void write(final JsonWriter out, final Number value) throws IOException
            {
                out.value(value);
            }
        };

        // Follows the same rules as the long adapter but uses Integer.parseInt, so out-of-range
        // text such as 3000000000 also fails with JsonSyntaxException.
        final TypeAdapter<Number> intTypeAdapter = new TypeAdapter<Number>()
        {
            @Override
            public Number read(final JsonReader in) throws IOException
            {
                Number ret = null;
                if (in.peek() == JsonToken.NULL)
                {
                    in.nextNull();
                }
                else
                {
                    // ignore any number type in json, parse as string, then
                    // convert to integer
                    try
                    {
                        final String result = in.nextString();
                        ret = StringUtils.isEmpty(result) ? null : Integer.parseInt(result);
                    }
                    catch (final NumberFormatException e)
                    {
                        throw new JsonSyntaxException(e);
                    }
                }
                return ret;
            }

            @Override
            public void write(final JsonWriter out, final Number value) throws IOException
            {
                out.value(value);
            }
        };

        // Register the lenient adapters so long and int fields also accept
        // numbers given as strings
        final GsonBuilder gsonBuilder = new GsonBuilder().serializeNulls()
                                                         .setFieldNamingStrategy(fieldNamingStrategy);
        
        // Gson matches adapters by exact type, so the primitive and boxed classes are registered
        // separately.
        gsonBuilder.registerTypeAdapter(long.class, longTypeAdapter);
        gsonBuilder.registerTypeAdapter(Long.class, longTypeAdapter);

        gsonBuilder.registerTypeAdapter(int.class, intTypeAdapter);
        gsonBuilder.registerTypeAdapter(Integer.class, intTypeAdapter);

        gsonWithTypeAdapter = gsonBuilder.create();
    }

    /**
     * Convert json string to Json Array Object. Returns null if invalid json.
     */
    public static JsonArray jsonArrayFromObject(final String object)
    {
        // Bad syntax, or valid JSON of the wrong kind, is logged and yields null, so callers check
        // for null rather than catch an exception.
        JsonArray jsonArray = null;
        try
        {
            jsonArray = gsonWithFieldNameStrategy.fromJson(object, JsonArray.class);
        }
        catch (final JsonSyntaxException | ClassCastException e)
        {
            LOG.error(e.getMessage(), e);
        }
        return jsonArray;
    }

    /**
     * Convert json string to Json Object. Returns null if invalid json.
     */
    public static JsonObject jsonObjectFromObject(final String json)
    {
        // Same contract as jsonArrayFromObject, for a top-level object.
        JsonObject jsonObject = null;
        try
        {
            jsonObject = gsonWithFieldNameStrategy.fromJson(json, JsonObject.class);
        }
        catch (final JsonSyntaxException | ClassCastException e)
        {
            LOG.error(e.getMessage(), e);
        }
        return jsonObject;
    }

    public static String putAll(final Object obj)
    {
        return gsonDisableHtmlEsc.toJson(obj);
    }

    /**
     * Unlike the parsing helpers, this lets JsonSyntaxException reach the caller, including the
     * one the int and long adapters raise.
     */
    public static <T> T toBean(final String json, final Class<T> beanClass)
    {
        final Object item = gsonWithTypeAdapter.fromJson(json, beanClass);
        @SuppressWarnings("unchecked")
        final
        T result = (T) item;

        return result;
    }

}
