/*
 * Builds TmRepositoriesProvider objects from lists of TM URL strings, using a Commons
 * Configuration and an optional LeverageConfiguration. Each setup method does three things. It
 * instantiates every registered connector class into one ConnectorProvider. It turns each
 * non-blank URL into a ConnectionInfo by finding a map pattern that matches the URL and calling
 * that class's String constructor. It then sets locale acceptance levels, plus a TU compare
 * configuration on the read paths. Without a LeverageConfiguration, the read levels fall back to
 * LANGUAGE and a fresh TuCompareConfiguration is used. When "tmc.url" is configured,
 * setJwtTokenProvider must be called before the cleaner setup.
 */
package org.brarimex.tm3.leverager.utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.api.configuration.leverage.LeverageConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuCompareConfiguration;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.api.jwt.JWTTokenProvider;
import org.brarimex.tm3.api.tmc.TmCloudConnectionInfo;
import org.brarimex.tm3.commonlayer.ConnectorProvider;
import org.brarimex.tm3.commonlayer.TmRepositoriesProvider;
import org.brarimex.tm3.gltm.GLTmConnectionInfo;
import org.brarimex.tm3.mt.model.CustomMtConfig;
import org.brarimex.tm3.mt.translationservice.TranslationServiceTmConnectionInfo;

public class SetupHelper {

	public static final String CONFIG_MT_LOGIN = "mt.loginurl";
	public static final String CONFIG_MT_PROVIDER_OBJECT = "mt.providerObject";
	public static final String CONFIG_TM_FUZZYTHRESHOLD = "tm.fuzzythreshold";
	public static final String CONFIG_TM_LOGIN = "tm.loginurl";
	public static final String CONFIG_TM_PASSWORD = "tm.password";

	private Configuration _config;

	/**
	 * Maps URL patterns to the ConnectionInfo class built for matching URLs. When several patterns
	 * match, the map's iteration order decides which class wins.
	 */
	private Map<Pattern, Class<? extends ConnectionInfo>> _connectionInfoHelper;

	/**
	 * Each class is instantiated through Class.newInstance, so it needs an accessible no-argument
	 * constructor.
	 */
	private List<Class<? extends IConnectorProvider>> _connectors;

	/**
	 * Only assigned through the setter, and only read when the cleaner setup adds a TMC
	 * connection.
	 */
	private JWTTokenProvider _jwtTokenProvider;
	
	private LeverageConfiguration _leverageConfiguration;

	/**
	 * Static, so it uses no instance state. It packs the custom MT URL, user parameters, JSON key,
	 * error key and header parameters from the given configuration into one connection info.
	 */
	public static TranslationServiceTmConnectionInfo createCustomMtConnectionInfo(
			LeverageConfiguration leverageConfiguration)
			throws UnsupportedEncodingException, TmURIParseException {
		CustomMtConfig customMtConfig = new CustomMtConfig(leverageConfiguration.getCustomMtUrl(),
				leverageConfiguration.getCustomMtUserParams(), leverageConfiguration.getCustomMtJsonKey(),
				leverageConfiguration.getCustomMtErrorKey(), leverageConfiguration.getCustomMtHeaderParams());
		return new TranslationServiceTmConnectionInfo(customMtConfig);
	}

	public SetupHelper(List<Class<? extends IConnectorProvider>> connectors,
			Map<Pattern, Class<? extends ConnectionInfo>> connectionInfoHelper, Configuration config) {
		_connectors = connectors;
		_connectionInfoHelper = connectionInfoHelper;
		_config = config;
		// With this constructor the field stays null, so the locale-level getters return LANGUAGE
		// and setPriorityAttributes leaves every connection untouched.
		_leverageConfiguration = null;
	}

	public SetupHelper(List<Class<? extends IConnectorProvider>> connectors,
			Map<Pattern, Class<? extends ConnectionInfo>> connectionInfoHelper, Configuration config,
			LeverageConfiguration leverageConfiguration) {
		this(connectors, connectionInfoHelper, config);
		_leverageConfiguration = leverageConfiguration;
	}

