/*
 * Connects one spell checker to the shared MS Office dictionary server. Connecting reads the
 * source locale, takes one reference on MsOfficeSpellCheckServer, and reports that locale as both
 * source and target. The _connected flag lets each instance give back its reference at most once,
 * whether through disconnect or finalization.
 */
package org.brarimex.tm3.spellcheck.msoffice;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmNonMatchingLocalesException;
import org.brarimex.tm3.api.spellcheck.ISpellCheckConnector;
import org.brarimex.tm3.api.spellcheck.ISpellChecker;
import org.brarimex.tm3.commonlayer.impl.AbstractConnector;

public class MsOfficeSpellCheckConnector extends AbstractConnector implements ISpellCheckConnector {

    private boolean _connected;
    
    /**
     * Created once for each connector and returned by getChecker; the checker calls the shared
     * server directly.
     */
    private ISpellChecker _spellChecker = new MsOfficeSpellChecker(this);

    public MsOfficeSpellCheckConnector(MsOfficeSpellCheckConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    @Override
    public ISpellChecker getChecker() {   
        return _spellChecker;
    }

    @Override
    public boolean isUpdateable() {
        return false;
    }
   
    private boolean isConnected() {
        return _connected;
    }

    private void setConnected(boolean connected) {
        _connected = connected;
    }
    
    @Override
    protected ServerInfo connectInternal() throws TmException {
        ConnectionInfo connectionInfo = getConnectionInfo();
        Locale locale = connectionInfo.getSource();
        
        // Only the source locale is checked here; the target locale is never read.
        if (locale == null) {
            throw new TmNonMatchingLocalesException(Messages.getString("MsOfficeSpellCheckConnector.0")); //$NON-NLS-1$
        }
        MsOfficeSpellCheckServer.connect(locale);
        
        // Set only after the server connect succeeds, so a failed connect leaves no reference to
        // release.
        setConnected(true);
        
        return new ServerInfo(null, locale, locale, null);
    }

    @Override
    protected void disconnectInternal() {
        if (isConnected()) {
            try {                
                MsOfficeSpellCheckServer.disconnect();
            } finally {
                setConnected(false);
            }
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Releases the shared reference when disconnect was never called.
        disconnectInternal();
        
        super.finalize();
    }
}
