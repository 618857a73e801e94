package org.brarimex.tm3.api.glossary;

import java.io.Serializable;

/**
 * The synchronizer configuration. Its class is used to look up the
 * corresponding synchronizer provider.
 */
public class GlossarySynchronizerInfo implements Serializable {

	/**
	 * Providers are matched by the exact runtime class, not by superclasses.
	 */
	private static final long serialVersionUID = 1L;
}
