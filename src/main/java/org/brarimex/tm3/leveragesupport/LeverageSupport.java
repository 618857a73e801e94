/*
 * Text checks for leverageability and numbers, plus the configuration key for token handling.
 */
package org.brarimex.tm3.leveragesupport;

public interface LeverageSupport {

	public String CONFIG_LEVERAGING_LEVERAGE_TOKENS = "leveraging.tokens.leverage";

	boolean isLeveragable(String text);

	boolean isNumber(String text);

}
