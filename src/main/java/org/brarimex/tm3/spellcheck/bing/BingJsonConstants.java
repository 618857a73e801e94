/*
 * String names used by the Bing client. They cover request header names and a content type, form
 * field names for the text and its context, and keys read from the JSON response, including the
 * token type value that marks a spelling hit.
 */
package org.brarimex.tm3.spellcheck.bing;

public class BingJsonConstants {

    public static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";

    public static final String CLIENT_ID = "X-MSEdge-ClientID";

    public static final String CONTENT_TYPE = "Content-Type";

    public static final String OCP_APIM_SUBSCRIPTION_KEY = "Ocp-Apim-Subscription-Key";

    public static final String TEXT = "text";

    public static final String PRE_CONTEXT_TEXT = "preContextText";

    public static final String POST_CONTEXT_TEXT = "postContextText";

    public static final String FLAGGED_TOKENS = "flaggedTokens";

    public static final String OFFSET = "offset";

    public static final String TOKEN = "token";

    public static final String TYPE = "type";

    /**
     * Only flagged tokens whose type equals this value become suggestions.
     */
    public static final String UNKNOWN_TOKEN = "UnknownToken";

    public static final String SUGGESTIONS = "suggestions";

    public static final String SUGGESTION = "suggestion";

    public static final String ERRORS = "errors";

    public static final String MORE_DETAILS = "moreDetails";

    public static final String MESSAGE = "message";

    public static final String UTF_8 = "UTF-8";

}
