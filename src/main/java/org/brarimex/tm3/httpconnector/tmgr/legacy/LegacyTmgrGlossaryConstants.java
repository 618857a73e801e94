/*
 * Holds the separator that splits multi-part glossary metadata values.
 */
package org.brarimex.tm3.httpconnector.tmgr.legacy;

public class LegacyTmgrGlossaryConstants {

	public static final String RS = "\u241E";

}
