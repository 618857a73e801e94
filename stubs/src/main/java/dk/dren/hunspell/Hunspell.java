// Stand-in for dk.dren.hunspell.Hunspell (the JNA binding of the native hunspell library), which no
// repository serves. It reads a hunspell dictionary pair <base>.dic / <base>.aff itself: dictionary
// words with their flags, the PFX/SFX affix rules (FLAG default, long or num; SET for the charset),
// the TRY letters for suggestions; a word is right when it, or its lower-case form when it is
// capitalized or all upper case, is a dictionary word or one with a prefix and/or a suffix its flags
// allow, or a number. Suggestions are the right words one edit away.
package dk.dren.hunspell;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class Hunspell {

    private static final Hunspell INSTANCE = new Hunspell();

    private final Map<String, Dictionary> map = new HashMap<>();

    /**
     * The JNA binding loads the native hunspell library here and can throw UnsatisfiedLinkError or
     * UnsupportedOperationException. This stub needs no native code and always returns its one
     * instance.
     */
    public static Hunspell getInstance() {
        return INSTANCE;
    }

    /**
     * @param baseFileName path of the dictionary without ".dic"/".aff" (a ".dic" ending is dropped)
     */
    public synchronized Dictionary getDictionary(String baseFileName) throws IOException {
        String base = baseFileName.endsWith(".dic") ? baseFileName.substring(0, baseFileName.length() - 4) : baseFileName;
        Dictionary dictionary = map.get(base);
        if (dictionary == null) {
            dictionary = new Dictionary(base);
            map.put(base, dictionary);
        }
        return dictionary;
    }

    public synchronized void destroyDictionary(String baseFileName) {
        map.remove(baseFileName.endsWith(".dic") ? baseFileName.substring(0, baseFileName.length() - 4) : baseFileName);
    }

    public static class Dictionary {

        /** Numbers, with single '.', ',' or '-' between digits, which the hunspell library accepts. */
        private static final Pattern NUMBER = Pattern.compile("[0-9]+([.,-][0-9]+)*");

        private static final class Affix {
            final boolean prefix;
            final boolean cross;
            final String strip;
            final String add;
            final Pattern condition;

            Affix(boolean prefix, boolean cross, String strip, String add, String condition) {
                this.prefix = prefix;
                this.cross = cross;
                this.strip = strip.equals("0") ? "" : strip;
                this.add = add.equals("0") ? "" : add;
                this.condition = Pattern.compile(prefix ? "^" + condition + ".*" : ".*" + condition + "$");
            }

            /** The stem the affixed word comes from, or null. */
            String stem(String word) {
                if (word.length() <= add.length() || !(prefix ? word.startsWith(add) : word.endsWith(add))) {
                    return null;
                }
                String stem = prefix ? strip + word.substring(add.length())
                        : word.substring(0, word.length() - add.length()) + strip;
                return condition.matcher(stem).matches() ? stem : null;
            }
        }

        private final Map<String, Set<String>> words = new HashMap<>();
        private final Map<String, List<Affix>> affixes = new HashMap<>();
        private String flagType = "char";
        private String tryChars = "esianrtolcdugmphbyfvkwzqxjESIANRTOLCDUGMPHBYFVKWZQXJ'";
        private volatile boolean destroyed;

        Dictionary(String base) throws IOException {
            File aff = new File(base + ".aff");
            Charset charset = StandardCharsets.ISO_8859_1;
            if (aff.isFile()) {
                List<String> lines = Files.readAllLines(aff.toPath(), StandardCharsets.ISO_8859_1);
                for (String line : lines) {
                    if (line.startsWith("SET ")) {
                        charset = Charset.forName(line.substring(4).trim());
                    }
                }
                readAff(charset == StandardCharsets.ISO_8859_1 ? lines : Files.readAllLines(aff.toPath(), charset));
            }
            List<String> dic = Files.readAllLines(new File(base + ".dic").toPath(), charset);
            for (int i = 1; i < dic.size(); i++) {
                String entry = dic.get(i).trim().split("[\\t ]")[0];
                if (entry.isEmpty()) {
                    continue;
                }
                int slash = entry.indexOf('/');
                String word = slash < 0 ? entry : entry.substring(0, slash);
                words.computeIfAbsent(word, w -> new HashSet<>()).addAll(slash < 0 ? Set.of() : flags(entry.substring(slash + 1)));
            }
        }

        private void readAff(List<String> lines) {
            for (String line : lines) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("FLAG") && f.length > 1) {
                    flagType = f[1];
                } else if (f[0].equals("TRY") && f.length > 1) {
                    tryChars = f[1];
                }
            }
            Map<String, Boolean> cross = new HashMap<>();
            for (String line : lines) {
                String[] f = line.trim().split("\\s+");
                if (!(f[0].equals("PFX") || f[0].equals("SFX")) || f.length < 4) {
                    continue;
                }
                if (f.length == 4 && (f[2].equals("Y") || f[2].equals("N"))) {
                    cross.put(f[1], f[2].equals("Y"));
                    continue;
                }
                // continuation flags after '/' are not applied
                String add = f[3].replaceFirst("/.*", "");
                affixes.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new Affix(f[0].equals("PFX"),
                        cross.getOrDefault(f[1], false), f[2], add, f.length > 4 ? f[4] : "."));
            }
        }

        private Set<String> flags(String text) {
            Set<String> result = new HashSet<>();
            if (flagType.equals("long")) {
                for (int i = 0; i + 1 < text.length(); i += 2) {
                    result.add(text.substring(i, i + 2));
                }
            } else if (flagType.equals("num")) {
                for (String n : text.split(",")) {
                    result.add(n.trim());
                }
            } else {
                text.codePoints().forEach(c -> result.add(new String(Character.toChars(c))));
            }
            return result;
        }

        public boolean misspelled(String word) {
            if (destroyed) {
                throw new IllegalStateException("Dictionary destroyed");
            }
            if (word.isEmpty() || NUMBER.matcher(word).matches() || known(word)) {
                return false;
            }
            String lower = word.toLowerCase();
            if (!word.equals(lower)) {
                boolean allCaps = word.equals(word.toUpperCase());
                boolean capitalized = word.substring(1).equals(word.substring(1).toLowerCase());
                if ((allCaps || capitalized) && known(lower)) {
                    return false;
                }
                if (allCaps && known(Character.toUpperCase(lower.charAt(0)) + lower.substring(1))) {
                    return false;
                }
            }
            return true;
        }

        private boolean known(String word) {
            // Native hunspell rejects dictionary words that carry its FORBIDDENWORD flag, and
            // words that are allowed only with an affix or only inside compounds; it also builds
            // compound words. Here any listed word counts as right whatever its flags, and a
            // compound that is not listed is never accepted.
            if (words.containsKey(word)) {
                return true;
            }
            for (Map.Entry<String, List<Affix>> entry : affixes.entrySet()) {
                for (Affix affix : entry.getValue()) {
                    String stem = affix.stem(word);
                    if (stem == null) {
                        continue;
                    }
                    if (hasFlag(stem, entry.getKey())) {
                        return true;
                    }
                    if (affix.cross && !affix.prefix && crossPrefixed(stem, entry.getKey())) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** A stem that a cross-product prefix makes of a word carrying both flags. */
        private boolean crossPrefixed(String stem, String suffixFlag) {
            for (Map.Entry<String, List<Affix>> entry : affixes.entrySet()) {
                for (Affix affix : entry.getValue()) {
                    String root = affix.prefix && affix.cross ? affix.stem(stem) : null;
                    if (root != null && hasFlag(root, entry.getKey()) && hasFlag(root, suffixFlag)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean hasFlag(String stem, String flag) {
            Set<String> f = words.get(stem);
            return f != null && f.contains(flag);
        }

        /**
         * Native hunspell also draws on the REP, MAP and KEY tables and on n-gram likeness, ranks
         * its suggestions and caps their number. This stub returns every accepted word one edit
         * away, in the order it generates them and with no cap. An edit is deleting a letter,
         * swapping two neighbours, or inserting or replacing with a TRY letter.
         */
        public List<String> suggest(String word) {
            Set<String> candidates = new LinkedHashSet<>();
            for (int i = 0; i < word.length(); i++) {
                candidates.add(word.substring(0, i) + word.substring(i + 1));
                if (i + 1 < word.length()) {
                    candidates.add(word.substring(0, i) + word.charAt(i + 1) + word.charAt(i) + word.substring(i + 2));
                }
            }
            for (int i = 0; i <= word.length(); i++) {
                for (char c : tryChars.toCharArray()) {
                    candidates.add(word.substring(0, i) + c + word.substring(i));
                    if (i < word.length()) {
                        candidates.add(word.substring(0, i) + c + word.substring(i + 1));
                    }
                }
            }
            List<String> result = new ArrayList<>();
            for (String candidate : candidates) {
                if (!candidate.isEmpty() && !candidate.equals(word) && !misspelled(candidate)) {
                    result.add(candidate);
                }
            }
            return result;
        }

        public void destroy() {
            destroyed = true;
        }
    }
}
