/*
 * Pairs a source and a target language code into one value that can key sets and maps; two pairs
 * are equal only when both codes match, and hashCode mixes the same two codes, so equal pairs
 * always hash alike.
 */
package org.brarimex.tm3.tmx.utils.split;

public class LanguagePair {

    private String sourceLanguage;
    private String targetLanguage;

    public LanguagePair(String sourceLanguage, String targetLanguage) {
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
    }

    public String getSourceLanguage() {
        return sourceLanguage;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LanguagePair))
            return false;

        LanguagePair that = (LanguagePair) o;
        return this.sourceLanguage.equals(that.sourceLanguage) &&
                this.targetLanguage.equals(that.targetLanguage);
    }

    @Override
    public int hashCode() {
        // Both codes must be non-null, because this method and equals call methods on them
        // directly.
        int code = 17;
        code = 31 * code + this.sourceLanguage.hashCode();
        code = 29 * code + this.targetLanguage.hashCode();
        return code;
    }
}
