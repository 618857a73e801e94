/*
 * Defines the contract for talking to a remote TM server, along with the fixed vocabulary both
 * sides share: configuration key names, integer command codes for sendCommand and
 * postCommandWaitStatus, integer status codes from the server, and the supported soft ID strings.
 * Implementations open a session with connect, exchange commands and replies, and can drop and
 * reopen it with disconnect and reconnect. In the HTTP implementation shown, connect stores
 * protocol, host, port, user and password in fields so that reconnect can replay them unchanged.
 * Timeouts are read and changed through the getter and setter pairs at the end.
 */
package org.brarimex.tm3.gltm.remotetm;

import org.apache.commons.lang.mutable.MutableLong;
import org.brarimex.tm3.api.TmException;

public interface RemoteTmConnector
{
    /**
     * Dotted property keys of the form looked up in a Configuration, which the factory receives
     * when building a connector.
     */
    public static final String CONNECTION_TIMEOUT = "tm.glserver.connectiontimeout";
    public static final String SHORT_TIMEOUT = "tm.glserver.shorttimeout";
    public static final String LONG_TIMEOUT = "tm.glserver.longtimeout";
    public static final String RECONNECT_RETRYCOUNT = "tm.glserver.retry.count";
    public static final String RECONNECT_RETRYWAIT = "tm.glserver.retry.wait";
    public static final String RECONNECT_RETRYINCREMENT = "tm.glserver.retry.increment";
    /**
     * The SOFTID_ strings further down are the values listed as supported for this setting.
     */
    public static final String GLSERVER_SOFTID = "tm.glserver.softid";
    public static final String GLSERVER_ENCRYPT_CONNECTION = "tm.glserver.encrypt.connection";

    /**
     * Command codes passed as cmd to sendCommand and postCommandWaitStatus and taken by
     * TCmd2String; they run from 0 to 68 without gaps, 69 codes in all.
     */
    public static final int cmdNull = 0;
    public static final int cmdPackIndex = 1;
    public static final int cmdCreateTM = 2;
    public static final int cmdOpenTM = 3;
    public static final int cmdIndexTM = 4;
    public static final int cmdSearchSegment = 5;
    public static final int cmdDelSegment = 6;
    public static final int cmdAddPhrase = 7;
    public static final int cmdSearchTU = 8;
    public static final int cmdDeleteTUs = 9;
    public static final int cmdAddTU = 10;
    public static final int cmdDeleteLastTU = 11;
    public static final int cmdIncLastTU = 12;
    public static final int cmdGetURL = 13;
    /**
     * Deprecated codes are still defined with their numbers, so every later code keeps its value
     * and no other number shifts.
     */
    @Deprecated
    public static final int cmdNext = 14;
    public static final int cmdSearchContext = 15;
    public static final int cmdAppendTM = 16;
    public static final int cmdInitFirstTU = 17;
    public static final int cmdGetNextTU = 18;
    public static final int cmdGetPreviousTU = 19;
    public static final int cmdGetCountTUs = 20;
    public static final int cmdGetTMFileName = 21;
    public static final int cmdConnect = 22;
    public static final int cmdGetNextBlock = 23;
    public static final int cmdGetPreviousBlock = 24;
    public static final int cmdDisConnect = 25;
    public static final int cmdGetBlocASync = 26;
    public static final int cmdCloseTM = 27;
    public static final int cmdGetVersionNumber = 28;
    public static final int cmdDoBreak = 29;
    public static final int cmdGetStrError = 30;
    @Deprecated
    public static final int cmdGetDNS = 31;
    public static final int cmdSetLicense = 32;
    public static final int cmdCreateWkSpace = 33;
    public static final int cmdSelectWkSpace = 34;
    public static final int cmdGetLanguage = 35;
    public static final int cmdDeleteWkSpace = 36;
    public static final int cmdCreateClient = 37;
    public static final int cmdSelectClient = 38;
    public static final int cmdGetNbClient = 39;
    public static final int cmdDeleteClient = 40;
    public static final int cmdPingSelf = 41;
    public static final int cmdIsLicenseOk = 42;
    public static final int cmdIsConnected = 43;
    public static final int cmdReplaceTu = 44;
    public static final int cmdDelAllTUs = 45;
    public static final int cmdCrypt = 46;
    public static final int cmdAddSearch = 47;
    public static final int cmdInitGroupID = 48;
    public static final int cmdSetParam = 49;
    public static final int cmdGetParam = 50;
    public static final int cmdSearchGlossaryEntry = 51;
    public static final int cmdAddGlossaryEntry = 52;
    public static final int cmdDeleteGlossaryEntry = 53;
    public static final int cmdGetNextEntry = 54;
    public static final int cmdGetPrevEntry = 55;
    public static final int cmdDelEntriesID = 56;
    public static final int cmdDelTUsID = 57;
    public static final int cmdIndexGlos = 58;
    public static final int cmdPurgeTM = 59;
    public static final int cmdPurgeGlo = 60;
    public static final int cmdGetParamClient = 61;
    @Deprecated
    public static final int cmdLiteMode = 62;
    public static final int cmdConfirmation = 63;
    public static final int cmdShutdown = 64;
    public static final int cmdRestart = 65;
    public static final int cmdSearchContextExt = 66;

    public static final int cmdReadNextGloBloc = 67;
    public static final int cmdReadPreviousGloBloc = 68;

    /**
     * Equals the largest command code, cmdReadPreviousGloBloc; adding a code 69 would leave this
     * at 68 unless it is raised to match.
     */
    public static final int LASTCMD = 68;

