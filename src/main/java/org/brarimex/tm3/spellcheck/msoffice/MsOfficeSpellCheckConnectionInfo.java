/*
 * Connection settings type for the MS Office checker; it adds no fields to its serializable base
 * class.
 */
package org.brarimex.tm3.spellcheck.msoffice;

import org.brarimex.tm3.api.spellcheck.SpellCheckConnectionInfo;

public final class MsOfficeSpellCheckConnectionInfo extends SpellCheckConnectionInfo {
    
    private static final long serialVersionUID = 1L;
    
}
