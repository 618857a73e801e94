/*
 * Declares glossary repository operations as a Java RMI remote interface, so every method can fail
 * with RemoteException on top of the domain TmException or TmIoException. It covers connecting and
 * reconnecting, term lookup and counting, adding, updating and removing terms singly or in
 * batches, term search by locale and text or by XLIFF segment, named properties, and access to
 * searcher, updater, importer, exporter and browser objects.
 */
package org.brarimex.tm3.commonlayer.model;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.glossary.IGlossaryBrowser;
import org.brarimex.tm3.api.glossary.IGlossaryExporter;
import org.brarimex.tm3.api.glossary.IGlossaryImporter;
import org.brarimex.tm3.api.glossary.IGlossarySearcher;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.glossary.TermHit;

public interface IRMIGlossaryRepositoriesProvider extends Remote {

    /**
     * The batch add declares no TmException, so its outcome comes back in the returned
     * BatchProcessResult and only remote failures are thrown.
     */
    BatchProcessResult addTerms(List<Term> terms, UpdateOption updateOption) throws RemoteException;

    /**
     * Declares TmIoException rather than the broader TmException, so a failed check is reported as
     * an I/O failure.
     */
    void assertConnection() throws TmIoException, RemoteException;

    void connect() throws TmException, RemoteException;

    void connect(ConnectionInfo connectionInfo) throws TmException, RemoteException;

    /**
     * Like the other component getters, this declares only RemoteException; under RMI, a returned
     * object must be Remote or Serializable to reach the caller.
     */
    IGlossaryExporter getExporter() throws RemoteException;

    IGlossaryImporter getImporter() throws RemoteException;

    String getProperty(String name) throws TmException, RemoteException;

    IGlossarySearcher getSearcher() throws RemoteException;

    Term getTermById(long id) throws TmException, RemoteException;

    int getTermCount() throws TmException, RemoteException;

    IGlossaryUpdater getUpdater() throws RemoteException;

    Term processTermBeforeCommit(Term term) throws TmException, RemoteException;

    List<Term> processTermsBeforeCommit(List<Term> terms) throws TmException, RemoteException;

    boolean removeAllTerms() throws TmException, RemoteException;

    boolean removeTerm(Term term) throws TmException, RemoteException;

    List<SegmentTermHit> searchSegmentTerms(XliffSegment segment) throws TmException, RemoteException;

    List<TermHit> searchTerms(String sourceLocale, String sourceText) throws TmException, RemoteException;

    void setProperty(String name, String value) throws TmException, RemoteException;

    boolean updateTerm(Term term) throws TmException, RemoteException;

    /**
     * As with addTerms, no TmException is declared, so results arrive in the returned
     * BatchProcessResult.
     */
    BatchProcessResult updateTerms(List<Term> terms) throws RemoteException;

    boolean addTerm(Term term, UpdateOption updateOption) throws TmException, RemoteException;

    /**
     * Declares only RemoteException, so an implementation has no checked way to report a
     * repository error while disconnecting.
     */
    void disconnect() throws RemoteException;

    IGlossaryBrowser getBrowser() throws TmException, RemoteException;

    ConnectionInfo getConnectionInfo() throws RemoteException;

    ServerInfo getServerInfo() throws RemoteException;

    void reconnect() throws TmException, RemoteException;
}
