package org.brarimex.tm3.api.blacklist;

/**
 * Enum of sort types in blacklist concordance search.
 */
public enum BlacklistField {
  /**
   * The creation date of blacklist term.
   */
  CREATION_DATE,

  /**
   * The identifier of blacklist term.
   */
  ID,

  /**
   * The modification date of blacklist term.
   */
  MODIFICATION_DATE,

  /**
   * The suggestion value of blacklist term.
   */
  SUGGESTION,

  /**
   * The text value of blacklist term.
   */
  TEXT
}
