package org.brarimex.tm3.tmx;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Small TMX files for the tool tests. */
public final class TmxFiles
{
    private TmxFiles()
    {
    }

    /** A TMX 1.4 file of the given tool and tus (each tu as XML). */
    public static String write(Path p_file, String p_tool, String... p_tus) throws Exception
    {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tmx SYSTEM \"tmx14.dtd\">\n")
                .append("<tmx version=\"1.4\">\n<header creationtool=\"").append(p_tool)
                .append("\" creationtoolversion=\"1\" segtype=\"sentence\" o-tmf=\"x\" adminlang=\"en-US\"")
                .append(" srclang=\"en-US\" datatype=\"plaintext\"/>\n<body>\n");
        for (String tu : p_tus)
            sb.append(tu).append('\n');
        Files.write(p_file, sb.append("</body>\n</tmx>\n").toString().getBytes(StandardCharsets.UTF_8));
        return p_file.toString();
    }

    /** An en-US / given-locale tu; the texts may hold inline tags. */
    public static String tu(String p_source, String p_target, String p_locale)
    {
        return "<tu creationid=\"jd\" creationdate=\"20200102T030405Z\"><prop type=\"x-project\">P</prop>"
                + "<tuv xml:lang=\"en-US\"><seg>" + p_source + "</seg></tuv><tuv xml:lang=\"" + p_locale + "\"><seg>"
                + p_target + "</seg></tuv></tu>";
    }
}
