/*
 * Supplies an IBlacklistSearcher for finding blacklist terms in segments or text.
 */
package org.brarimex.tm3.api.blacklist;

public interface IBlacklistSearcherProvider {

  IBlacklistSearcher getSearcher();

}
