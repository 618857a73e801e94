/*
 * Writes a jar holding a minimal Hunspell dictionary under CODE/CODE.aff and CODE/CODE.dic for the
 * spelling tests.
 */
package org.brarimex.tm3.transcheck;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/** Hunspell dictionary jars made for tests: CODE/CODE.aff and CODE/CODE.dic holding the given words. */
final class SpellTestSupport {

    /**
     * Words are split on single spaces. The .dic starts with the word count, then one word per
     * line. The .aff declares UTF-8 and the TRY letters used for suggestions.
     */
    static void dictionaryJar(File jar, String code, String words) throws Exception {
        String[] list = words.split(" ");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry(code + "/" + code + ".aff"));
            out.write("SET UTF-8\nTRY esianrtolcdugmphbyfvkwzqxjäöüß\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry(code + "/" + code + ".dic"));
            out.write((list.length + "\n" + String.join("\n", list) + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
