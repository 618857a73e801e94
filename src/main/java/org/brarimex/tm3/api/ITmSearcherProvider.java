/*
 * Hands out the ITmSearcher that ITmComponentProvider exposes.
 */
package org.brarimex.tm3.api;

public interface ITmSearcherProvider
{
    ITmSearcher getSearcher();
}
