/*
 * Stores a CustomAttributeSchema as JSON in a file under "<dir>/files/" whose name comes from
 * VERSION, and lists the attributes flagged for overwrite. The read and write callbacks are
 * deferred Callables that resolve the path only when called, from the static VERSION at that
 * moment. The static block registers an enum morpher so that JSON-lib can turn strings back into
 * CustomAttributeType values while parsing.
 */
package org.brarimex.tm3.solr.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import net.sf.json.JSON;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.util.EnumMorpher;
import net.sf.json.util.JSONUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.brarimex.tm3.api.CustomAttribute;
import org.brarimex.tm3.api.CustomAttributeSchema;
import org.brarimex.tm3.api.CustomAttributeType;

public class AttributeSchemaHelper {

	static {
		// Without this registration, toBean in getSchemaFromString cannot convert JSON strings
		// into CustomAttributeType fields.
		JSONUtils.getMorpherRegistry().registerMorpher(new EnumMorpher(CustomAttributeType.class));
	}

	public static Set<String> getOverwriteSetFromSchema(CustomAttributeSchema schema) {
		Set<String> result = new LinkedHashSet<String>();
		// A null schema or an empty attribute array yields an empty set; the LinkedHashSet keeps
		// attribute order and drops repeated names.
		if (schema != null && ArrayUtils.isNotEmpty(schema.getAttributes())) {
			for (CustomAttribute att : schema.getAttributes()) {
				if (att.isOverwrite()) {
					result.add(att.getName());
				}
			}
		}
		return result;
	}

	public static Callable<CustomAttributeSchema> getReadSchemaCallback(String dir) {
		return new Callable<CustomAttributeSchema>() {
			@Override
			public CustomAttributeSchema call() throws Exception {
				Path p = getFilePath(dir, getSchemaFileName(VERSION));
				// A missing file gives null instead of an exception, so callers see null as "no
				// saved schema".
				if (!p.toFile().exists()) {
					return null;
				}
				String str = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
				return getSchemaFromString(str);
			}
		};
	}

	public static String getSchemaFileName(int version) {
		// With version 1 this yields "schema.1.json".
		return SCHEMA_FILENAME.concat(Integer.toString(version)).concat(JSON);
	}

	public static CustomAttributeSchema getSchemaFromString(String str) {
		return (CustomAttributeSchema) JSONObject.toBean(JSONObject.fromObject(str), CustomAttributeSchema.class);
	}

	public static String getStringFromSchema(final CustomAttributeSchema schema) {
		JSON json = JSONSerializer.toJSON(schema);
		return json.toString();
	}

	public static Callable<Void> getWriteSchemaCallback(final String dir, final CustomAttributeSchema schema) {
		return new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				Path path = getFilePath(dir, getSchemaFileName(VERSION));
				// Commons IO touch also creates missing parent directories, which Files.write
				// alone would not.
				FileUtils.touch(path.toFile());
				String str = getStringFromSchema(schema);
				// TRUNCATE_EXISTING keeps a shorter schema from leaving bytes of the previous one
				// at the end of the file.
				Files.write(path, str.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
						StandardOpenOption.TRUNCATE_EXISTING);
				return null;
			}
		};
	}

	private static Path getFilePath(String path, String fileName) {
		// For example, dir "/data/tm" gives "/data/tm/files/schema.1.json".
		return Paths.get(path, "files", fileName);
	}

	public static int VERSION = 1;

	private static String JSON = ".json";

	private static final String SCHEMA_FILENAME = "schema" + '.';

}
