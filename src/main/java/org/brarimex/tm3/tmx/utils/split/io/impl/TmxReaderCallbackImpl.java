package org.brarimex.tm3.tmx.utils.split.io.impl;

import org.brarimex.tm3.tmx.utils.attributes.AttributeOption;
import org.brarimex.tm3.tmx.utils.split.io.TmxReaderCallback;

/**
 * The attributes callback with no attribute action: it only works out each bilingual tu's source
 * and target language, so the splitter can pick the language pair's file.
 */
public class TmxReaderCallbackImpl extends org.brarimex.tm3.tmx.utils.attributes.impl.TmxReaderCallbackImpl
        implements TmxReaderCallback {

    public TmxReaderCallbackImpl() {
        setAttributeOption(new AttributeOption());
    }
}
