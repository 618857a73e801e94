/*
 * Holds what an analysis of an import file found (header values plus per-language, per-user and
 * per-attribute counts) and turns it into a list of questions to show before the import runs. The
 * analysis fills the lists and header fields through setters. Then applyRulesAfterAnalyse builds
 * UserInput entries for source and target language, default user and attributes, and when nothing
 * is left open it appends confirmation prompts and sets the ready flag. After the answers are
 * written back through setters, controlUserInput checks them and either fills result messages or
 * replaces the questions with confirmations. The fields _type, _text and _proposals are scratch
 * state shared by these methods, so each question is added before the next one overwrites them.
 */
package org.brarimex.tm3.tmx.importexport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ImportOptions {

    /**
     * One question shown to the user: its kind, prompt text, the property key the answer belongs
     * to ("srcLang", "trgLang", "user", "attribute1".."attribute4", "segType" or empty), the
     * offered values, and which one is preselected.
     */
    public static class UserInput {
        // indexed by the input type passed to the constructor
        private static String[] types = { "Information", "Confirm", "Single choice",
                "Multiple choice", "text" };

        private String type;

        private String text;

        private String property;

        private List<String> proposals;

        /**
         * Index into proposals that is preselected; the callers pass -1 when nothing is
         * preselected.
         */
        private int selectedIndex;

        /**
         * The int type selects a label from the types table: 0 information, 1 confirm, 2 single
         * choice, 3 multiple choice, 4 text. Any value outside 0..4 throws
         * ArrayIndexOutOfBoundsException. The proposals list is stored as given, not copied.
         */
        public UserInput(int type, String text, String property, List<String> proposals, int selectedIndex) {
            this.type = types[type];
            this.text = text;
            this.property = property;
            this.proposals = proposals;
            this.selectedIndex = selectedIndex;
        }

        public List<String> getProposals() {
            return proposals;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public String getText() {
            return text;
        }

        public String getType() {
            return type;
        }

        public String getProperty() {
            return property;
        }
    }

    /**
     * A language that TUs name as their source, with the count the analysis gave for it.
     */
    public static class SrcLanguage implements Comparable<Object> {
        private String name;

        private int count;

        public SrcLanguage(String name, int count) {
            this.name = name;
            this.count = count;
        }

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }

        /**
         * Orders by name ignoring case, using Locale.ROOT so the result does not depend on the
         * default locale; the argument must be a SrcLanguage or a ClassCastException is thrown.
         */
        @Override
        public int compareTo(Object arg0) {
            return this.name.toLowerCase(Locale.ROOT)
                    .compareTo(((SrcLanguage) arg0).getName().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * A language found on TUVs, with its count; the confirmation text and the two-language target
     * choice use this count as the number of TUs to import.
     */
    public static class Language implements Comparable<Object> {
        private String name;

        private int count;

        public Language(String name, int count) {
            this.name = name;
            this.count = count;
        }

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }

        /**
         * Same case-insensitive, Locale.ROOT name ordering as SrcLanguage; the argument must be a
         * Language.
         */
        @Override
        public int compareTo(Object arg0) {
            return this.name.toLowerCase(Locale.ROOT)
                    .compareTo(((Language) arg0).getName().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * A user name seen in the file, with counts of TUs, TUVs, creations and modifications
     * attributed to it.
     */
    public static class User implements Comparable<Object> {
        private String name;

        private int tuCount;

        private int tuvCount;

        private int creationCount;

        private int modificationCount;

        public User(String name, int tuCount, int tuvCount, int creationCount, int modificationCount) {
            this.name = name;
            this.tuCount = tuCount;
            this.tuvCount = tuvCount;
            this.creationCount = creationCount;
            this.modificationCount = modificationCount;
        }

        public String getName() {
            return name;
        }

        public int getTuCount() {
            return tuCount;
        }

        public int getTuvCount() {
            return tuvCount;
        }

        public int getCreationCount() {
            return creationCount;
        }

        public int getModificationCount() {
            return modificationCount;
        }

        /**
         * Case-insensitive name ordering under Locale.ROOT; the argument must be a User.
         */
        @Override
        public int compareTo(Object arg0) {
            return this.name.toLowerCase(Locale.ROOT).compareTo(((User) arg0).getName().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * An attribute name with the distinct values seen for it; the HashSet drops repeated values,
     * so addValue with an existing value changes nothing.
     */
    public static class Attribute implements Comparable<Object> {
        private String name;

        private Set<String> values = new HashSet<>();

        private int tuCount;

        private int tuvCount = 0;

        public Attribute(String name, String value, int tuCount) {
            this.name = name;
            this.tuCount = tuCount;
            this.values.add(value);
        }

        public void addValue(String value) {
            this.values.add(value);
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the live set, so changes by the caller change this attribute.
         */
        public Set<String> getValue() {
            return values;
        }

        public int getTuvCount() {
            return tuvCount;
        }

        public int getTuCount() {
            return tuCount;
        }

        /**
         * Case-insensitive name ordering under Locale.ROOT; the argument must be an Attribute.
         */
        @Override
        public int compareTo(Object arg0) {
            return this.name.toLowerCase(Locale.ROOT).compareTo(((Attribute) arg0).getName().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * A source/target pair chosen for the import and the number of TUs it covers.
     */
    public static class LanguagePair {
        private String source;

        private String target = "";

        private int count = 0;

        public LanguagePair(String source, String target, int count) {
            this.source = source;
            this.target = target;
            this.count = count;
        }

        /**
         * Leaves target as "" and count as 0; controlUserInput reports "No target language" while
         * the target stays blank.
         */
        public LanguagePair(String source) {
            this.source = source;
        }

        public String getSource() {
            return source;
        }

        public String getTarget() {
            return target;
        }

        public int getCount() {
            return count;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public void setCount(int count) {
            this.count = count;
        }

    }

    private String _version = "";

    private String _declaredSourceLanguage = "";

    private String _declaredEncoding = "";

    private String _encoding = "";

    private String _tools = "";

    private String _typeOfData = "";

    private String _kindOfSegmentation = "";

    private String _originalTmFormat = "";

    private String _headerUser = "";

    private String _headerAttribute1 = "";

    private String _headerAttribute2 = "";

    private String _headerAttribute3 = "";

    private String _headerAttribute4 = "";

    /**
     * The list fields start null but the constructor replaces each with an empty list, so getters
     * never return null unless a setter passes null.
     */
    private List<SrcLanguage> _tuSrcLanguages = null;

    private List<Language> _tuvLanguages = null;

    private List<User> _users = null;

    private List<Attribute> _attributes = null;

    private List<UserInput> _userInputs = null;

    private List<String> _resultMessages = null;

    private int _tuCount = 0;

    private int _tuvCount = 0;

    private int _importedTuCount = 0;

    private List<LanguagePair> _finalLanguagePairs = null;

    private List<String> _final4AttributeNames = null;

    private String _finalDefaultUser = "";

    /**
     * Default reported when no segmentation type was chosen; it matches the first proposal of the
     * segmentation question in confirm.
     */
    private String _finalSegmentationType = "Undefined";

    private boolean _fatalError;

    private boolean _ready;

    // special wordfast import process
    private boolean wordfastTmImport = false;

    /**
     * Copied from the configuration at construction; when true, files with more than two languages
     * raise no language question and no pair is required.
     */
    boolean _isMultilingual = false;

    /**
     * Scratch values for the question being built; overwritten by every step that adds a
     * UserInput.
     */
    private List<String> _proposals;

    private String _text;

    private int _type;

    /**
     * Each flag is true when its part needs no user decision; all three true triggers confirm.
     */
    private boolean _isLangOk;

    private boolean _isUserOk;

    private boolean _isAttributeOk;

    /**
     * Source language picked automatically, trimmed; set only by setFinalSourceLanguage and
     * cleared there when the declared source disagrees.
     */
    private String _finalSrcLang;

    public ImportOptions(ImportConfiguration importConfiguration) {
        _userInputs = new ArrayList<UserInput>();
        _tuSrcLanguages = new ArrayList<SrcLanguage>();
        _tuvLanguages = new ArrayList<Language>();
        _users = new ArrayList<User>();
        _attributes = new ArrayList<Attribute>();
        _resultMessages = new ArrayList<String>();
        _finalLanguagePairs = new ArrayList<LanguagePair>();
        _final4AttributeNames = new ArrayList<String>();
        _type = 0;
        _text = "";
        _proposals = null;
        // Reads the multilingual setting once; later changes to the configuration object are not
        // seen here.
        _isMultilingual = importConfiguration.isMultilingual();

    }

    public boolean isWordfastTmImport() {
        return wordfastTmImport;
    }

    public void setWordfastTmImport(boolean wordfastTmImport) {
        this.wordfastTmImport = wordfastTmImport;
    }

    public String getHeaderUser() {
        return _headerUser;
    }

    public void setHeaderUser(String headerUser) {
        this._headerUser = headerUser;
    }

    public String getHeaderAttribute1() {
        return _headerAttribute1;
    }

    public void setHeaderAttribute1(String headerAttribute1) {
        this._headerAttribute1 = headerAttribute1;
    }

    public String getHeaderAttribute2() {
        return _headerAttribute2;
    }

    public void setHeaderAttribute2(String headerAttribute2) {
        this._headerAttribute2 = headerAttribute2;
    }

    public String getHeaderAttribute3() {
        return _headerAttribute3;
    }

    public void setHeaderAttribute3(String headerAttribute3) {
        this._headerAttribute3 = headerAttribute3;
    }

    public String getHeaderAttribute4() {
        return _headerAttribute4;
    }

    public void setHeaderAttribute4(String headerAttribute4) {
        this._headerAttribute4 = headerAttribute4;
    }

    public List<String> getFinal4AttributesNames() {
        return _final4AttributeNames;
    }

    public void setFinal4AttributeNames(List<String> attributeNames) {
        this._final4AttributeNames = attributeNames;
    }

    public List<String> getResultMessages() {
        return _resultMessages;
    }

    public List<UserInput> getUserInputs() {
        return _userInputs;
    }

    public String getVersion() {
        return _version;
    }

    public String getDeclaredSourceLanguage() {
        return _declaredSourceLanguage;
    }

    public String getDeclaredEncoding() {
        return _declaredEncoding;
    }

    public String getEncoding() {
        return _encoding;
    }

    public String getTools() {
        return _tools;
    }

    public String getTypeOfData() {
        return _typeOfData;
    }

    public String getKindOfSegmentation() {
        return _kindOfSegmentation;
    }

    public String getOriginalTmFormat() {
        return _originalTmFormat;
    }

    public List<SrcLanguage> getTuSrcLanguages() {
        return _tuSrcLanguages;
    }

    public List<Language> getTuvLanguages() {
        return _tuvLanguages;
    }

    public List<User> getUsers() {
        return _users;
    }

    public List<Attribute> getAttributes() {
        return _attributes;
    }

    public List<LanguagePair> getFinalLanguagePairs() {
        return _finalLanguagePairs;
    }

    public String getFinalDefaultUser() {
        return _finalDefaultUser;
    }

    public void setUserInputs(List<UserInput> inputs) {
        this._userInputs = inputs;
    }

    public void setVersion(String version) {
        this._version = version;
    }

    public void setDeclaredSourceLanguage(String declaredSourceLanguage) {
        this._declaredSourceLanguage = declaredSourceLanguage;
    }

    public void setDeclaredEncoding(String declaredEncoding) {
        this._declaredEncoding = declaredEncoding;
    }

    public void setEncoding(String encoding) {
        this._encoding = encoding;
    }

    public void setTools(String tools) {
        this._tools = tools;
    }

    public void setTypeOfData(String typeOfData) {
        this._typeOfData = typeOfData;
    }

    public void setKindOfSegmentation(String kindOfSegmentation) {
        this._kindOfSegmentation = kindOfSegmentation;
    }

    public void setOriginalTmFormat(String originalTmFormat) {
        this._originalTmFormat = originalTmFormat;
    }

    public void setTuSrcLanguages(List<SrcLanguage> tuSrcLanguages) {
        this._tuSrcLanguages = tuSrcLanguages;
    }

    public void setTuvLanguages(List<Language> tuvLanguages) {
        this._tuvLanguages = tuvLanguages;
    }

    public void setUsers(List<User> users) {
        this._users = users;
    }

    public void setAttributes(List<Attribute> attributes) {
        this._attributes = attributes;
    }

    public void setResultMessages(List<String> resultMessages) {
        this._resultMessages = resultMessages;
    }

    public void setFinalLanguagePairs(List<LanguagePair> finalLanguagePairs) {
        this._finalLanguagePairs = finalLanguagePairs;
    }

    public void setFinalDefaultUser(String defaultUser) {
        this._finalDefaultUser = defaultUser;
    }

    public int getTuCount() {
        return _tuCount;
    }

    public int getTuvCount() {
        return _tuvCount;
    }

    public boolean isFatalError() {
        return _fatalError;
    }

    public void setTuCount(int tuCount) {
        this._tuCount = tuCount;
    }

    public void setTuvCount(int tuvCount) {
        this._tuvCount = tuvCount;
    }

    public void setFatalError(boolean fatalError) {
        this._fatalError = fatalError;
    }

    public boolean isReady() {
        return _ready;
    }

    public void setReady(boolean ready) {
        this._ready = ready;
    }

    public int getImportedTuCount() {
        return _importedTuCount;
    }

    public void setImportedTuCount(int tuCount) {
        this._importedTuCount = tuCount;
    }

    public String getFinalSegmentationType() {
        return _finalSegmentationType;
    }

    public void setFinalSegmentationType(String segmentationType) {
        this._finalSegmentationType = segmentationType;
    }

    /**
     * 
     * apply the import rules after the file analysis
     * 
     */
    public void applyRulesAfterAnalyse() {
        // Not ready until confirm runs; the question list is replaced, not appended to.
        _ready = false;
        _userInputs = new ArrayList<UserInput>();

        // TU rules
        if (isFatalError()) {
            _type = 0;
            _text = "The file is invalid, please review it";
            UserInput uiElement = new UserInput(_type, _text, "", null, -1);
            _userInputs.add(uiElement);
            return;
        }

        // LANGUAGE rules
        _isLangOk = true;
        // Fewer than two TUV languages cannot form a pair, so only an information message is left.
        if (getTuvLanguages().size() < 2) {
            _type = 0;
            _text = "The file has less than 2 languages, please review it";
            UserInput uiElement = new UserInput(_type, _text, "", null, -1);
            _userInputs.add(uiElement);
            return;
        }

        // all language checks are DISABLED in wordfast import process
        // only confirm will be asked
        if (isWordfastTmImport()) {
            // Returns before the user and attribute rules and without calling confirm, so _ready
            // stays false and the question list is empty at this point.
            return;
        }

        // if exactly 2 languages, check if there is sure what is is source/target
        // else force user to correct information
        if (getTuvLanguages().size() == 2) {
            // setFinalSourceLanguage has already added a source language question when it returns
            // false, so here a target question is added after it.
            if (!setFinalSourceLanguage()) {
                _isLangOk = false;
                // if no confidence in source lang, then show to the user
                _text = "Please choose target language";
                _proposals = new ArrayList<String>();
                for (Language locale : getTuvLanguages()) {
                    _proposals.add(locale.getName());
                }
                _type = 2;
                UserInput uiElement = new UserInput(_type, _text, "trgLang", _proposals, -1);
                _userInputs.add(uiElement);
            } else {
                // construct langPairs list
                String source = _finalSrcLang;
                String target = "";
                int tuCount = 0;
                for (Language locale : getTuvLanguages()) {
                    String trg = locale.getName();
                    if (!trg.trim().equals(source)) {
                        target = trg;
                        tuCount = locale.getCount();
                    }
                }
                LanguagePair localePair = new LanguagePair(_finalSrcLang, target, tuCount);
                getFinalLanguagePairs().add(localePair);
            }
        } else {
            // More than two languages; a multilingual import skips this block entirely and keeps
            // _isLangOk true with no pair added.
            if (!_isMultilingual) {
                // more than 2 languages for a bilingual tm import
                _isLangOk = false;
                // Known source: tell the user which one, offer every other language as target, and
                // store a pair whose target stays blank until the answer is set.
                if (setFinalSourceLanguage()) {
                    _type = 0;
                    UserInput uiElement = new UserInput(_type,
                            "Source language is " + _finalSrcLang.toUpperCase(Locale.ROOT), "srcLang", null, -1);
                    _userInputs.add(uiElement);

                    // now ask for the target language
                    _text = "Please choose target language";
                    _proposals = new ArrayList<String>();
                    for (Language locale : getTuvLanguages()) {
                        String trgLang = locale.getName();
                        if (!trgLang.trim().equals(_finalSrcLang)) {
                            _proposals.add(trgLang);
                        }
                    }
                    _type = 2;
                    uiElement = new UserInput(_type, _text, "trgLang", _proposals, -1);
                    _userInputs.add(uiElement);
                    LanguagePair localePair = new LanguagePair(_finalSrcLang);
                    getFinalLanguagePairs().add(localePair);
                } else {
                    // Source unknown: setFinalSourceLanguage already asked for it, and the target
                    // choice offers all languages, source included.
                    _text = "Please choose target language";
                    _proposals = new ArrayList<String>();
                    for (Language locale : getTuvLanguages()) {
                        _proposals.add(locale.getName());
                    }
                    _type = 2;
                    UserInput uiElement = new UserInput(_type, _text, "trgLang", _proposals, -1);
                    _userInputs.add(uiElement);
                }
            }
        }

        // USER rules
        _isUserOk = true;
        String pcUser = "";
        // Users found in the file turn into a choice question; index 0 is always the "custom
        // textbox" entry.
        if (!getUsers().isEmpty()) {
            _isUserOk = false;
            _proposals = new ArrayList<String>();
            _proposals.add("custom textbox");
            for (User user : getUsers()) {
                _proposals.add(user.getName());
            }
            // Preselects the first proposal containing "!", else index 0. Example: users anna and
            // !bob give proposals [custom textbox, anna, !bob] and selected index 2.
            int selectedIndex = 0;
            for (int i = 0; i < _proposals.size(); i++) {
                if (_proposals.get(i).indexOf("!") > -1) {
                    selectedIndex = i;
                    break;
                }
            }
            // choose default user
            _type = 2;
            _text = "Choose default user";
            UserInput uiElement = new UserInput(_type, _text, "user", _proposals, selectedIndex);
            _userInputs.add(uiElement);
        }
        // this question is always added, a user is required
        _type = 4;
        _text = "Edit default user name";
        pcUser = System.getProperty("user.name");
        _proposals = new ArrayList<String>();
        _proposals.add(pcUser);
        UserInput uiElement = new UserInput(_type, _text, "user", _proposals, -1);
        _userInputs.add(uiElement);

        // maximum 4 attributes
        _isAttributeOk = true;
        // Reset on each run, so earlier attribute choices are dropped.
        _final4AttributeNames = new ArrayList<String>();
        if (!getAttributes().isEmpty()) {
            // More than four attributes: four single-choice questions, attribute1 to attribute4,
            // each offering all names and preselecting the i-th, so the defaults are the first
            // four in list order.
            if (getAttributes().size() > 4) {
                _isAttributeOk = false;
                for (int i = 0; i < 4; i++) {
                    _proposals = new ArrayList<String>();
                    for (Attribute attribute : getAttributes()) {
                        _proposals.add(attribute.getName());
                    }
                    int selectedIndex = i;
                    _type = 2;
                    _text = "Choose atribute " + (i + 1);
                    UserInput attUiElement = new UserInput(_type, _text, "attribute" + (i + 1), _proposals,
                            selectedIndex);
                    _userInputs.add(attUiElement);
                }
            } else {
                // Four or fewer attributes are all kept without asking.
                for (Attribute attribute : getAttributes()) {
                    _final4AttributeNames.add(attribute.getName());
                }
            }
        }

        // HERE PRE-CONFIRMATION IF EVERYTHING IS OK
        if (_isLangOk && _isUserOk && _isAttributeOk) {
            confirm();
        }

    }

    /**
     * 
     * apply client control on given user choices
     * 
     */
    public boolean controlUserInput() {

        // Messages from an earlier call are dropped so only this check's reasons remain.
        _resultMessages.clear();

        _isLangOk = true;
        // Multilingual and wordfast imports need no pair here.
        if (!_isMultilingual && !isWordfastTmImport()) {
            if (getFinalLanguagePairs().size() == 0) {
                _isLangOk = false;
                _resultMessages.add("No valid language pair");
            } else {
                if (getFinalLanguagePairs().get(0).getSource().trim().equals("")) {
                    _isLangOk = false;
                    _resultMessages.add("No source language");
                }
                if (getFinalLanguagePairs().get(0).getTarget().trim().equals("")) {
                    _isLangOk = false;
                    _resultMessages.add("No target language");
                }
            }
        }

        // useless in import
        _isUserOk = true;
        // Both user and attribute checks leave their flags true, so only the language check can
        // fail.
        if (_users.size() > 32) {
        }

        // useless in import
        _isAttributeOk = true;
        if (_attributes.size() > 4 && !isWordfastTmImport()) {
        }

        if (_isLangOk && _isUserOk && _isAttributeOk) {
            // Old questions are discarded so that only the confirmation prompts remain for the
            // next display.
            _userInputs = new ArrayList<UserInput>();
            confirm();
            return true;
        }
        return false;

    }

    /**
     * Marks the options ready and appends confirmation prompts to the current question list. For a
     * wordfast import it adds one confirmation listing every language with its count, then a
     * segmentation type choice preselected at "Undefined". Otherwise it adds one confirmation per
     * language pair; with no pairs nothing is added, yet the options are still marked ready.
     */
    private void confirm() {
        _ready = true;
        // first case, wordfast tm file
        if (isWordfastTmImport()) {
            _type = 1;
            _text = "Confirm to import ";
            for (Language language : _tuvLanguages) {
                // Example: EN-US with 120 and FR-FR with 118 give "Confirm to import 120 [EN-US]
                // 118 [FR-FR]  ?", with two spaces before the question mark.
                _text += language.getCount() + " [" + language.getName() + "] ";
            }
            _text += " ?";
            ImportOptions.UserInput userInput = new ImportOptions.UserInput(_type, _text, "", null, -1);
            _userInputs.add(userInput);

            // add new segmentation proposal in case of wordfast user knowing segtype
            _text = "Please choose segmentation type if you know it";
            _proposals = new ArrayList<String>();
            _proposals.add("Undefined");
            _proposals.add("block");
            _proposals.add("paragraph");
            _proposals.add("sentence");
            _proposals.add("phrase");
            _type = 2;
            UserInput uiElement = new UserInput(_type, _text, "segType", _proposals, 0);
            _userInputs.add(uiElement);
        } else {
            String _langPair = "";
            for (LanguagePair localePair : getFinalLanguagePairs()) {
                // Example: pair en-us / fr-fr with count 118 gives "Confirm import of 118 TUs
                // [EN-US / FR-FR]?".
                _langPair = (localePair.getSource() + " / " + localePair.getTarget()).toUpperCase(Locale.ROOT);
                _type = 1;
                _text = "Confirm import of " + localePair.getCount() + " TUs [" + _langPair + "]?";
                ImportOptions.UserInput userInput = new ImportOptions.UserInput(_type, _text, "", null, -1);
                _userInputs.add(userInput);
            }
        }
    }

    /**
     * Lists candidate source languages. It first keeps each TU source language whose name exactly
     * matches a TUV language name (case-sensitive), in TUV language order. If none match, it falls
     * back to any TUV language equal to the declared header source ignoring case. Example: TUV
     * languages EN-US and FR-FR with TU source EN-US give [EN-US]; with no TU sources and declared
     * "en-us" it gives [EN-US], spelled as the TUV language. Duplicate names in the TU source list
     * give duplicate candidates.
     */
    private List<String> checkPossibleSrcLang() {
        String h_srcLang = getDeclaredSourceLanguage();
        // A null declared source becomes "" so the fallback matches nothing instead of failing.
        if (h_srcLang == null) {
            h_srcLang = "";
        } else {
            h_srcLang = h_srcLang.toUpperCase(Locale.ROOT);
        }

        ArrayList<String> srcLangs = new ArrayList<String>();

        ArrayList<String> b_srcLangs = new ArrayList<String>();
        // Copies only the names; null names are skipped by the check below.
        for (SrcLanguage srcLang : getTuSrcLanguages()) {
            b_srcLangs.add(srcLang.getName());
        }

        String tuvLang;
        String value;
        for (Language lang : getTuvLanguages()) {
            tuvLang = lang.getName();
            if (tuvLang != null) {
                for (Iterator<String> iterator = b_srcLangs.iterator(); iterator.hasNext();) {
                    value = iterator.next();
                    if (value != null) {
                        if (value.equals(tuvLang)) {
                            srcLangs.add(value);
                        }
                    }
                }
            }
        }

        // fall back on the declared source language
        if (srcLangs.size() == 0) {
            for (Language lang : getTuvLanguages()) {
                tuvLang = lang.getName();
                if (h_srcLang != null) {
                    if (h_srcLang.equalsIgnoreCase(tuvLang)) {
                        srcLangs.add(tuvLang);
                    }
                }
            }
        }

        return srcLangs;
    }

    /**
     * Chooses the source language automatically and returns true, or appends a "srcLang" question
     * and returns false. Exactly one candidate is needed, and a non-blank declared source must
     * equal it ignoring case. Two or more candidates offer just those; zero candidates or a
     * mismatch with the declared source offer every TUV language. Either way it overwrites _text,
     * _proposals and _type, and the callers add their own target question after it.
     */
    private boolean setFinalSourceLanguage() {
        boolean userChoice = false;
        List<String> possibleSrcLangs = checkPossibleSrcLang();
        if (possibleSrcLangs.size() != 1) {
            userChoice = true;
            if (possibleSrcLangs.size() > 1) {
                _text = "Choose from existing source languages";
                // The candidate list itself becomes the proposals of the question, not a copy.
                _proposals = possibleSrcLangs;
                _type = 2;
                UserInput uiElement = new UserInput(_type, _text, "srcLang", _proposals, -1);
                _userInputs.add(uiElement);
            } else {
                _text = "Source language not clearly identified";
                _proposals = new ArrayList<String>();
                for (Language locale : getTuvLanguages()) {
                    _proposals.add(locale.getName());
                }
                _type = 2;
                UserInput uiElement = new UserInput(_type, _text, "srcLang", _proposals, -1);
                _userInputs.add(uiElement);
            }
        } else {
            _finalSrcLang = possibleSrcLangs.get(0).trim();
            String declaredSource = getDeclaredSourceLanguage();
            if (declaredSource == null) {
                declaredSource = "";
            } else {
                declaredSource = declaredSource.toUpperCase(Locale.ROOT);
            }
            // A blank declared source is not a conflict, so the single candidate is accepted as it
            // is.
            if (declaredSource != null && !declaredSource.trim().equals("")) {
                if (!possibleSrcLangs.get(0).trim().equalsIgnoreCase(declaredSource.trim())) {
                    userChoice = true;
                    // Cleared so that no automatic source remains once the user is asked.
                    _finalSrcLang = "";
                    _text = "Declared source not corresponding";
                    _proposals = new ArrayList<String>();
                    for (Language locale : getTuvLanguages()) {
                        _proposals.add(locale.getName());
                    }
                    _type = 2;
                    UserInput uiElement = new UserInput(_type, _text, "srcLang", _proposals, -1);
                    _userInputs.add(uiElement);
                }
            }
        }
        // Reached with exactly one candidate, so get(0) cannot fail here.
        if (!userChoice) {
            _finalSrcLang = possibleSrcLangs.get(0).trim();
        }

        return !userChoice;
    }
}
