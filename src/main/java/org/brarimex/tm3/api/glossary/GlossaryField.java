/*
 * Names the term fields that browseTerms sorts on and that key the search filter's metadata map.
 */
package org.brarimex.tm3.api.glossary;

public enum GlossaryField {
  BLACKLIST_SUGGESTIONS,

  CREATION_DATE,

  CREATION_USER,

  DESCRIPTION,

  ID,

  MODIFICATION_DATE,

  MODIFICATION_USER,

  SERVER_OPERATION,

  SOURCE,

  SOURCE_INDEX,

  SOURCE_STATUS,

  TARGET,

  TARGET_INDEX,

  TARGET_STATUS;
}
