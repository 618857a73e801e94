/*
 * Names two kinds of leverage information, PRIMARY and TOTAL.
 */
package org.brarimex.tm3.leverager;

public enum LeverageInfoType {
    PRIMARY,
    TOTAL;
}
