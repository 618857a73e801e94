/*
 * Hands out the ITmBrowser, one of the five parts that ITmComponentProvider combines.
 */
package org.brarimex.tm3.api;

public interface ITmBrowserProvider
{
    ITmBrowser getBrowser();
}
