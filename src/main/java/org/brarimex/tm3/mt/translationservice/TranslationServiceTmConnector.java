/*
 * Opens a machine-translation connection from a TranslationServiceTmConnectionInfo and a shared
 * HttpClient. On connect it checks the locale pair and builds the TranslationService for the
 * configured type, turning construction failures into TM exceptions. It keeps the service only
 * once the pair is confirmed as supported. Disconnect clears the service again. Searchers are made
 * on demand and are handed this connector.
 */
package org.brarimex.tm3.mt.translationservice;

import javax.xml.parsers.SAXParser;

import org.apache.hc.client5.http.classic.HttpClient;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffStringParser;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmCategoryException;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmNonMatchingLocalesException;
import org.brarimex.tm3.api.TmRemoteServerException;
import org.brarimex.tm3.api.TmUnauthenticatedIoException;
import org.brarimex.tm3.commonlayer.impl.AbstractMtTmConnector;
import org.brarimex.tm3.mt.Version;
import org.brarimex.tm3.mt.translationservices.TranslationService;
import org.brarimex.tm3.mt.translationservices.babelfish.BabelFishTranslationService;
import org.brarimex.tm3.mt.translationservices.custom.CustomTranslationService;
import org.brarimex.tm3.mt.translationservices.deepl.DeeplTranslationService;
import org.brarimex.tm3.mt.translationservices.google.GooglePremiumTranslationService;
import org.brarimex.tm3.mt.translationservices.google.GoogleTranslationService;
import org.brarimex.tm3.mt.translationservices.microsoft.MicrosoftTranslationService;
import org.brarimex.tm3.mt.translationservices.model.AuthenticationException;
import org.brarimex.tm3.mt.translationservices.model.CategoryException;
import org.brarimex.tm3.mt.translationservices.systran.SystranTranslationService;
import org.brarimex.tm3.mt.translationservices.wordlingo.WorldLingoTranslationService;

public class TranslationServiceTmConnector extends AbstractMtTmConnector {

  private final HttpClient _client;

  /**
   * Created once in the constructor and handed out through getParser.
   */
  private final SAXParser _parser;

  /**
   * Null until a connect succeeds, and null again after disconnect.
   */
  private TranslationService _translationService;

  public TranslationServiceTmConnector(
      TranslationServiceTmConnectionInfo connectionInfo, HttpClient client)
          throws TmException {
    super(connectionInfo);
    this._parser = XliffStringParser.createSAXParser();
    this._client = client;
  }

  @Override
  public ITmSearcher getSearcher() {
    // A fresh searcher each call, bound to this connector.
    return new TranslationServiceTmSearcher(this);
  }

  protected ServerInfo connectInternal() throws TmException {
    TranslationService translationService = null;
    TranslationServiceTmConnectionInfo connectionInfo = getConnectionInfo();
    TranslationServiceType serviceType =
        connectionInfo.getServiceType();
    Locale sourceLocale = connectionInfo.getSource();
    Locale targetLocale = connectionInfo.getTarget();

    // Locales may be missing only when a custom HTTP address is set; every other setup needs both.
    if (connectionInfo.getCustomMtHttpAddress() == null && (sourceLocale == null
        || targetLocale == null)) {
      throw new TmNonMatchingLocalesException(
          Messages.getString("TranslationServiceTmConnector.0"));
    }

    try {
      // A type with no case reaches the default branch. That RuntimeException is inside the try,
      // so it also comes out as a TmRemoteServerException.
      switch (serviceType) {
      case BABEL_FISH:
        translationService = new BabelFishTranslationService(_client);
        break;
      case GOOGLE:
        // A premium key selects the premium service; its model enum name is lowercased, so BASE is
        // passed as base.
        if (connectionInfo.getPremiumKey() != null) {
          translationService = new GooglePremiumTranslationService(_client,
              connectionInfo.getPremiumKey(),
              connectionInfo.getGooglePremiumEditionModel().name()
                  .toLowerCase());
        } else {
          translationService = new GoogleTranslationService(_client);
        }
        break;
      case MICROSOFT:
        // An Azure key takes precedence; otherwise the client id and secret are used.
        if (connectionInfo.getAzureKey() != null) {
          translationService = new MicrosoftTranslationService(_client,
              connectionInfo.getAzureKey(),
              connectionInfo.getCategory(),
              connectionInfo.getMicrosoftRegion());
        } else {
          translationService = new MicrosoftTranslationService(_client,
              connectionInfo.getClientId(),
              connectionInfo.getClientSecret(),
              connectionInfo.getCategory(),
              connectionInfo.getMicrosoftRegion());
        }
        break;
      case WORLD_LINGO:
        translationService =
            new WorldLingoTranslationService(_client,
                connectionInfo.getUserName(),
                connectionInfo.getPassword());
        break;
      case DEEPL:
        translationService = new DeeplTranslationService(_client,
            connectionInfo.getDeeplApiKey(),
            connectionInfo.getFormality());
        break;
      case SYSTRAN:
        translationService = new SystranTranslationService(_client,
            connectionInfo.getSystranKey(),
            connectionInfo.getSystranGateway());
        break;
      case CUSTOM:
        translationService = new CustomTranslationService(_client,
            connectionInfo.getCustomMtConfig(),
            connectionInfo.getCustomMtHttpAddress(),
            connectionInfo.getCustomUserParams(),
            connectionInfo.getCustomMtSearchParam(),
            connectionInfo.getCustomMtTestParams(),
            connectionInfo.getCustomMtHeaderParams());
        break;
      default:
        throw new RuntimeException(
            Messages.getString("TranslationServiceTmConnector.1"));
      }
    } catch (Exception e) {
      if (e instanceof CategoryException) {
        throw new TmCategoryException(e.getMessage(), e);
      } else if (e instanceof AuthenticationException) {
        throw new TmUnauthenticatedIoException(e.getMessage(), e);
      } else {
        throw new TmRemoteServerException(String.format(
            Messages.getString("TranslationServiceTmConnector.3"), serviceType,
            e.getMessage()));
      }
    }

    // Checked before the service is stored, so a failed check leaves any previous service in
    // place.
    if (!translationService.isLanguageDirectionSupported(sourceLocale,
        targetLocale)) {
      throw new TmNonMatchingLocalesException(String.format(
          Messages.getString("TranslationServiceTmConnector.2"),
          sourceLocale.getCode(),
          targetLocale.getCode(), translationService.getServiceName()));
    }

    setTranslationService(translationService);

    // The service name, locale pair and service type go into the returned server info.
    return new TranslationServiceServerInfo(
        translationService.getServiceName(), sourceLocale, targetLocale,
        Version.getVersion(), 0, serviceType);
  }

  protected void disconnectInternal() {
    setTranslationService(null);
  }

  @Override
  public TranslationServiceTmConnectionInfo getConnectionInfo() {
    // The constructor only accepts a TranslationServiceTmConnectionInfo and passes it to the base
    // class, which this cast relies on.
    return (TranslationServiceTmConnectionInfo) super.getConnectionInfo();
  }

  SAXParser getParser() {
    return _parser;
  }

  /**
   * Package-private, for same-package callers; returns null while the connector is not connected.
   */
  TranslationService getTranslationService() {
    return _translationService;
  }

  private void setTranslationService(
      TranslationService translationService) {
    this._translationService = translationService;
  }
}
