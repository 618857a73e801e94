/*
 * Fetches a token by POSTing to the region's token URL with the subscription key in a header, and
 * takes the whole non-empty response body as the token. Every token gets a fixed life span of 60 *
 * INTERVAL seconds rather than one read from the response. The key must be set with setAzureKey
 * before the first getAuthToken call, because createHttpRequest reads it each time a token is
 * loaded.
 */
package org.brarimex.tm3.mt.translationservices.microsoft;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.httpclient.impl.HttpExecutor;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.foundation3.httpclient.model.UrlEncodedFormPostRequest;
import org.brarimex.tm3.mt.model.MicrosoftRegion;
import org.brarimex.tm3.mt.translationservices.AuthToken;
import org.brarimex.tm3.mt.translationservices.ITokenResponseParser;

public class MicrosoftAzureTokenLoader extends AbstractMicrosoftTokenLoader {

   private static final String AZURE_HEADER_KEY = "Ocp-Apim-Subscription-Key";
   private String _azureKey;
   /**
    * Token life in minutes; parseAzureToken multiplies it by 60.
    */
   private static final int INTERVAL = 10;
   private String _tokenUrl;

   public MicrosoftAzureTokenLoader(HttpExecutor httpEngine, MicrosoftRegion region) {
      super(httpEngine);
      _tokenUrl = region.getTokenUrl();
   }

   public String getAzureKey() {
      return _azureKey;
   }

   public String getTokenUrl() {
      return _tokenUrl;
   }

   public void setAzureKey(String azureKey) {
      _azureKey = azureKey;
   }

   @Override
   BaseHttpRequest createHttpRequest() {
      // No form parameters are added; the key is sent only in the header.
      UrlEncodedFormPostRequest postMethod = new UrlEncodedFormPostRequest(getTokenUrl());
      postMethod.addHeader(AZURE_HEADER_KEY, getAzureKey());
      return postMethod;
   }

   @Override
   ITokenResponseParser getParser() {
      return new Parser();
   }

   private class Parser implements ITokenResponseParser {

      private final String ERROR = "Token value is wrong";

      private AuthToken _data;

      @Override
      public AuthToken getData() {
         return _data;
      }

      @Override
      public String getErrorMessage() {
         return ERROR;
      }

      @Override
      public boolean hasError() {
         // An empty or null response never sets _data, so loadToken throws
         // TmUnauthenticatedIoException.
         return getData() == null;
      }

      @Override
      public Boolean parse(String data) {
         if (StringUtils.isEmpty(data)) {
            return false;
         }
         parseAzureToken(data);
         return true;
      }

      private void parseAzureToken(String data) {
         // Example: 60 * 10 = 600 seconds, so with the base class's five-second margin the cached
         // token is renewed after 595 seconds.
         AuthToken token = new AuthToken(data, 60 * INTERVAL);
         setData(token);
      }

      private void setData(AuthToken data) {
         _data = data;
      }

   }

}
