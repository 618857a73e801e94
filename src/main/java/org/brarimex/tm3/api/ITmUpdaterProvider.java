/*
 * Hands out the ITmUpdater that ITmComponentProvider exposes.
 */
package org.brarimex.tm3.api;

public interface ITmUpdaterProvider
{
    ITmUpdater getUpdater();
}
