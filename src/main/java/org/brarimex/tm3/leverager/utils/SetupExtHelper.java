/*
 * Builds a TmRepositoriesProviderExt from a commons Configuration, but only when at least one key
 * starts with "tmext.". It reads four lists of TM names (tagline, baseline, primary, secondary)
 * and turns each non-blank name into a ConnectionInfo. To do so it reads the "tmext.tm.<name>"
 * subset, matches its login URL against the constructor-supplied pattern map and instantiates the
 * mapped class by reflection. It then instantiates every connector provider class and wraps them
 * in one ConnectorProvider. Configuration and reflection failures surface as RuntimeException.
 */
package org.brarimex.tm3.leverager.utils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.LeverageConfigurationHelper;
import org.brarimex.configuration.penalizer.PenalizerConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.commonlayer.ConnectorProvider;
import org.brarimex.tm3.commonlayer.TmRepositoriesProviderExt;
import org.brarimex.tm3.gltm.GLTmConnectionInfo;

public class SetupExtHelper {

  /**
   * Each key holds a list of TM names; each name points at its own settings under
   * "tmext.tm.<name>".
   */
  public static final String CONFIG_TM_TAGLINE_NAMES = "tmext.taglinetm.tmnames";
  public static final String CONFIG_TM_BASELINE_NAMES = "tmext.baselinetm.tmnames";
  public static final String CONFIG_TM_PRIMARY_NAMES = "tmext.primarytm.tmnames";
  public static final String CONFIG_TM_SECONDARY_NAMES = "tmext.secondarytm.tmnames";

  /**
   * Iteration order of this map decides which class wins when several patterns match a URL; each
   * class needs a public constructor taking the URL String.
   */
  private Map<Pattern, Class<? extends ConnectionInfo>> _connectionInfoHelper;
  /**
   * Instantiated through their no-argument constructors on each setup call; null is tolerated and
   * yields a provider with no connectors.
   */
  private List<Class<? extends IConnectorProvider>> _connectors;

  public SetupExtHelper(List<Class<? extends IConnectorProvider>> connectors,
      Map<Pattern, Class<? extends ConnectionInfo>> connectionInfoHelper) {
    _connectors = connectors;
    _connectionInfoHelper = connectionInfoHelper;
  }

  /**
   * Returns null when the configuration has no "tmext." key; otherwise the four tiers are built in
   * order tagline, baseline, primary, secondary, and a bad TM entry aborts the whole setup with a
   * RuntimeException.
   */
  public TmRepositoriesProviderExt setupTmRepositoriesProvider(Configuration config, Locale source, Locale target)
      throws TmException {
    TmRepositoriesProviderExt result = null;
    if (!isTmExtConfiguration(config)) {
      return null;
    }

    List<ConnectionInfo> taglineConnectionInfos = new ArrayList<ConnectionInfo>();
    List<ConnectionInfo> baselineConnectionInfos = new ArrayList<ConnectionInfo>();
    List<ConnectionInfo> primaryConnectionInfos = new ArrayList<ConnectionInfo>();
    List<ConnectionInfo> secondaryConnectionInfos = new ArrayList<ConnectionInfo>();

    List<String> tmNames = config.getList(CONFIG_TM_TAGLINE_NAMES);
    int taglineCount = tmNames.size();
    for (int i = 0; i < taglineCount; i++) {
      // Blank list entries are skipped rather than looked up, so a trailing empty value does not
      // fail the setup.
      if (!StringUtils.isEmpty(tmNames.get(i))) {
        taglineConnectionInfos.add(getConnectionInfo(config, tmNames.get(i), source, target, false));
      }
    }

    tmNames = config.getList(CONFIG_TM_BASELINE_NAMES);
    int baselineCount = tmNames.size();
    for (int i = 0; i < baselineCount; i++) {
      if (!StringUtils.isEmpty(tmNames.get(i))) {
        baselineConnectionInfos.add(getConnectionInfo(config, tmNames.get(i), source, target, false));
      }
    }

    tmNames = config.getList(CONFIG_TM_PRIMARY_NAMES);
    int primaryCount = tmNames.size();
    for (int i = 0; i < primaryCount; i++) {
      if (!StringUtils.isEmpty(tmNames.get(i))) {
        primaryConnectionInfos.add(getConnectionInfo(config, tmNames.get(i), source, target, false));
      }
    }

    tmNames = config.getList(CONFIG_TM_SECONDARY_NAMES);
    int secondaryCount = tmNames.size();
    for (int i = 0; i < secondaryCount; i++) {
      if (!StringUtils.isEmpty(tmNames.get(i))) {
        // Only the secondary tier passes true, which marks the resulting TmConnectionInfo as
        // secondary.
        secondaryConnectionInfos.add(getConnectionInfo(config, tmNames.get(i), source, target, true));
      }
    }

    result = new TmRepositoriesProviderExt(config, createTmConnectorProvider(), taglineConnectionInfos,
        baselineConnectionInfos, primaryConnectionInfos, secondaryConnectionInfos);

    return result;
  }

