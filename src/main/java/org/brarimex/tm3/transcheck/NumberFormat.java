/*
 * Holds one number format for the separator check: the thousand and decimal separator strings,
 * whether four-digit numbers also take a thousand separator, and the locales using this format.
 * The flag defaults to true and the locale list to an empty list; the separators stay null until
 * set.
 */
package org.brarimex.tm3.transcheck;

import java.util.ArrayList;
import java.util.List;

public class NumberFormat {

    private String thousandSeparator;

    private String decimalSeparator;

    private boolean enableThousandSeparatorForFourDigitNumbers = true;

    private List<ConfigurationLocale> locales = new ArrayList<>();

    public String getThousandSeparator() {
        return thousandSeparator;
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    public boolean isEnableThousandSeparatorForFourDigitNumbers() {
        return enableThousandSeparatorForFourDigitNumbers;
    }

    /**
     * Returns the stored list itself, so changes made by the caller are visible in this format.
     */
    public List<ConfigurationLocale> getNumberCheckLocales() {
        return locales;
    }

    public void setThousandSeparator(String thousandSeparator) {
        this.thousandSeparator = thousandSeparator;
    }

    public void setDecimalSeparator(String decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    public void setEnableThousandSeparatorForFourDigitNumbers(boolean enableThousandSeparatorForFourDigitNumbers) {
        this.enableThousandSeparatorForFourDigitNumbers = enableThousandSeparatorForFourDigitNumbers;
    }

    /**
     * Keeps the given list without copying; passing null makes getNumberCheckLocales return null.
     */
    public void setNumberCheckLocales(List<ConfigurationLocale> numberCheckLocales) {
        this.locales = numberCheckLocales;
    }
}
