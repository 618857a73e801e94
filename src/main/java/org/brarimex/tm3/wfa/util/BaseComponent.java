package org.brarimex.tm3.wfa.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.wfa.IWfaConnectionInfo;

public abstract class BaseComponent {
  public final static int DEFAULT_MAX_RESULT = 50;

  public final static String DEFAULT_HTTP_ADDRESS = "https://www.freetm.com"; //$NON-NLS-1$

  protected final static String DUMMY_WORKGROUP = "1"; //$NON-NLS-1$

  protected static final int CONNECT_COMMAND = 22;

  protected static final int DISCONNECT_COMMAND = 25;

  protected static final int SEARCH_COMMAND = 5;

  protected static final int CONCORDANCE_COMMAND = 15;

  protected static final int EXTENDED_CONCORDANCE_COMMAND = 66;

  protected static final int SEARCH_TERM_ONLY_COMMAND = 51;

  protected static final int UPDATE_SEGMENT_COMMAND = 10;

  protected static final int UPDATE_TERM_COMMAND = 52;

  protected static final int REMOVE_SEGMENT_COMMAND = 9;

  protected static final int REMOVE_TERM_COMMAND = 53;

  // ----------------------------------------------------------------
  // WordFast specific constants

  protected static final String DATE_PATTERN = "yyyyMMdd'~'HHmmss"; //$NON-NLS-1$

  protected static final String COMMENT = "comment"; //$NON-NLS-1$

  protected static final String F1 = "F1"; //$NON-NLS-1$

  protected static final String F2 = "F2"; //$NON-NLS-1$

  protected static final String F3 = "F3"; //$NON-NLS-1$

  protected static final String ATTRIBUTE4_KEY = "attribute4"; //$NON-NLS-1$

  protected static final String ATTRIBUTE3_KEY = "attribute3"; //$NON-NLS-1$

  protected static final String ATTRIBUTE2_KEY = "attribute2"; //$NON-NLS-1$

  protected static final String ATTRIBUTE1_KEY = "attribute1"; //$NON-NLS-1$

  protected static final String USER_ID_KEY = "userId"; //$NON-NLS-1$

  protected static final String TU_DATE_KEY = "tuDate"; //$NON-NLS-1$

  protected static final String DATE_KEY = "date"; //$NON-NLS-1$

  protected static final String TARGET_KEY = "target"; //$NON-NLS-1$

  protected static final String SOURCE_KEY = "source"; //$NON-NLS-1$

  protected static final String SOURCE_LANG_KEY = "srcLang"; //$NON-NLS-1$

  protected static final String TARGET_LANG_KEY = "trgLang"; //$NON-NLS-1$

  protected static final String TU_ID_KEY = "tuId"; //$NON-NLS-1$

  protected static final String TM_ID_KEY = "tmId"; //$NON-NLS-1$

  protected static final String GLO_ID_KEY = "gloId"; //$NON-NLS-1$

  protected static final String TERM_ID_KEY = "termId"; //$NON-NLS-1$

  protected static final String SCORE = "score"; //$NON-NLS-1$

  //
  // -----------------------------------------------------------------
  // WordFast Anywhere specific constants
  protected static final String PAGE_OFFSET = "pageOffset"; //$NON-NLS-1$

  protected static final String PAGE_LENGTH = "pageLength"; //$NON-NLS-1$

  protected static final String CASE_SENSITIVE = "caseSensitive"; //$NON-NLS-1$

  protected static final String CREATION_USER = "creationUser"; //$NON-NLS-1$

  protected static final String DATE_FILTER = "dateFilter"; //$NON-NLS-1$

  protected static final String ATTRIBUTE = "attribute"; //$NON-NLS-1$

  protected static final String MATCH_WHOLE_WORDS = "matchWholeWords"; //$NON-NLS-1$

  // -----------------------------------------------------------------
  // AUTO CRAWLER specific constants
  protected static final String ONLY_PUBLIC_TUS = "onlyPublicTus"; //$NON-NLS-1$

  public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN);

  private static final Pattern RE_WHITESPACE = Pattern.compile("[ \t\n\u000B\f\r\u00A0]+"); //$NON-NLS-1$

  private static final char SPACE_CHAR = ' ';

  // -----------------------------------------------------------------
  // TM Term specific constants

  public static final String UNTRANSLATABLE = "untranslatable";

  // --------------------------------------------------------------
  // Parameter name constants, XLIFF to WordFast

  protected static final String ARG = "arg"; //$NON-NLS-1$

  protected static final String KEY = "key"; //$NON-NLS-1$

  protected static final String CMD = "cmd"; //$NON-NLS-1$

  // Source language of the session.
  private Locale _sourceLocale;

  // Target language of the session.
  private Locale _targetLocale;

  // User name in the session. Used only for tagging segments.
  private String _sessionUser;

  // Name of the session.
  private String _connectionName;

  // Server URL
  private String _url;

  // Connection key
  private String _key;

  // Session date, if used instead of current date
  private Date _sessionDate;

  // true, to use session date (instead of current date), false - otherwise
  private boolean _useSessionDate;

  // true if the connection is a glossary, false - otherwise
  private boolean _glossary;

  private boolean _secondary;

  /**
   * Constructs the object with the specified properties.
   */
  public BaseComponent(IWfaConnectionInfo connectionInfo) {
    _sourceLocale = connectionInfo.getSource();
    _targetLocale = connectionInfo.getTarget();
    _sessionUser = connectionInfo.getSessionUser();
    _connectionName = connectionInfo.getName();
    _url = connectionInfo.getUrl();
    _key = connectionInfo.getKey();
    _useSessionDate = connectionInfo.isUseSessionTime();
    _glossary = connectionInfo.isGlossary();
    _secondary = connectionInfo.isSecondary();
  }

  public void addServerInfo(ServerInfo info) {
    if (info.getSourceLocale() != null) {
      _sourceLocale = info.getSourceLocale();
    }

    if (info.getTargetLocale() != null) {
      _targetLocale = info.getTargetLocale();
    }
  }

  /**
   * Returns the name of this Word Fast connection.
   */
  public String getConnectionName() {
    return _connectionName;
  }

  public String getKey() {
    return _key;
  }

  public Date getSessionDate() {
    return _sessionDate;
  }

  /**
   * Returns the user name for this Word Fast session.
   */
  public String getSessionUser() {
    return _sessionUser;
  }

  /**
   * Returns the source locale for this Word Fast session.
   */
  public Locale getSourceLocale() {
    return _sourceLocale;
  }

  /**
   * Returns the target locale for this Word Fast session.
   */
  public Locale getTargetLocale() {
    return _targetLocale;
  }

  /**
   * Returns the URL of this Word Fast server.
   */
  public String getUrl() {
    return _url;
  }

  public void initSessionDate() {
    _sessionDate = new Date();
  }

  /**
   * Returns true if the connection is a glossary, false - otherwise.
   */
  public boolean isGlossary() {
    return _glossary;
  }

  public boolean isSecondary() {
    return _secondary;
  }

  public boolean isUseSessionDate() {
    return _useSessionDate;
  }

  protected String normalizeTermWhitespace(String text) {
    text = RE_WHITESPACE.matcher(text).replaceAll(String.valueOf(SPACE_CHAR));

    return text.trim();
  }

}