    /* Net messages */
    public static final int msgInProcess = 0;
    /**
     * Together with msgInProcess = 0 above, the message codes run from 0 to 56 without gaps, and
     * no constant marks the last one as LASTCMD does for commands.
     */
    public static final int msgEndJob = 1;
    public static final int msgInterrupted = 2;
    public static final int msgNotStarted = 3;
    public static final int msgNotSynchronised = 4;
    public static final int msgNotIndexed = 5;
    public static final int msgNotOpen = 6;
    public static final int msgNotConnected = 7;
    public static final int msgInvalidLicense = 8;
    public static final int msgInvalidWkSpace = 9;
    public static final int msgInvalidClient = 10;
    public static final int msgBaseAlreadyInUse = 11;
    public static final int msgNotOnSelf = 12;
    public static final int msgNotAdmin = 13;
    public static final int msgNetCmdInterdit = 14;
    public static final int msgInternalCommand = 15;
    public static final int msgInterdit = 16;
    public static final int msgAlreadyConnected = 17;
    public static final int msgErrTCPIP = 18;
    public static final int msgTMLocked = 19;
    public static final int msgMemCrash = 20;
    public static final int msgTMUsedProcess = 21;
    public static final int msgTMNotExist = 22;
    public static final int msgMaxUserDone = 23;
    public static final int msgMustBeCrypted = 24;
    public static final int msgUserDisabled = 25;
    public static final int msgBadPassw = 26;
    public static final int msgInexistentAccount = 27;
    public static final int msgInexistentWorkspace = 28;
    public static final int msgServerOverloaded = 29;
    public static final int msgDoesntExist = 30;
    public static final int msgAlreadyExists = 31;
    public static final int msgInvalidParameter = 32;
    public static final int msgTuNotDeleted = 33;
    public static final int msgBadPointer = 34;
    public static final int msgIndexOutOfDate = 35;
    public static final int msgInvalidTu = 36;
    public static final int msgServerCrash = 37;
    public static final int msgNoLangID = 38;
    public static final int msgAccountNotActivated = 39;

    public static final int msgGlossaryAlreadyOpen = 40;
    public static final int msgGlossaryNotExist = 41;
    public static final int msgTimeOut = 42;
    public static final int msgBadUrl = 43;
    public static final int msgNoWorkgroup = 44;
    public static final int msgLangGroupViolation = 45;
    public static final int msgGlossaryNotIndexed = 46;
    public static final int msgGlossaryLocked = 47;
    public static final int msgGlossaryNotOpen = 48;
    public static final int msgGlossaryNotDefined = 49;
    public static final int msgGlossaryNotAssigned = 50;
    public static final int msgDemoMode = 51;
    public static final int msgInvalidGlossaryEntry = 52;

    public static final int msgConfirmationRequest = 53;
    public static final int msgInvalidCommand = 54;
    public static final int msgInsufficientParameters = 55;
    public static final int msgNoTargetIndex = 56;

    /* Supported Soft ID */
    public static final String SOFTID_WORDFASTPRO = "Wordfast Pro";
    public static final String SOFTID_APCMDLINE = "AP Cmdline";
    public static final String SOFTID_PROJECTDIRECTOR = "Project Director";

    public abstract long getFilePointer();

    public abstract void sendCommand(int cmd, String cmdData)
            throws TmException;

    /*
     * esegue la Read sul socket di rete del Reply ed estrae il dato dal messaggio crittografato
     */
    public abstract String getReplyData(MutableLong replySize) throws TmException;

    /**
     * attende risultato sul SOCKET
     */
    public abstract String waitResult(int operationID, long ms)
            throws TmException;

    /**
     * In the HTTP connector, connect records all five arguments before trying, builds a URL from
     * protocol, host and port, creates the HTTP crypter, and starts the reader thread only if
     * login returns true; any Throwable closes the crypter, clears the URL and is rethrown as a
     * TmException naming host and user.
     */
    public abstract void connect(String protocol, String host, int port,
                                 String user, String password) throws TmException;

    /**
     * The HTTP connector's reconnect calls disconnect, sleeps, then calls connect with the saved
     * settings, and after each failed attempt adds the increment to the wait; for example, a wait
     * of 1000 and an increment of 500 give sleeps of 1000, 1500 and 2000. An interrupt during the
     * sleep ends the retries. When no attempt succeeds, a TmException is thrown with the last
     * exception as its cause.
     */
    public abstract void reconnect() throws TmException;

    /**
     * Declared without throws; the HTTP version interrupts and drops the reader thread and closes
     * the crypter, checking each for null, so a second call finds nothing left to close.
     */
    public abstract void disconnect();

    public abstract int postCommandWaitStatus(int cmd, String cmdData, long ms)
            throws TmException;

    public abstract int getStatusMsg();

    public abstract long getTmSize() throws TmException;

    public abstract String getRawSegmentMatches(String data) throws TmException;

    // Messages from glserver, response to any command
    public String TMsgNo2String(int code);

    // Commands to glserver
    public String TCmd2String(int cmd);

    // Errors from glserver
    public String TNetMsg2String(int code);

    /**
     * The connection timeout is an int while the short and long timeouts are long, so moving a
     * value from one of the long setters to the connection setter needs a cast.
     */
    public int getConnectionTimeout();

    public void setConnectionTimeout(int connectionTimeout);

    public long getLongTimeout();

    public void setLongTimeout(long longTimeout);

    public long getShortTimeout();

    public void setShortTimeout(long shortTimeout);
}
