/*
 * Opens a URL in a browser, choosing the route from the os.name system property.
 */
package org.brarimex.tm3.transcheck.reports.util;

import java.io.IOException;
import java.util.Arrays;

import org.brarimex.foundation3.core.utils.BrowserLauncher;

public class NativeSupport
{

    private static final String SUFFIX_NUX = "nux";

    private static final String SUFFIX_NIX = "nix";

    private static final String OS_NAME = "os.name";

    private static final String[] LINUX_OS = new String[] { SUFFIX_NIX,
            SUFFIX_NUX };

    public void openURL(String url) throws IOException
    {
        String osName = System.getProperty(OS_NAME);

        // The match is case-sensitive: Linux matches through nux, and names containing nix match
        // too. Every other system name goes to BrowserLauncher.
        if (Arrays.stream(LINUX_OS).parallel()
                .anyMatch(osName::contains))
        {
            new Gtk64NativeSupport().openURL(url);
        }
        else {
            BrowserLauncher.openURL(url, true);
        }
    }

}
