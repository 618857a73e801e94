/*
 * Progress listener for the segment changes report that caps reported progress at 100 before
 * handing it to ProcessStatus, and logs every update.
 */
package org.brarimex.tm3.transcheckext;

import java.io.IOException;

import org.brarimex.foundation3.core.progress.ProcessStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentChangesListener extends ProcessStatus {
    private static final Logger LOG = LoggerFactory
            .getLogger(SegmentChangesListener.class);

    public SegmentChangesListener() {
        super();
    }

    @Override
    public void listen(int amount, int total, String notes) throws IOException {
        // accumulated percentage, capped at 100
        int done = getPercentage() + total > 100 ? 100 : getPercentage() + total;
        super.listen(amount, done, notes);
        LOG.info("Entry: " + amount + ", Done percentage: " + done
                + ", Message: " + notes);

    }
}
