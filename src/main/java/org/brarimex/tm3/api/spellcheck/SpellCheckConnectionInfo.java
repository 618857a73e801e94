/*
 * Abstract base for spell-check connection settings that adds only a serialization version.
 */
package org.brarimex.tm3.api.spellcheck;

import org.brarimex.tm3.api.ConnectionInfo;

public abstract class SpellCheckConnectionInfo extends ConnectionInfo {

	private static final long serialVersionUID = 1L;

}
