/*
 * Resolves locales to the language codes the free translation page accepts, checking each against
 * a list scraped once from that page. The constructor calls loadLanguages, which fetches the page
 * through the shared HttpExecutor and collects the option values of the target-language block into
 * a sorted array. The getters then map a Locale to a code and throw LocaleException unless the
 * array holds it, and getLanguageDirection joins the two checked codes.
 */
package org.brarimex.tm3.mt.translationservices.google;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.IHttpResponseParser;
import org.brarimex.foundation3.httpclient.impl.HttpExecutor;
import org.brarimex.foundation3.httpclient.model.GetRequest;
import org.brarimex.foundation3.httpclient.model.HttpClientExecutionException;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.mt.translationservices.AbstractLanguageProvider;
import org.brarimex.tm3.mt.translationservices.LocaleException;
import org.brarimex.tm3.mt.translationservices.Messages;
import org.brarimex.tm3.mt.util.MtErrorHandler;

class GoogleLanguageProvider extends AbstractLanguageProvider {

   /**
    * Group 2 captures the code, two lowercase letters with an optional region; e.g. <option
    * SELECTED value="zh-TW"> yields "zh-TW", and the quotes and SELECTED marker may be absent.
    */
   private static final Pattern LANGUAGE     = Pattern.compile("<option\\s+(SELECTED\\s+)?value=\"?([a-z]{2}(-[A-Z]{2})?)\"?>");
   private static final Pattern LANGUAGES_END = Pattern.compile("</select>");
   private static final Pattern LANGUAGES_START = Pattern.compile("<div\\s+id=\"?gt-lang-tgt\"?>");
   
   /**
    * Sorted codes filled by loadLanguages; binarySearch in the getters relies on that order, which
    * the parser's TreeSet provides.
    */
   private String[] _languages;

   GoogleLanguageProvider(HttpExecutor engine, String httpAddress)
         throws TmException {

      super(engine, httpAddress);
      
      loadLanguages();
   }

   @Override
   public String getLanguageDirection(Locale source, Locale target) {
      // Produces "source|target", e.g. "en|de"; either lookup throws LocaleException for an
      // unsupported locale, so no partial string is returned.
      StringBuilder builder = new StringBuilder();
      builder.append(getSourceLanguage(source)).append('|')
            .append(getTargetLanguage(target));
      
      return builder.toString();
   }

   @Override
   public String getSourceLanguage(Locale locale) {
      if (locale == null) {
         throw new LocaleException(Messages.getString(
               "GoogleLanguageProvider.3")); //$NON-NLS-1$
      }

      String code;

      // Every Chinese source locale maps to "zh-CN", and Hebrew uses "iw" rather than
      // getLanguage().
      if (locale.isHebrew()) {
         code = "iw"; //$NON-NLS-1$
      } else if (locale.isChinese()) {
         code = "zh-CN"; //$NON-NLS-1$
      } else {
         code = locale.getLanguage();
      }

      // A negative result means the code is absent from the scraped list; if the page yielded no
      // list, every locale fails here.
      if (Arrays.binarySearch(_languages, code) < 0) {
         throw new LocaleException(String.format(Messages
               .getString("GoogleLanguageProvider.6"), //$NON-NLS-1$
               locale.getCode(), GoogleTranslationService.SERVICENAME));
      }

      return code;
   }

   @Override
   public String getTargetLanguage(Locale locale) {
      if (locale == null) {
         throw new LocaleException(Messages.getString(
               "GoogleLanguageProvider.7")); //$NON-NLS-1$
      }

      String code;

      if (locale.isHebrew()) {
         code = "iw"; //$NON-NLS-1$
      } else {
         code = locale.getCode();
      }

      // A bare "zh" becomes "zh-CN". Longer zh-CN or zh-TW codes are cut to their first five
      // characters. All other codes except Hebrew's "iw" fall back to getLanguage().
      if ("zh".equals(code)) { //$NON-NLS-1$
         code = "zh-CN"; //$NON-NLS-1$
      } else if (code.startsWith("zh-CN") //$NON-NLS-1$ 
            || code.startsWith("zh-TW")) { //$NON-NLS-1$ 
         code = code.substring(0, 5);
      } else if (!locale.isHebrew()) {
         code = locale.getLanguage();
      }

      if (Arrays.binarySearch(_languages, code) < 0) {
         throw new LocaleException(String.format(Messages
               .getString("GoogleLanguageProvider.13"), //$NON-NLS-1$
               locale.getCode(), GoogleTranslationService.SERVICENAME));
      }

      return code;
   }

   @Override
   protected void loadLanguages() throws TmException {
      // Only the first call fetches; later calls keep the existing array.
      if (_languages == null) {
         try {
            _languages = getEngine().execute(new GetRequest(getHttpAddress()),
                  new IHttpResponseParser<String[]>() {

                     @Override
                     public String[] parse(String response) {
                        SortedSet<String> languages = new TreeSet<String>();

                        int start;
                        int end;

                        // Scanning is limited to the span between the target-language div and the
                        // next </select>, so options of other selects are not collected; without
                        // the div the list stays empty.
                        Matcher matcher = LANGUAGES_START.matcher(response);
                        if (matcher.find(0)) {
                           start = matcher.end();
                           matcher = LANGUAGES_END.matcher(response);
                           if (matcher.find(start)) {
                              end = matcher.start();
                           } else {
                              // Without a closing tag, scanning runs to the end of the response.
                              end = response.length();
                           }

                           matcher = LANGUAGE.matcher(response);
                           // find(start) restarts the search at start each time; a match beginning
                           // at or past end stops the loop, and moving start past each match keeps
                           // options from being read twice, while duplicate codes collapse in the
                           // set.
                           while (matcher.find(start) && matcher.start() < end) {
                              languages.add(matcher.group(2));
                              start = matcher.end();
                           }
                        }

                        return languages.toArray(new String[languages.size()]);
                     }
                  });
         } catch (HttpClientExecutionException e) {
            // Execution failures go to the shared error handler instead of propagating as
            // HttpClientExecutionException.
            MtErrorHandler.handleExecutorException(e);
         }
      }
   }
}
