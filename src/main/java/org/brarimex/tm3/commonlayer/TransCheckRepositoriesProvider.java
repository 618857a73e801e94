/*
 * Runs translation checks on one segment across the trans-check connector holders and combines the
 * reported errors through a ListCollector. The combined list is returned without further
 * processing. The class is both provider and checker, so getChecker returns this same object.
 */
package org.brarimex.tm3.commonlayer;

import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.transcheck.ITransCheckConnector;
import org.brarimex.tm3.api.transcheck.ITransChecker;
import org.brarimex.tm3.api.transcheck.ITransCheckerProvider;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.TransCheckConnectionInfo;
import org.brarimex.tm3.commonlayer.model.TransCheckConnectorHolder;

public class TransCheckRepositoriesProvider
        extends
            AbstractRepositoriesProvider<TransCheckConnectorHolder, ITransCheckerProvider>
        implements
            ITransCheckerProvider, ITransChecker {
    public TransCheckRepositoriesProvider(ConnectorProvider connectorProvider,
            List<ConnectionInfo> connectionInfos) throws TmException {
        super(connectorProvider, connectionInfos,
                TransCheckConnectionInfo.class);
    }

    @Override
    public List<SegmentError> check(final XliffSegment segment)
            throws TmException {
        return doForAll(new ListCollector<SegmentError>() {
            @Override
            public List<SegmentError> execute(TransCheckConnectorHolder holder)
                    throws TmException {
                // A holder whose checkQuery rejects the segment yields null, and its checker is
                // not called.
                return RepositoriesProviderHelper.checkQuery(segment, holder)
                        ? holder.getChecker().check(segment)
                        : null;
            }
        });
    }

    public ITransChecker getChecker() {
        return this;
    }

    @Override
    protected TransCheckConnectorHolder createConnectorHolder(
            IConnector connector) {
        // The cast requires a trans-check connector; any other connector type raises
        // ClassCastException.
        return new TransCheckConnectorHolder(
                (ITransCheckConnector) connector, this);
    }

    @Override
    protected Class<ITransCheckerProvider> getComponentProviderInteface() {
        return ITransCheckerProvider.class;
    }
}
