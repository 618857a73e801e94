/*
 * Supplies an IGlossaryBrowser; obtaining one may throw TmException.
 */
package org.brarimex.tm3.api.glossary;

import org.brarimex.tm3.api.TmException;

public interface IGlossaryBrowserProvider {

  IGlossaryBrowser getBrowser() throws TmException;
}