  /**
   * Returns true at the first key with the prefix, so even an unrelated "tmext." key switches the
   * extended setup on.
   */
  private boolean isTmExtConfiguration(Configuration config) {
    Iterator<String> it = config.getKeys();
    while (it.hasNext()) {
      String key = it.next();
      if (key.startsWith("tmext.")) {
        return true;
      }
    }

    return false;
  }

  /**
   * For name "main", the URL is read from "tmext.tm.main.tm.loginurl"; a missing or empty URL
   * throws before any pattern is tried. Patterns use find(), so they match anywhere in the URL,
   * not only the whole string.
   */
  private ConnectionInfo getConnectionInfo(Configuration config, String name, Locale source, Locale target,
      boolean secondary) {
    Configuration subset = config.subset("tmext.tm." + name);
    String tmUrl = subset.getString("tm.loginurl", null);
    if (StringUtils.isEmpty(tmUrl)) {
      throw new RuntimeException("Missing configuration for TM `" + name + "'.");
    }

    // Built from the TM's own subset and applied only when the created object is a
    // TmConnectionInfo.
    PenalizerConfiguration penalizerConf = PenalizerConfigurationHelper.createPenalizerConfiguration(subset);

    for (Map.Entry<Pattern, Class<? extends ConnectionInfo>> entry : _connectionInfoHelper.entrySet()) {
      Matcher matcher = entry.getKey().matcher(tmUrl);
      if (matcher.find()) {
        Class<? extends ConnectionInfo> clazz = entry.getValue();

        try {
          Constructor<? extends ConnectionInfo> constructor = clazz.getConstructor(String.class);
          ConnectionInfo result = constructor.newInstance(tmUrl);

          if (result instanceof TmConnectionInfo) {
            TmConnectionInfo info = (TmConnectionInfo) result;
            info.setCleanerPassword(subset.getString("tm.password", null));
            LeverageConfigurationHelper helper = new LeverageConfigurationHelper(subset);
            info.setLeverageAttributes(helper.getLeverageAttributes());
            info.setUserAttributes(helper.getUserAttributes());
            info.setDateAttributes(helper.getDateAttributes());
            info.setPenalizerConfig(penalizerConf);
            info.setSecondary(secondary);

            // GL connections additionally keep the whole TM subset for their own settings.
            if (result instanceof GLTmConnectionInfo) {
              ((GLTmConnectionInfo) result).setConfiguration(subset);
            }
          }

          result.setSource(source);
          result.setTarget(target);
          // Called after source and target are set on the object.
          result.createAndSetDisplayName();

          return result;
        } catch (Exception ex) {
          // Wraps reflective failures (no String constructor, instantiation error) and setter
          // failures alike.
          throw new RuntimeException(ex);
        }
      }
    }

    // No pattern in the map found a match in the URL.
    throw new RuntimeException("Unrecognized TM URL " + tmUrl);
  }

  private ConnectorProvider createTmConnectorProvider() {
    ArrayList<IConnectorProvider> providers = new ArrayList<>();
    if (_connectors != null) {
      for (Class<? extends IConnectorProvider> connector : _connectors) {
        try {
          providers.add(connector.newInstance());
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }
    }
    return new ConnectorProvider(providers);
  }
}
