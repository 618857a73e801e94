package org.brarimex.foundation3.solr.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.CoreDescriptor;

/** File layout of an embedded collection: core.properties, core.lock and the data directories. */
class SolrConfigurationHelper {

	private static final String CORE_PROPERTIES = "core.properties";
	private static final String UNLOADED_SUFFIX = ".unloaded";
	private static final String LOCK_FILE = "core.lock";
	private static final String SOLR_XML = "solr.xml";
	private static final String DATA = "data";
	private static final Pattern DATA_DIR = Pattern.compile("data(\\d*)");
	private static final Pattern INVALID_NAME_CHARS = Pattern.compile("[^A-Za-z0-9._-]");

	/**
	 * Header entries become user properties of the descriptor, which persist writes out.
	 */
	static void addPropertiesToCoreDescriptor(CoreDescriptor des, Properties header) {
		if (header != null) {
			for (String key : header.stringPropertyNames()) {
				des.getPersistableUserProperties().setProperty(key, header.getProperty(key));
			}
		}
	}

	/**
	 * Removes the data directories a finished or failed rebuild left beside the live one.
	 */
	static void clearInvalidFilesAndDirectories(CoreDescriptor des) {
		File[] files = des.getInstanceDir().toFile().listFiles();
		if (files == null) {
			return;
		}
		String live = dataDirName(des);
		for (File file : files) {
			if (file.isDirectory() && DATA_DIR.matcher(file.getName()).matches() && !file.getName().equals(live)) {
				FileUtils.deleteQuietly(file);
			}
		}
	}

	/**
	 * The name is the directory name made safe for Solr and unique in the container.
	 */
	static CoreDescriptor createCoreDescriptor(CoreContainer cores, String path, String config, String schema,
			String dataDir, Properties header) {
		Map<String, String> map = createMapFromProperties(null, header);
		map.put(CoreDescriptor.CORE_CONFIG, config);
		map.put(CoreDescriptor.CORE_SCHEMA, schema);
		map.put(CoreDescriptor.CORE_DATADIR, dataDir);
		Path dir = Paths.get(path).toAbsolutePath();
		String name = makeCollectionName(cores, String.valueOf(dir.getFileName()));
		return new CoreDescriptor(cores, name, dir, map);
	}

	static Map<String, String> createMapFromProperties(Map<String, String> map, Properties props) {
		Map<String, String> result = (map == null) ? new HashMap<String, String>() : map;
		if (props != null) {
			for (String key : props.stringPropertyNames()) {
				result.put(key, props.getProperty(key));
			}
		}
		return result;
	}

	/**
	 * Copies the stored header properties and the collection name ("name") into the given header;
	 * a null header is left alone.
	 */
	static void fillHeaderFromCoreDescriptor(CoreDescriptor des, Properties header) {
		if (header != null) {
			header.putAll(des.getPersistableUserProperties());
			header.setProperty(CoreDescriptor.CORE_NAME, des.getName());
		}
	}

	static Path getCorePropertyPath(String instanceDir) {
		return Paths.get(instanceDir, CORE_PROPERTIES).toAbsolutePath();
	}

	/**
	 * Reads the descriptor from core.properties, or from its unloaded form; null when neither
	 * exists.
	 */
	static CoreDescriptor getCoreDescriptor(String instanceDir, CoreContainer cores) throws IOException {
		Path file = getCorePropertyPath(instanceDir);
		if (!Files.exists(file)) {
			file = getUnloadedCorePropertyPath(instanceDir);
			if (!Files.exists(file)) {
				return null;
			}
		}
		Properties props = new Properties();
		try (Reader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
			props.load(reader);
		}
		Path dir = file.getParent();
		String name = props.getProperty(CoreDescriptor.CORE_NAME, String.valueOf(dir.getFileName()));
		props.remove(CoreDescriptor.CORE_NAME);
		return new CoreDescriptor(cores, name, dir, createMapFromProperties(null, props));
	}

	static Path getLockFilePath(String instanceDir) {
		return Paths.get(instanceDir, LOCK_FILE).toAbsolutePath();
	}

	/**
	 * "data" gives "data1", "data1" gives "data2"; any other name starts again at "data1".
	 */
	static String getNextDataDir(CoreDescriptor des) {
		Matcher m = DATA_DIR.matcher(dataDirName(des));
		int next = 1;
		if (m.matches() && !m.group(1).isEmpty()) {
			next = Integer.parseInt(m.group(1)) + 1;
		}
		return DATA + next;
	}

	static Path getUnloadedCorePropertyPath(String instanceDir) {
		return Paths.get(instanceDir, CORE_PROPERTIES + UNLOADED_SUFFIX).toAbsolutePath();
	}

	/**
	 * Keeps the name when no core of the container uses it; otherwise appends _1, _2... until it is
	 * free.
	 */
	static String makeCollectionName(CoreContainer cores, String name) {
		String base = INVALID_NAME_CHARS.matcher(name).replaceAll("_");
		String result = base;
		for (int i = 1; cores.getAllCoreNames().contains(result); i++) {
			result = base + '_' + i;
		}
		return result;
	}

	/**
	 * The container configuration is the solr.xml resource in the given class path folder.
	 */
	static InputStream makeSolrConfigStream(String solrConfPath, ClassLoader loader) {
		return loader.getResourceAsStream(solrConfPath + '/' + SOLR_XML);
	}

	/**
	 * The last name of the descriptor's data directory, without trailing separators.
	 */
	private static String dataDirName(CoreDescriptor des) {
		return String.valueOf(Paths.get(des.getDataDir()).getFileName());
	}

	private SolrConfigurationHelper() {
	}
}
