/*
 * Checks one XLIFF segment and returns the SegmentError list it finds, or throws TmException.
 */
package org.brarimex.tm3.api.transcheck;

import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.TmException;

public interface ITransChecker
{
    List<SegmentError> check(XliffSegment segment) throws TmException;
}
