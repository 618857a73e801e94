package org.brarimex.tm3.mt.translationservices;

import org.brarimex.foundation3.httpclient.IHttpResponseParser;

/**
 * Defines the parser capabilities for request to receive authentication token from translation service.
 */
public interface ITokenResponseParser extends IHttpResponseParser<Boolean> {

    /**
     * The parsed token is meaningful only when hasError returns false. Otherwise read
     * getErrorMessage.
     */
    AuthToken getData();

    String getErrorMessage();

    /**
     * Tells if error occurred.
     * 
     * @return {@code true} if error occurred; otherwise {@code false}
     */
    boolean hasError();
}
