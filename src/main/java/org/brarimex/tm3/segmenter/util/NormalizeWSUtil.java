package org.brarimex.tm3.segmenter.util;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class NormalizeWSUtil
{

    /**
     * Returns false only when datatype, or datatype without a leading "x-", is in the list. For
     * example, "x-html" is excepted by "html". A null list or empty datatype always allows
     * normalization.
     */
    public static boolean canNormalizeWhitespace(String[] normalizeWsExceptions, String datatype)
    {
        if (normalizeWsExceptions == null || StringUtils.isEmpty(datatype))
        {
            return true;
        }

        // check if datatype is in exception list
        if (ArrayUtils.contains(normalizeWsExceptions, datatype))
        {
            return false;
        }
        else
        {
            // check if the removal of leading "x-" will belong to
            // exception list
            if (datatype.startsWith("x-"))
            {
                if (ArrayUtils.contains(normalizeWsExceptions, datatype.substring(2)))
                {
                    return false;
                }
            }
        }

        return true;
    }
}