	/**
	 * Returns null for a null or empty list. Otherwise it returns names taken from the connection
	 * infos, built without a penalizer and not in cleaner mode. A URL that no pattern matches
	 * still throws RuntimeException.
	 */
	public String[] getConnectionDisplayNames(List<String> tmUrlList, Locale source, Locale target) {
		if (CollectionUtils.isEmpty(tmUrlList)) {
			return null;
		}
		String[] result = new String[tmUrlList.size()];
		List<ConnectionInfo> connectionInfos = createConnectionInfos(tmUrlList, source, target, null, false);
		int max = connectionInfos.size();
		for (int i = 0; i < max; i++) {
			result[i] = connectionInfos.get(i).getName();
		}
		return result;
	}

	public Map<Pattern, Class<? extends ConnectionInfo>> getConnectionInfoHelper() {
		return _connectionInfoHelper;
	}

	public List<Class<? extends IConnectorProvider>> getConnectors() {
		return _connectors;
	}

	public JWTTokenProvider getJwtTokenProvider() {
		return _jwtTokenProvider;
	}

	public LocaleAcceptanceLevel getSourceLal() {
		return _leverageConfiguration != null ? _leverageConfiguration.getSourceLAL() : LocaleAcceptanceLevel.LANGUAGE;
	}

	/**
	 * Returns whatever the configuration holds under "tmc.url", the same key that switches on the
	 * TMC connection in the cleaner setup.
	 */
	public String getTMCUrl() {
		return _config.getString("tmc.url");
	}

	public LocaleAcceptanceLevel getTargetLal() {
		return _leverageConfiguration != null ? _leverageConfiguration.getTargetLAL() : LocaleAcceptanceLevel.LANGUAGE;
	}

	public void setJwtTokenProvider(JWTTokenProvider jwtTokenProvider) {
		this._jwtTokenProvider = jwtTokenProvider;
	}

	/**
	 * Only the penalizer comes from the argument. The locale levels and compare configuration come
	 * from the instance's own LeverageConfiguration, which may be a different object.
	 */
	public TmRepositoriesProvider setupCustomMtProvider(LeverageConfiguration configuration)
			throws TmException, UnsupportedEncodingException {
		ConnectorProvider connectorProvider = createTmConnectorProvider();
		TranslationServiceTmConnectionInfo translationServiceTmConnectionInfo = createCustomMtConnectionInfo(configuration);
		translationServiceTmConnectionInfo.setPenalizerConfig(configuration.getPenalizerConfiguration());
		List<ConnectionInfo> connectionInfos = List.of(translationServiceTmConnectionInfo);
		TmRepositoriesProvider result = new TmRepositoriesProvider(connectorProvider, connectionInfos);
		result.setSourceReadLocaleAcceptanceLevel(getSourceLal());
		result.setTargetReadLocaleAcceptanceLevel(getTargetLal());
		result.setTuCompareConfiguration(getTuCompareConfiguration());
		return result;
	}

	/**
	 * Puts every URL's connection, each carrying penalizerConf, behind one provider that uses the
	 * read locale levels.
	 */
	public TmRepositoriesProvider setupTmRepositoriesProvider(List<String> tmUrlList, Locale source, Locale target,
			PenalizerConfiguration penalizerConf) throws TmException {
		ConnectorProvider connectorProvider = createTmConnectorProvider();
		List<ConnectionInfo> connectionInfos = createConnectionInfos(tmUrlList, source, target, penalizerConf, false);
		TmRepositoriesProvider result = new TmRepositoriesProvider(connectorProvider, connectionInfos);
		result.setSourceReadLocaleAcceptanceLevel(getSourceLal());
		result.setTargetReadLocaleAcceptanceLevel(getTargetLal());
		result.setTuCompareConfiguration(getTuCompareConfiguration());
		return result;
	}

