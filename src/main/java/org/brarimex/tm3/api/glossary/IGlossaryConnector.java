/*
 * A connector that also supplies every glossary component.
 */
package org.brarimex.tm3.api.glossary;

import org.brarimex.tm3.api.IConnector;

public interface IGlossaryConnector
    extends IConnector, IGlossaryComponentProvider
{}
