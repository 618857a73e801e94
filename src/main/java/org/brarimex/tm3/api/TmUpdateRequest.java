/*
 * Carries a list of XLIFF segments to write into a TM, with the update option and the accepted
 * source and target locales handled by the superclass, plus a keep-newer flag that can be set at
 * construction or later.
 */
package org.brarimex.tm3.api;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;

public class TmUpdateRequest extends AbstractUpdateRequest<XliffSegment> {

    private boolean _keepNewer = false;

    /**
     * Leaves keep-newer at its default of false.
     */
    public TmUpdateRequest(List<XliffSegment> elements, UpdateOption option, Locale sourceAcceptLocale,
            Locale targetAcceptLocale) {
        super(elements, option, sourceAcceptLocale, targetAcceptLocale);
    }

    /**
     * Same as the four-argument constructor, but also sets keep-newer from the last argument.
     */
    public TmUpdateRequest(List<XliffSegment> elements, UpdateOption option, Locale sourceAcceptLocale,
            Locale targetAcceptLocale, boolean keepNewer) {
        super(elements, option, sourceAcceptLocale, targetAcceptLocale);
        _keepNewer = keepNewer;
    }

    public boolean isKeepNewer() {
        return _keepNewer;
    }

    public void setKeepNewer(boolean keepNewer) {
        this._keepNewer = keepNewer;
    }
}
