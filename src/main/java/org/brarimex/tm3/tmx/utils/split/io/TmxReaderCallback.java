/*
 * Contract for handing over each Tu and the TmxHeader, and for supplying source and target
 * language codes.
 */
package org.brarimex.tm3.tmx.utils.split.io;

import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;

public interface TmxReaderCallback {

    boolean handle(Tu tu);

    void handle(TmxHeader header);

    String getSourceLanguage();

    String getTargetLanguage();
}
