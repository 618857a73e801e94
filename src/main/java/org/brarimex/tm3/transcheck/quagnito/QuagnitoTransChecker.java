/*
 * Runs the connected TransCheck on a single XLIFF segment. It first confirms the connector is
 * connected and that the segment's locales match the ones reported at connect time.
 */
package org.brarimex.tm3.transcheck.quagnito;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.transcheck.ITransChecker;
import org.brarimex.tm3.api.transcheck.SegmentError;

@Deprecated
public class QuagnitoTransChecker implements ITransChecker {

    private QuagnitoTransCheckConnector _connector;

    QuagnitoTransChecker(QuagnitoTransCheckConnector connector) {
        if (connector == null) {
            throw new RuntimeException(Messages.getString("QuagnitoTransChecker.0"));
        }
        _connector = connector;
    }

    @Override
    public List<SegmentError> check(XliffSegment segment) throws TmException {
        // Checked on every call, because the connector may be disconnected after this checker was
        // created, and disconnecting sets its TransCheck to null.
        _connector.assertConnection();

        ServerInfo serverInfo = _connector.getServerInfo();
        Locale segmentSourceLocale = segment != null ? segment.getSourceLocale() : null;
        Locale segmentTargetLocale = segment != null ? segment.getTargetLocale() : null;
        // Returns null, not an empty list, when the segment or its source locale is missing or the
        // source locale differs. A missing target locale is accepted; a different one is not.
        if (segment == null || segmentSourceLocale == null
                || !segmentSourceLocale.equals(serverInfo.getSourceLocale())
                || (segmentTargetLocale != null && !segmentTargetLocale.equals(serverInfo.getTargetLocale()))) {
            return null;
        }

        return _connector.getTransCheck().doCheck(segment, true);
    }
}
