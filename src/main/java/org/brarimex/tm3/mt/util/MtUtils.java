package org.brarimex.tm3.mt.util;

import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MtUtils {
    private static final Log _logger = LogFactory.getLog(MtUtils.class);

    private static final String GET_PROTECTION_DOMAIN_PERMISSION = "getProtectionDomain";

    /**
     * Captures the digits and dots before the jar suffix, so ".../lib/tm3-mt-1.2.3.jar" yields
     * "1.2.3". A classes directory or a name without a numeric suffix does not match, and null is
     * returned.
     */
    private static final Pattern RE_JAR_NAME = Pattern
            .compile("^.*-((\\d|\\.)+).jar$");

    /**
     * Service addresses are fixed constants; with the system property tm3.mt.host set (for
     * example "http://127.0.0.1:8080") the same path is asked of that host instead.
     */
    public static String host(String url) {
        String host = System.getProperty("tm3.mt.host");
        return host == null ? url : host + url.replaceFirst("^[a-z]+://[^/?]*", "");
    }

    /**
     * Returns the version number portion of Jar file name of the specified
     * class.
     * 
     * NOTE: Returns <code>null</code> if SecurityException is thrown during
     * processing.
     * 
     * @param clazz
     *            the class
     * @return String
     */
    public static String getJarVersion(Class<?> clazz) {

        // Make sure that the caller has permission to access system classes
        final SecurityManager security = System.getSecurityManager();
        // When a security manager is installed and denies getProtectionDomain, the method returns
        // null instead of letting the SecurityException escape.
        if (security != null) {

            try {
                security.checkPermission(new RuntimePermission(
                        GET_PROTECTION_DOMAIN_PERMISSION));

            } catch (SecurityException e) {
                _logger.debug(String.format(
                        Messages.getString("MtUtils.0"),
                        GET_PROTECTION_DOMAIN_PERMISSION));

                return null;
            }
        }

        URL location = null;

        final ProtectionDomain protectDomain = clazz.getProtectionDomain();
        if (protectDomain != null) {

            final CodeSource codeSource = protectDomain.getCodeSource();
            if (codeSource != null) {
                location = codeSource.getLocation();
            }
        }

        // Return null if code source is not known
        if (location == null) {
            return null;
        }

        final Matcher matcher = RE_JAR_NAME.matcher(location.toString());
        if (matcher.matches()) {

            return matcher.group(1);
        }

        return null;
    }
}
