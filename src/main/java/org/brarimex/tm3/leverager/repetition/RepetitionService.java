/*
 * Defines how repetitions are recorded and looked up during leveraging. add stores a document
 * segment together with the translation chosen for it, and getRepetitionInfo queries what has been
 * stored. disconnect releases the backing store.
 */
package org.brarimex.tm3.leverager.repetition;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.leverager.repetition.model.RepetitionInfo;

public interface RepetitionService {

    void add(XliffSegment docSegment, XliffTmSegment bestMatch, boolean isRep, String subdocName, String segmentId)
            throws TmException;

    void disconnect();

    RepetitionInfo getRepetitionInfo(final XliffSegment segment) throws TmException;
    
    /**
     * No-op implementation used when repetitions are not counted.
     */
    public static class Empty implements RepetitionService {

        @Override
        public void add(final XliffSegment docSegment, final XliffTmSegment bestMatch, final boolean contextMatch,
                final String subdocName, final String segmentId) throws TmException {
            // do nothing
        }

        @Override
        public void disconnect() {
            // do nothing
        }

        @Override
        public RepetitionInfo getRepetitionInfo(final XliffSegment segment) throws TmException {
            // This always returns null, so callers must read null as no repetition, the same
            // result the real service gives when nothing matches.
            return null;
        }

    }

}
