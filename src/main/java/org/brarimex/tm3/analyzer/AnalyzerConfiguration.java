/*
 * Mutable settings bean shared by the analyzer, its components and the writers. It holds the
 * locales, the project name, the component names, the Commons Configuration and the helper type
 * registries. Every field starts null. Each setter stores the reference it receives without
 * copying it, so later changes the caller makes to the array, map or list show through the
 * getters.
 */
package org.brarimex.tm3.analyzer;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.jwt.JWTTokenProvider;

public class AnalyzerConfiguration {

	private String[] _components;

	private Configuration _configuration;

	/**
	 * Pairs regex Pattern keys with ConnectionInfo subclasses; only class objects are held, not
	 * instances.
	 */
	private Map<Pattern, Class<? extends ConnectionInfo>> _connectionInfoHelper;

	private List<Class<? extends IConnectorProvider>> _connectorHelper;

	private JWTTokenProvider _jwtTokenProvider;

	private String _projectName;

	/**
	 * AbstractXliffParagraphWriter.initialize reads this and the target locale to build each
	 * output XLIFF builder, so both must be set before a writer is initialized.
	 */
	private Locale _sourceLocale;

	private Locale _targetLocale;

	public String[] getComponents() {
		return _components;
	}

	public Configuration getConfiguration() {
		return _configuration;
	}

	public Map<Pattern, Class<? extends ConnectionInfo>> getConnectionInfoHelper() {
		return _connectionInfoHelper;
	}

	public List<Class<? extends IConnectorProvider>> getConnectorHelper() {
		return _connectorHelper;
	}

	public JWTTokenProvider getJwtTokenProvider() {
		return _jwtTokenProvider;
	}

	public String getProjectName() {
		return _projectName;
	}

	public Locale getSourceLocale() {
		return _sourceLocale;
	}

	public Locale getTargetLocale() {
		return _targetLocale;
	}

	public void setComponents(String[] components) {
		this._components = components;
	}

	public void setConfiguration(Configuration configuration) {
		this._configuration = configuration;
	}

	public void setConnectionInfoHelper(
			Map<Pattern, Class<? extends ConnectionInfo>> connectionInfoHelper) {
		this._connectionInfoHelper = connectionInfoHelper;
	}

	public void setConnectorHelper(
			List<Class<? extends IConnectorProvider>> connectorHelper) {
		this._connectorHelper = connectorHelper;
	}

	public void setJwtTokenProvider(JWTTokenProvider jwtTokenProvider) {
		this._jwtTokenProvider = jwtTokenProvider;
	}

	public void setProjectName(String projectName) {
		this._projectName = projectName;
	}

	public void setSourceLocale(Locale sourceLocale) {
		this._sourceLocale = sourceLocale;
	}

	public void setTargetLocale(Locale targetLocale) {
		this._targetLocale = targetLocale;
	}
}
