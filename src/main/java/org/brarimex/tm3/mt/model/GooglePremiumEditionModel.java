/*
 * Two choices, BASE and NMT, with no extra data or behaviour.
 */
package org.brarimex.tm3.mt.model;

public enum GooglePremiumEditionModel
{
    BASE, NMT
}
