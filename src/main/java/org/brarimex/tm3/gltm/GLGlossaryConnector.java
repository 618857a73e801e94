package org.brarimex.tm3.gltm;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.LanguageDirection;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.IGlossaryBrowser;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossaryExporter;
import org.brarimex.tm3.api.glossary.IGlossaryImporter;
import org.brarimex.tm3.api.glossary.IGlossarySearcher;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.commonlayer.impl.AbstractConnector;
import org.brarimex.tm3.gltm.remotetm.RemoteGlossaryServer;

/**
 * GLGlossaryConnector represents a glossary connection
 */
public class GLGlossaryConnector extends AbstractConnector implements IGlossaryConnector {
  private RemoteGlossaryServer _target;
  private String _url;

  /**
   * Registers GLGlossaryConnectionInfo as the only info type served. The returned set cannot be
   * modified.
   */
  public static final class GLGlossaryConnectorProvider implements IConnectorProvider {
    @Override
    public Set<Class<? extends ConnectionInfo>> getConnectionInfoClasses() {
      Set<Class<? extends ConnectionInfo>> classes = new HashSet<Class<? extends ConnectionInfo>>();
      classes.add(GLGlossaryConnectionInfo.class);
      return Collections.unmodifiableSet(classes);
    }

    @Override
    public IGlossaryConnector getConnector(ConnectionInfo info) throws TmException {
      // Any other ConnectionInfo, or null, is rejected with a TmException.
      if (info != null && info instanceof GLGlossaryConnectionInfo) {
        GLGlossaryConnectionInfo glinfo = (GLGlossaryConnectionInfo) info;
        // The server gets the display name, where the password is masked, and the connection URL,
        // where the workgroup ID is appended.
        return new GLGlossaryConnector(glinfo, new RemoteGlossaryServer(glinfo.getConfiguration(), glinfo.getName(), false), glinfo.getConnectionUrl());
      } else {
        throw new TmException("huh?");
      }
    }
  }

  /**
   * Creates the connector.
   *
   * @param info The connection info for this connector
   * @param target The glossary server to connect to
   * @param url The URL used to connect
   */
  private GLGlossaryConnector(GLGlossaryConnectionInfo info, RemoteGlossaryServer target, String url) {
    super(info);
    _target = target;
    _url = url;
  }

  /**
   * {@inheritDoc}
   */
  public void closeSession() {
    // glossaries do not have separate sessions
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IGlossaryBrowser getBrowser() {
    // This connector supports only searching and updating.
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IGlossaryExporter getExporter() {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IGlossaryImporter getImporter() {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   */

  @Override
  public IGlossarySearcher getSearcher() {
    return new GLGlossarySearcher(this);
  }

  /**
   * @return The GLTM target that this memory is connected to
   */
  public RemoteGlossaryServer getTarget() {
    return _target;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IGlossaryUpdater getUpdater() {
    return new GLGlossaryUpdater(this);
  }

  /**
   * {@inheritDoc}
   */
  public String openSession(String comment) throws TmException {
    // glossaries do not have separate sessions
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reconnect() throws TmException {
    getTarget().reconnect();
  }

  /**
   * @return The URL used to connect to the GLTM server.
   */
  private String getUrl() {
    return _url;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ServerInfo connectInternal() throws TmException {
    RemoteGlossaryServer target = getTarget();
    GLGlossaryConnectionInfo connectionInfo = (GLGlossaryConnectionInfo) getConnectionInfo();
    String url = getUrl();
    String adminPassword = connectionInfo.getAdminPassword();
    String glossaryPassword = connectionInfo.getGlossaryPassword();
    // With a password, the first connect uses the base URL without the workgroup. The password is
    // then applied to that connection.
    if (StringUtils.isNotBlank(adminPassword) || StringUtils.isNotBlank(glossaryPassword)) {
      // A password is given: connect without the Workgroup ID first
      String baseUrl = GLGlossaryConnectionInfo.stripWorkgroupId(url);
      target.connect(baseUrl);
      // When both passwords are set, admin takes precedence and the glossary password is not
      // applied.
      if (StringUtils.isNotBlank(adminPassword)) {
        target.switchToAdmin(adminPassword);
      } else {
        target.setReadWrite(glossaryPassword);
        // The fallback reconnects only when a workgroup was actually stripped. The resulting
        // workgroup connection may be read-only, and no password is reapplied to it. Without a
        // workgroup, the read-only base connection is kept.
        if (!target.isReadWrite() && !baseUrl.equals(url)) {
          // If we cannot connect in read/write mode, reconnect to the workgroup
          target.disconnect();
          target.connect(url);
        }
      }
    } else {
      // Connect with the URL as given
      target.connect(url);
    }
    // Languages and server details are read only after one of the connect paths has succeeded.
    LanguageDirection languages = getTarget().getGlossaryLanguages();
    return new GLServerInfo(target.getGlossaryName(), languages.getSource(), languages.getTarget(), target.getServerVersion(),
        target.isAdmin(), target.isReadWrite(), target.getWorkgroupId());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void disconnectInternal() {
    getTarget().disconnect();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isUpdateable() {
    // False when either info is still missing, for example before connecting. Otherwise both the
    // server and the connection info must allow writing.
    return getServerInfo() != null && getConnectionInfo() != null && !getServerInfo().isReadOnly()
        && !((GLGlossaryConnectionInfo) getConnectionInfo()).isReadOnly();
  }

  @Override
  public String getProperty(String name) throws TmException {
    // GLGlossaryConnector does not hold any special properties
    return null;
  }

  @Override
  public void setProperty(String name, String value) throws TmException {
    // GLGlossaryConnector cannot set any special properties
  }
}
