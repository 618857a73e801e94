/*
 * Two report memory scopes, PRIMARY or PRIMARY_AND_SECONDARY, as plain constants.
 */
package org.brarimex.tm3.api;

public enum ReportTmTypeEnum {
	PRIMARY,
	PRIMARY_AND_SECONDARY
}
