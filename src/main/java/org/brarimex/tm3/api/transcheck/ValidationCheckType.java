/*
 * Names each check that can report a SegmentError. Every constant carries a short lowercase key,
 * which serves as its toString and as the lookup key for a description fetched from Messages while
 * the enum class initialises.
 */
package org.brarimex.tm3.api.transcheck;

public enum ValidationCheckType
{
    CHECKBLACKLIST("blacklist"), CHECKCAPITALIZATION("capitalization"), CHECKDIGITMISMATCH("numerical"), CHECKEDITEDEXACT(
            "editedexact"), CHECKEDITEDCONTEXT(
                    "editedcontext"), CHECKEDITEDSOURCE("editedsource"), CHECKEMPTYTARGET("emptytarget"),
    CHECKFORBIDDENCHARS("forbiddenchar"), CHECKMISTRANSLATED("mistranslated"), CHECKMISTRANSLATED1(
            "mistranslated1"), CHECKMISTRANSLATED2("mistranslated2"), CHECKNOTES("notes"),
    CHECKPUNCTUATION("punctuation"), CHECKREPEATEDWORDS("repeatedwords"), CHECKSEGMENTLENGTH("segmentlength"),
    CHECKPARAGRAPHLENGTH("paragraphlength"), CHECKSOURCECOPIEDTOTARGET("sourcecopiedtotarget"), CHECKSPELLING(
            "spelling"), CHECKTAGS("tags"), CHECKTERMINOLOGY("terminology"),
    CHECKUNEDITEDEXACT("uneditedexact"), CHECKUNEDITEDFUZZY("uneditedfuzzy"), CHECKUNEDITEDMT("uneditedmt"),
    CHECKUNTRANSLATABLE("untranslatable"), CHECKUNTRANSLATED("untranslated"), CHECKUNCONFIRMED("unconfirmed"),
    CHECKWHITESPACE("whitespace"), CHECKSMARTPUNCTUATION("smartpunctuation"), CHECKUNEDITEDALIGNED(
            "uneditedaligned"), CHECKUNEDITEDCLIENTPROVIDED("uneditedclientprovided"),
    CHECKSOURCECONSISTENCY("sourceconsistency"), CHECKTARGETCONSISTENCY(
            "targetconsistency"), CHECKTRACKCHANGES("trackchanges");

    private String type;
    private String description;

    /**
     * The description is read once for each constant; an exception from that lookup would surface
     * as a failure to load the enum.
     */
    ValidationCheckType(String type)
    {
        this.type = type;
        this.description = Messages.getString(type);
    }

    /**
     * The key need not match the constant name: CHECKDIGITMISMATCH gives numerical.
     */
    public String type()
    {
        return type;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Returns the key, not the constant name, so valueOf still needs the name, for example
     * CHECKSPELLING rather than spelling.
     */
    @Override
    public String toString()
    {
        return type;
    }
}
