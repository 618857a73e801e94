/*
 * Formats a long with the number format of the locale taken from Locale.US, so the default locale
 * is not consulted.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.text.NumberFormat;

import org.brarimex.foundation.locale.Locale;

public class NumberFormatter {

	public String format(long number) {
		return NumberFormat.getNumberInstance(Locale.US.getJdkLocale()).format(number);
	}
}
