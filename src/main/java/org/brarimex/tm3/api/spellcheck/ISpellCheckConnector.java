/*
 * Joins the connector contract with spell-checker access and adds no members.
 */
package org.brarimex.tm3.api.spellcheck;

import org.brarimex.tm3.api.IConnector;

public interface ISpellCheckConnector extends IConnector, ISpellCheckerProvider {
}
