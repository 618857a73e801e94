/*
 * Creates remote TM connectors; getInstance ignores proto and returns a socket connector built
 * from the configuration and logger.
 */
package org.brarimex.tm3.gltm.remotetm;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;

public class RemoteTmConnectorFactory {

    private RemoteTmConnectorFactory() {
    }

    public static RemoteTmConnector getInstance(String proto,
                                                Configuration conf, Log p_logger) {
        return new RemoteTmConnectorSocket(conf, p_logger);
    }

}
