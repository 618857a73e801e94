/*
 * Gathers the parameter names, fixed values and separator characters that describe a WordFast
 * connection string. The separators imply the layout protocol, "://", host, "?", then key=value
 * pairs joined by "&". The one piece of state is the REQUIRED set, which a static initializer
 * fills at class load.
 */
package org.brarimex.tm3.wfa.util;

import java.util.HashSet;
import java.util.Set;

public class ConnectionStringConstants {

  protected static final String ADRESS = "adress";

  protected static final String HIDDEN = "*****"; //$NON-NLS-1$

  protected static final char HOST_PARAM_SEPARATOR = '?';

  protected static final char PARAM_KEY_VALUE_SEPARATOR = '=';

  protected static final char PARAM_SEPARATOR = '&';

  protected static final String PROTOCOL = "protocol"; //$NON-NLS-1$

  protected static final String PROTOCOL_FULL_SEPARATOR = "://"; //$NON-NLS-1$

  protected static final String SEPARATOR = "/"; //$NON-NLS-1$

  protected static final char PROTOCOL_SEPARATOR = ':';

  /**
   * A mutable HashSet shared by every user of the class; it is empty until the static block below
   * runs.
   */
  protected static final Set<String> REQUIRED = new HashSet<String>();

  protected static final String SECURE = "secure"; //$NON-NLS-1$

  protected static final String SECURE_PARAM = "s"; //$NON-NLS-1$

  protected static final String SOURCE_LOCALE = "src"; //$NON-NLS-1$

  protected static final String TARGET_LOCALE = "tgt"; //$NON-NLS-1$

  protected static final String VERSION = "version";

  protected static final String VERSION_V1 = "V1";

  protected static final String VERSION_V2 = "V2";

  protected static final String VERSION_V3 = "V3";

  protected static final String WFA_KEY = "wfakey"; //$NON-NLS-1$

  protected static final String HTTP = "http://"; //$NON-NLS-1$

  protected static final String HTTP_SECURE = "https://"; //$NON-NLS-1$

  static {
    // Runs once when the class loads, so REQUIRED already holds exactly PROTOCOL, WFA_KEY, ADRESS
    // and VERSION before any code reads it.
    REQUIRED.add(PROTOCOL);
    REQUIRED.add(WFA_KEY);
    REQUIRED.add(ADRESS);
    REQUIRED.add(VERSION);
  }
}
