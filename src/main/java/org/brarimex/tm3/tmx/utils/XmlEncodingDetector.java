package org.brarimex.tm3.tmx.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Finds the encoding of an XML document from its first bytes: the byte-order mark, else the
 * encoding of the XML declaration, else UTF-8 (UTF-16 when the declaration starts in 16-bit
 * units), as the XML rules say.
 */
public final class XmlEncodingDetector
{
    /** How many bytes are read to find the encoding. */
    public static final int HEAD_SIZE = 1024;

    private static final Pattern ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

    private XmlEncodingDetector()
    {
    }

    /** Reads up to HEAD_SIZE bytes of the stream (it is not closed) and returns the encoding. */
    public static String getEncoding(InputStream p_stream) throws IOException
    {
        return getEncoding(p_stream, "UTF-8");
    }

    /** As above, with p_default in place of UTF-8 for an 8-bit file without byte-order mark or declaration. */
    public static String getEncoding(InputStream p_stream, String p_default) throws IOException
    {
        byte[] head = new byte[HEAD_SIZE];
        int n = IOUtils.read(p_stream, head);
        return getEncoding(head, n, p_default);
    }

    static String getEncoding(byte[] b, int n, String p_default)
    {
        if (n >= 4 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE && b[2] == 0 && b[3] == 0)
            return "UTF-32LE";
        if (n >= 4 && b[0] == 0 && b[1] == 0 && (b[2] & 0xFF) == 0xFE && (b[3] & 0xFF) == 0xFF)
            return "UTF-32BE";
        if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF)
            return "UTF-8";
        if (n >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF)
            return "UTF-16BE";
        if (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE)
            return "UTF-16LE";
        Charset charset = StandardCharsets.ISO_8859_1;
        String fallback = p_default;
        if (n >= 2 && b[0] == 0 && b[1] != 0)
        {
            charset = StandardCharsets.UTF_16BE;
            fallback = "UTF-16BE";
        }
        else if (n >= 2 && b[0] != 0 && b[1] == 0)
        {
            charset = StandardCharsets.UTF_16LE;
            fallback = "UTF-16LE";
        }
        Matcher m = ENCODING.matcher(new String(b, 0, Math.max(n, 0), charset));
        if (!m.find())
            return fallback;
        // a 16-bit file declaring "UTF-16" keeps the byte order found here
        return m.group(1).equalsIgnoreCase("UTF-16") && charset != StandardCharsets.ISO_8859_1 ? fallback : m.group(1);
    }
}
