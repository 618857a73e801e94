/*
 * Converts locale codes into the language codes the WorldLingo service expects and builds a
 * direction string from two locales. Source and target go through the same convert method;
 * loadLanguages is empty, so nothing is fetched.
 */
package org.brarimex.tm3.mt.translationservices.wordlingo;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.impl.HttpExecutor;
import org.brarimex.tm3.mt.translationservices.AbstractLanguageProvider;

public class WorldLingoLanguageProvider extends AbstractLanguageProvider {

    protected WorldLingoLanguageProvider(HttpExecutor engine, String httpAddress) {
        super(engine, httpAddress);
    }

    /**
     * Null or empty gives null; "zh-cn" gives "zh_CN"; "zh-tw", "zh-sg" and "zh-hk" give "zh_TW",
     * ignoring case; otherwise the first two characters are kept, so "en-us" becomes "en", and any
     * other "zh" code becomes "zh_CN".
     */
    public String convert(String code) {
        if (StringUtils.isEmpty(code)) {
            return null;
        }
        // from liveo get "zh-cn" and require "zh_CN"
        if ("zh-cn".equalsIgnoreCase(code)) { //$NON-NLS-1$
            return "zh_CN"; //$NON-NLS-1$
        }

        // from liveo get "zh-tw" and require "zh_TW"
        if ("zh-tw".equalsIgnoreCase(code) || "zh-sg".equalsIgnoreCase(code) || "zh-hk".equalsIgnoreCase(code)) { //$NON-NLS-1$
            return "zh_TW"; //$NON-NLS-1$
        }

        String languageCode = code;
        // default to 2-char language code, unless it's Simplified Chinese
        if (languageCode.length() > 2) {
            languageCode = languageCode.substring(0, 2);
        }

        if (languageCode.equals("zh")) { //$NON-NLS-1$
            return "zh_CN"; //$NON-NLS-1$
        }

        return languageCode;
    }

    @Override
    public String getLanguageDirection(Locale source, Locale target) {
        // Joins the raw locale codes with an underscore, without passing them through convert.
        String languageDirection = String.format("%s_%s", source.getCode(), target.getCode()); //$NON-NLS-1$

        return languageDirection;
    }

    @Override
    public String getSourceLanguage(Locale locale) {
        return convert(locale.getCode());
    }

    @Override
    public String getTargetLanguage(Locale locale) {
        return convert(locale.getCode());
    }

    @Override
    protected void loadLanguages() {
    }

}
