package org.brarimex.tm3.api.glossary;

/**
 * A glossary connection info whose connector can be kept in step with a remote glossary.
 */
public abstract class SynchronizableGlossaryConnectionInfo extends GlossaryConnectionInfo {

  private static final long serialVersionUID = 1L;
}
