/*
 * Fixes the update request's item type to XliffTmSegment, the type XliffTmSegmentResolver reads
 * and writes; constructors only forward to BaseUpdateRequest, which supplies the option and list
 * behaviour.
 */
package org.brarimex.tm3.httpconnector.resolver.model;

import java.util.Collection;

import org.brarimex.tm3.api.XliffTmSegment;

public class TmUpdateRequest extends BaseUpdateRequest<XliffTmSegment>
{
    private static final long serialVersionUID = 3571942336468436165L;

    public TmUpdateRequest()
    {
        super();
    }

    public TmUpdateRequest(Collection<? extends XliffTmSegment> c)
    {
        super(c);
    }

    public TmUpdateRequest(int initialCapacity)
    {
        super(initialCapacity);
    }
}
