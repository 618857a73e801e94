/*
 * Callback receiving export progress as current and total counts plus a description.
 */
package org.brarimex.local.tm.migration;

import java.io.IOException;

public interface ProcessStatusBridgeListener {

	void listen(final int current, final int total, final String description) throws IOException;
}
