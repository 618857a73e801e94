/*
 * Output formats a report can take, as plain constants without data.
 */
package org.brarimex.tm3.api;

public enum ReportFormatEnum {
		SDLX,
		TRADOS,
		TRADOS_CSV,
		WFP,
		WFP_CSV,
		WFP_HTML,
		WORDFAST,
		WORLDSERVER,
		XLS;
	}