	/**
	 * Cleaner variant: connections carry the cleaner password, the given levels become write
	 * levels rather than read levels, and no TuCompareConfiguration is set.
	 */
	public TmRepositoriesProvider setupTmRepositoriesProviderForCleaner(List<String> tmUrlList, Locale source,
			Locale target, LocaleAcceptanceLevel sourceLal, LocaleAcceptanceLevel targetLal) throws TmException {
		ConnectorProvider connectorProvider = createTmConnectorProvider();
		// createConnectionInfos returns a mutable ArrayList, which the TMC branch below relies on
		// when it appends.
		List<ConnectionInfo> connectionInfos = createConnectionInfos(tmUrlList, source, target, null, true);
		// if some url set for TMC connection - add TMC to the list of connectors
		if (_config.containsKey("tmc.url")) {
			TmCloudConnectionInfo cloudConnectionInfo = new TmCloudConnectionInfo();
			cloudConnectionInfo.setTokenProvider(getJwtTokenProvider());
			cloudConnectionInfo.setUrl(_config.getString("tmc.url"));
			cloudConnectionInfo.setAccessKey(_config.getString("tmc.access.key"));
			cloudConnectionInfo.setTm(_config.getString("tmc.tm"));
			// Each Validate call throws IllegalArgumentException on failure. An empty "tmc.tm" or
			// "tmc.access.key", or a token provider that was never set, aborts the whole setup.
			Validate.isTrue(StringUtils.isNotEmpty(cloudConnectionInfo.getTm()), "TM can' be empty.");
			Validate.isTrue(StringUtils.isNotEmpty(cloudConnectionInfo.getAccessKey()),
					"TMC access key can' be empty.");
			Validate.notNull(cloudConnectionInfo.getTokenProvider(), "JWT token provider can't be null.");
			connectionInfos.add(cloudConnectionInfo);
		}
		TmRepositoriesProvider result = new TmRepositoriesProvider(connectorProvider, connectionInfos);
		result.setSourceWriteLocaleAcceptanceLevel(sourceLal);
		result.setTargetWriteLocaleAcceptanceLevel(targetLal);
		return result;
	}

	/**
	 * Gives each connection its own provider, and all of these providers share a single
	 * ConnectorProvider. For three URLs the result holds three providers, each with a one-element
	 * connection list.
	 */
	public List<TmRepositoriesProvider> setupTmRepositoriesProviderList(List<String> tmUrlList, Locale source,
			Locale target, PenalizerConfiguration penalizerConf) throws TmException {
		ArrayList<TmRepositoriesProvider> result = new ArrayList<>();
		ConnectorProvider connectorProvider = createTmConnectorProvider();

		List<ConnectionInfo> connectionInfos = createConnectionInfos(tmUrlList, source, target, penalizerConf, false);
		// Marks every TM connection as secondary before wrapping; connection infos of other types
		// pass through unchanged.
		for (ConnectionInfo info : connectionInfos) {
			if (info instanceof TmConnectionInfo) {
				((TmConnectionInfo) info).setSecondary(true);
			}
		}
		for (ConnectionInfo info : connectionInfos) {
			List<ConnectionInfo> temp = Collections.singletonList(info);
			TmRepositoriesProvider provider = new TmRepositoriesProvider(connectorProvider, temp);
			provider.setSourceReadLocaleAcceptanceLevel(getSourceLal());
			provider.setTargetReadLocaleAcceptanceLevel(getTargetLal());
			provider.setTuCompareConfiguration(getTuCompareConfiguration());
			result.add(provider);
		}
		return result;
	}

