/*
 * Hook called with the segments a search found, the query, and the connection info. It returns
 * nothing and reports failure by throwing TmException.
 */
package org.brarimex.tm3.commonlayer.model;

import java.util.List;

import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;

public interface SearchCallback<T> {

    void postProcessSegments(List<T> segments, TmQuery query, TmConnectionInfo connectionInfo) throws TmException;
}
