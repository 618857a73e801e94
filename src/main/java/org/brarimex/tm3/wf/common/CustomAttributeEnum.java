/*
 * Names four custom attribute slots, CUSTOM1 to CUSTOM4, as enum constants.
 */
package org.brarimex.tm3.wf.common;

public enum CustomAttributeEnum {
	CUSTOM1,
	CUSTOM2,
	CUSTOM3,
	CUSTOM4
}