	/**
	 * Throws RuntimeException both when no pattern matches and when reflection or setup of the
	 * chosen class fails.
	 */
	private ConnectionInfo createConnectionInfo(String tmUrl, Locale source, Locale target,
			PenalizerConfiguration penalizerConf, boolean isForCleaner) {
		Map<Pattern, Class<? extends ConnectionInfo>> connectionInfoHelper = getConnectionInfoHelper();
		if (connectionInfoHelper != null) {
			for (Map.Entry<Pattern, Class<? extends ConnectionInfo>> entry : connectionInfoHelper.entrySet()) {
				Pattern pattern = entry.getKey();
				Matcher matcher = pattern.matcher(tmUrl);
				// find() accepts a match anywhere in the URL, not only the whole string. The first
				// matching entry in iteration order is used.
				if (matcher.find()) {
					Class<? extends ConnectionInfo> clazz = entry.getValue();
					try {
						// The mapped class must have a public constructor taking the URL String;
						// any failure in this block is wrapped in RuntimeException.
						Constructor<? extends ConnectionInfo> constructor = clazz.getConstructor(String.class);
						ConnectionInfo instance = constructor.newInstance(tmUrl);
						if (instance instanceof TmConnectionInfo) {
							TmConnectionInfo info = (TmConnectionInfo) instance;
							setTmPasswordForCleaner(info, isForCleaner);
							// Null when "tm.user.agent" is absent from the configuration.
							info.setUserAgent(_config.getString("tm.user.agent", null));
							setPriorityAttributes(info);
							info.setPenalizerConfig(penalizerConf);
							// GL connections additionally receive the whole configuration object.
							if (instance instanceof GLTmConnectionInfo) {
								((GLTmConnectionInfo) instance).setConfiguration(_config);
							}
						}
						instance.setSource(source);
						instance.setTarget(target);
						// Runs after source and target are set, as the last step before returning.
						instance.createAndSetDisplayName();
						return instance;
					} catch (Exception ex) {
						throw new RuntimeException(ex);
					}
				}
			}
		}
		throw new RuntimeException("Unrecognized TM URL " + tmUrl);
	}

	private List<ConnectionInfo> createConnectionInfos(List<String> tmUrls, Locale source, Locale target,
			PenalizerConfiguration penalizerConf, boolean isForCleaner) {
		ArrayList<ConnectionInfo> result = new ArrayList<>();
		for (String url : tmUrls) {
			// StringUtils.isBlank is true for null as well, so null, empty and whitespace-only
			// entries are skipped rather than rejected.
			if (StringUtils.isBlank(url)) {
				continue;
			}
			result.add(createConnectionInfo(url, source, target, penalizerConf, isForCleaner));
		}
		return result;
	}

	private ConnectorProvider createTmConnectorProvider() {
		List<Class<? extends IConnectorProvider>> connectors = getConnectors();
		ArrayList<IConnectorProvider> providers = new ArrayList<>();
		// A null connector list yields a ConnectorProvider with no providers instead of failing.
		if (connectors != null) {
			for (Class<? extends IConnectorProvider> connector : connectors) {
				IConnectorProvider provider;
				try {
					provider = connector.newInstance();
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
				providers.add(provider);
			}
		}
		return new ConnectorProvider(providers);
	}
	
	private TuCompareConfiguration getTuCompareConfiguration() {
		// Falls back to a new default instance when either the leverage configuration or its
		// compare configuration is null.
		return _leverageConfiguration != null && _leverageConfiguration.getTuCompareConfiguration() != null
				? _leverageConfiguration.getTuCompareConfiguration()
				: new TuCompareConfiguration();
	}

	/**
	 * Only non-empty attribute lists are copied, so an empty list leaves the connection's existing
	 * value in place.
	 */
	private void setPriorityAttributes(TmConnectionInfo info) {
		if (_leverageConfiguration != null) {
			if (CollectionUtils.isNotEmpty(_leverageConfiguration.getPriorityLeverageAttributes())) {
				info.setLeverageAttributes(_leverageConfiguration.getPriorityLeverageAttributes());
			}
			if (CollectionUtils.isNotEmpty(_leverageConfiguration.getPriorityLeverageDateAttributes())) {
				info.setDateAttributes(_leverageConfiguration.getPriorityLeverageDateAttributes());
			}
			if (CollectionUtils.isNotEmpty(_leverageConfiguration.getPriorityLeverageUserAttributes())) {
				info.setUserAttributes(_leverageConfiguration.getPriorityLeverageUserAttributes());
			}
		}
	}

	private void setTmPasswordForCleaner(TmConnectionInfo info, boolean isForCleaner) {
		if (isForCleaner) {
			// Null when "tm.password" is not configured; non-cleaner connections never get a
			// password here.
			info.setCleanerPassword(_config.getString(CONFIG_TM_PASSWORD, null));
		}
	}

}
