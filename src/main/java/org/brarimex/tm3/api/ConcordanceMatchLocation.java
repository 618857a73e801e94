/*
 * Lists four concordance match location values as plain constants, without fields or methods.
 */
package org.brarimex.tm3.api;

public enum ConcordanceMatchLocation {
  MULTILINGUAL,
  SOURCE,
  SOURCE_AND_TARGET,
  TARGET
}
