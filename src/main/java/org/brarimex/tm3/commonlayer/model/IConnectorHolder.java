/*
 * Contract shared by the connector holders: the wrapped connector and its provider, an
 * updateability flag, a settable proxy slot, and ordering against holders of the same concrete
 * type through the self-typed parameter H.
 */
package org.brarimex.tm3.commonlayer.model;

import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.IRepositoriesProvider;

public interface IConnectorHolder<H extends IConnectorHolder<H, C>, C extends IConnector> extends Comparable<H> {

    C getConnector();

    Object getComponentProviderProxy();

    void setComponentProviderProxy(Object componentProviderProxy);

    boolean isUpdateable();

    IRepositoriesProvider<?> getProvider();
}
