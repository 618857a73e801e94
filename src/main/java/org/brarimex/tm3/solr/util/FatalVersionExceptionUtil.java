/*
 * Decides whether a failure counts as a fatal version error: one caused by a Solr LOAD admin
 * action on a core whose core.properties holds a version header of 60 or lower. It walks the
 * throwable's cause chain first and reads the core's properties file only once a LOAD failure
 * turns up.
 */
package org.brarimex.tm3.solr.util;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.brarimex.foundation3.solr.model.AdminAction;
import org.brarimex.foundation3.solr.model.SolrAdminException;
import org.brarimex.tm3.api.TmException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FatalVersionExceptionUtil {

	public static boolean checkIsFatalVersionException(Throwable e, String pathToCore) {
		Throwable temp = e;
		// Only the outermost throwable is checked for TmException; a TmException deeper in the
		// chain does not stop the walk.
		if (temp instanceof TmException) {
			return false;
		}
		while (temp != null) {
			// The first SolrAdminException with a LOAD action decides the result; admin exceptions
			// for other actions are skipped and the walk moves on to their cause.
			if (temp instanceof SolrAdminException) {
				AdminAction action = ((SolrAdminException) temp).getAction();
				if (action == AdminAction.LOAD) {
					return isFatalException(pathToCore);
				}
			}
			temp = temp.getCause();
		}
		return false;
	}

	private static boolean isFatalException(String pathToCore) {
		Configuration configuration;
		try {
			// If the properties file cannot be loaded, the error is logged and the failure is
			// treated as not fatal.
			configuration = new PropertiesConfiguration(pathToCore + PROPERTIES_FILE_NAME);
		} catch (ConfigurationException e) {
			LOG.error(Messages.getString("FatalVersionExceptionUtil.0"));
			return false;
		}
		if (!configuration.containsKey(VERSION_HEADER)) {
			return false;
		}
		String version = configuration.getString(VERSION_HEADER);
		int headerVersion = parseVersion(version);
		// For example "1.55" parses to 55 and is fatal, while "2.61" parses to 61 and is not.
		return headerVersion <= 60;
	}

	/**
	 * Takes the integer after the first '.'; no dot, a dot at index 0, or a non-integer remainder
	 * such as "1.5.3" gives Integer.MAX_VALUE, which is never fatal.
	 */
	private static int parseVersion(String version) {
		int index = version.indexOf(VERSION_DELIIMITER);
		if (index > 0) {
			String temp = version.substring(index + 1);
			try {
				return Integer.valueOf(temp);
			} catch (Exception exc) {
				return Integer.MAX_VALUE;
			}
		}
		return Integer.MAX_VALUE;
	}

	private static final Logger LOG = LoggerFactory.getLogger(FatalVersionExceptionUtil.class);

	private static final String PROPERTIES_FILE_NAME = "/core.properties";

	private static final String VERSION_HEADER = "versionHeader";

	private static final char VERSION_DELIIMITER = '.';

}
