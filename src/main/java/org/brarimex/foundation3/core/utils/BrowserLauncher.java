package org.brarimex.foundation3.core.utils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Opens a URL or a file in the system's browser.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /** With resolveFiles, an existing file path is opened as its file: URI. */
    public static void openURL(String url, boolean resolveFiles) throws IOException {
        String target = StringUtils.strip(url, "\"");
        if (resolveFiles && new File(target).exists()) {
            target = new File(target).getAbsoluteFile().toURI().toString();
        }
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(new URI(target));
                return;
            } catch (URISyntaxException ex) {
                // not a URI: let the system opener try it
            }
        }
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String[] command;
        if (os.startsWith("windows")) {
            command = new String[] { "rundll32", "url.dll,FileProtocolHandler", target };
        } else if (os.startsWith("mac")) {
            command = new String[] { "open", target };
        } else {
            command = new String[] { "xdg-open", target };
        }
        Runtime.getRuntime().exec(command);
    }
}
