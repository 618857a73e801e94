/*
 * Maps a file name to another by trying configured regular expressions in turn and rewriting the
 * name with the paired replacement of the first one that matches in full. The constructor reads
 * numbered regexp and replacement keys under two caller-given prefixes into two parallel lists.
 * getOriginalFilename walks those lists, and persist writes them back under the same prefixes.
 */
package org.brarimex.tm3.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.configuration.ConfigurationHelper;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;

/**
 * The interface name is written in full because this class has the same simple name.
 */
public class OriginalFilenameHelper implements org.brarimex.tm3.api.configuration.OriginalFilenameHelper {

    private final static Log        logger   = LogFactory.getLog(OriginalFilenameHelper.class);

    /**
     * patterns and replacements are parallel: index i of one belongs with index i of the other,
     * and list order is the order in which matching is tried.
     */
    private ArrayList<Pattern>      patterns = new ArrayList<Pattern>();

    private ArrayList<String>       replacements = new ArrayList<String>();

    public OriginalFilenameHelper(Configuration config, String regexpPrefix, String replacementPrefix){
        if (config == null){
            return;
        }

        String regexp;
        String replacement;
        Pattern pattern;

        // Each key under regexpPrefix is paired with replacementPrefix plus the same tail; for
        // example, a tail of .2 pairs the two .2 keys. An entry with a blank regexp or a blank
        // replacement is skipped without error, while a regexp that does not compile aborts
        // construction.
        Iterator<String> keys = config.getKeys(regexpPrefix);
        while (keys.hasNext()) {
            String key = keys.next();
            String num = getNumberExtension(key, regexpPrefix);

            regexp = config.getString(key);
            replacement = config.getString(replacementPrefix + num);
            if (StringUtils.isBlank(regexp) || StringUtils.isBlank(replacement)) {
                continue;
            }

            try {
                // DOTALL lets . also match line terminators in the name.
                pattern = Pattern.compile(regexp, Pattern.DOTALL);

                patterns.add(pattern);
                replacements.add(replacement);
            }
            catch (PatternSyntaxException ex) {
                throw new InvalidArgumentException("Invalid filename helper regexp `" + regexp + "'", ex);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("OriginalFilenameHelper initialized with " + patterns.size() + (patterns.size() == 1 ? " pattern" : " patterns") + ".");
        }
    }

    public String getOriginalFilename(String filename) {
        // A null or blank name is returned as it came in.
        if (StringUtils.isBlank(filename)){
            return filename;
        }

        if (logger.isDebugEnabled()){
            logger.debug("Testing original filename `" + filename + "'.");
        }

        int max = patterns.size();
        for (int i = 0; i < max; i++){
            Pattern pattern = patterns.get(i);
            Matcher matcher = pattern.matcher(filename);
            // matches() requires the whole name to match, so appendReplacement emits just the
            // replacement with its group references filled in. For example, pattern (.*)\.bak with
            // replacement $1 turns a.txt.bak into a.txt. A $ or backslash in the replacement is
            // read as replacement syntax.
            if (matcher.matches()) {
                String replacement = replacements.get(i);
                StringBuffer buffer = new StringBuffer();
                matcher.appendReplacement(buffer, replacement);
                String result = buffer.toString();

                if (logger.isDebugEnabled()){
                    logger.debug("Original filename matched `" + pattern.pattern() + "', replacing with " + replacement + ".");
                    logger.debug("Original filename `" + filename + "' replaced with `" + result + "'.");
                }

                return result;
            }

            if (logger.isDebugEnabled()){
                logger.debug("Original filename did not match `" + pattern.pattern() + "'.");
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Original filename was not matched, returning as `" + filename + "'.");
        }

        return filename;
    }

    /**
     * Replaces the pairs under the two prefixes with the helper's pairs, numbered from ".1" in
     * match order, which the constructor reads back in the same order.
     */
    public static void persist(Configuration config, OriginalFilenameHelper helper, String regexpPrefix,
            String replacementPrefix) {
        ConfigurationHelper.clearProperties(config, regexpPrefix);
        ConfigurationHelper.clearProperties(config, replacementPrefix);
        for (int i = 0; i < helper.patterns.size(); i++) {
            config.setProperty(regexpPrefix + "." + (i + 1), helper.patterns.get(i).pattern());
            config.setProperty(replacementPrefix + "." + (i + 1), helper.replacements.get(i));
        }
    }

    private String getNumberExtension(String key, String prefix) {
        return key.substring(prefix.length());
    }

}
