/*
 * Lists translation engines, each with a fixed numeric code and a display name. A static map,
 * filled once when the enum class loads, resolves a code back to its constant.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.HashMap;
import java.util.Map;

public enum XliffTargetEngine {

    TM_MATCH_GENERAL(100, "TM Match (General)"), //$NON-NLS-1$

    WF_GL_SERVER_TM(101, "WF/GL Server TM"), //$NON-NLS-1$

    LOCAL_TM(102, "Local TM"), //$NON-NLS-1$

    TM_SERVER_TM(103, "TM Server TM"), //$NON-NLS-1$

    WF_ANYWHERE_TM(104, "WFAnywhere TM"), //$NON-NLS-1$

    MACHINE_TRANSLATOR_GENERAL(200, "Machine Translator (General)"), //$NON-NLS-1$

    GOOGLE_MACHINE_TRANSLATOR(201, "Google Machine Translator"), //$NON-NLS-1$

    MICROSOFT_MACHINE_TRANSLATOR(202, "Microsoft Machine Translator"), //$NON-NLS-1$

    WORDLINGO_MACHINE_TRANSLATOR(203, "Wordlingo Machine Translator"), //$NON-NLS-1$

    DEEPL_MACHINE_TRANSLATOR(204, "DeepL Machine Translator"), //$NON-NLS-1$

    SYSTRAN_MACHINE_TRANSLATOR(205, "Systran Machine Translator"), //$NON-NLS-1$

    AMAZON_TRANSLATE(206, "Amazon Translate"); //$NON-NLS-1$

    /**
     * Keyed by the same numbers given to the constructors; the static block fills it after all
     * constants exist.
     */
    private static Map<Integer, XliffTargetEngine> _engineMap = new HashMap<>(10);

    private String _name;

    private int _number;

    static {
        // Each number is repeated by hand, so a new constant needs its own put here or
        // getEngineByNumber won't find it.
        _engineMap.put(100, TM_MATCH_GENERAL);
        _engineMap.put(101, WF_GL_SERVER_TM);
        _engineMap.put(102, LOCAL_TM);
        _engineMap.put(103, TM_SERVER_TM);
        _engineMap.put(104, WF_ANYWHERE_TM);
        _engineMap.put(200, MACHINE_TRANSLATOR_GENERAL);
        _engineMap.put(201, GOOGLE_MACHINE_TRANSLATOR);
        _engineMap.put(202, MICROSOFT_MACHINE_TRANSLATOR);
        _engineMap.put(203, WORDLINGO_MACHINE_TRANSLATOR);
        _engineMap.put(204, DEEPL_MACHINE_TRANSLATOR);
        _engineMap.put(205, SYSTRAN_MACHINE_TRANSLATOR);
        _engineMap.put(206, AMAZON_TRANSLATE);
    }

    /**
     * Returns null for any unregistered number, including the 0 that XliffTarget keeps when its
     * engine attribute is absent.
     */
    public static XliffTargetEngine getEngineByNumber(int engineNumber) {
        return getEngineMap().get(engineNumber);
    }

    private XliffTargetEngine(int number, String name) {
        _number = number;
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public int getNumber() {
        return _number;
    }

    private static Map<Integer, XliffTargetEngine> getEngineMap() {
        return _engineMap;
    }
}
