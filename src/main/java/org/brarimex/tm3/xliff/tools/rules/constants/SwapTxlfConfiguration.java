package org.brarimex.tm3.xliff.tools.rules.constants;

/**
 * Keys read by SwapRulesConverter. A missing key yields false.
 */
public class SwapTxlfConfiguration {

    /**
     * The &quot;clear target&quot; property value key.
     */
    public static final String CLEAR_TARGET_PROPERTY = "swap.txlf.clear.target";

    /**
     * The &quot;remove notes&quot; property value key.
     */
    public static final String REMOVE_NOTES_PROPERTY = "swap.txlf.remove.notes";

    private SwapTxlfConfiguration() {

    }
}
