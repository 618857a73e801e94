/*
 * Rewrites a WordFast unit's source and target text into XLIFF inline markup in place, using
 * WordFastCodec; wfToXliff only delegates to the private converter.
 */
package org.brarimex.tm3.xliff.utils;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.tm3.util.wordfast.WordFastCodec;
import org.brarimex.tm3.wf.common.TU;

public class WfTuToXliffTu
{
    private static final Log _logger = LogFactory.getLog(WfTuToXliffTu.class);
    public void wfToXliff(TU tu)
    {
        convertWfToXliff(tu);
    }
    
    private void convertWfToXliff(TU tu)
    {
        if(_logger.isDebugEnabled()){
            _logger.debug(tu);
        }

        String source = tu.getSource();
        String target = tu.getTarget();
        // One map is passed to both decoders, source first, so whatever source decoding records in
        // it is visible when the target is decoded.
        HashMap<Integer, Integer> tags = new HashMap<Integer, Integer>();

        String xliffSource = WordFastCodec.decodeWfSource(source, tags);
        String xliffTarget = WordFastCodec.decodeWfTarget(target, tags);

        tu.setSource(xliffSource);
        tu.setTarget(xliffTarget);
    }
}
