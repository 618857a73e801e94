/*
 * Holds the settings for one machine-translation connection: which service is used, its
 * credentials and options, the language pair and a name. An instance is filled in one of three
 * ways: by parsing a connection URL, by parsing a CustomMtConfig, or from just a service type with
 * later setter calls. URL parsing copies only the fields of the detected service and picks the
 * matching XLIFF target engine. equals and hashCode are built over the same subset of fields, on
 * top of the base class's own state.
 */
package org.brarimex.tm3.mt.translationservice;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffTargetEngine;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.mt.model.CustomMtConfig;
import org.brarimex.tm3.mt.model.DeepLFormality;
import org.brarimex.tm3.mt.model.GooglePremiumEditionModel;
import org.brarimex.tm3.mt.model.MicrosoftRegion;
import org.brarimex.tm3.mt.util.TranslationServiceConnectionString;

public final class TranslationServiceTmConnectionInfo extends TmConnectionInfo {

  public static final Pattern TRANSLATION_SERVICE_PATTERN = Pattern
      .compile("^(http|https|mt|mts)://translationservice.com/translate.+$");

  private static final long serialVersionUID = 8329814800252776172L;

  private String _azureKey;

  private String _category;

  private String _clientId;

  private String _clientSecret;

  private CustomMtConfig _customMtConfig;

  private List<String> _customMtHeaderParams;

  private String _customMtHttpAddress;

  private String _customMtSearchParam;

  private Map<String, String> _customMtTestParams;

  private Map<String, String> _customUserParams;

  private String _deeplApiKey;

  private DeepLFormality _formality;

  /**
   * Stays BASE unless a Google URL sets it or the setter is called.
   */
  private GooglePremiumEditionModel _googlePremiumEditionModel = GooglePremiumEditionModel.BASE;

  /**
   * Stays GLOBAL unless a Microsoft URL sets it or the setter is called.
   */
  private MicrosoftRegion _microsoftRegion = MicrosoftRegion.GLOBAL;

  private String _password;

  private String _premiumKey;

  private TranslationServiceType _serviceType;

  private String _systranGateway;

  private String _systranKey;

  private boolean _textOnly;

  private String _userName;
  
  /**
   * Set only by URL parsing, and only for the six named service types; custom and other types
   * leave it null.
   */
  private XliffTargetEngine _targetEngine;

  public TranslationServiceTmConnectionInfo(String url)
      throws TmURIParseException, UnsupportedEncodingException {
    // Any parse or encoding failure propagates, so no instance exists for a bad URL.
    setUpUrl(url);
  }

  public TranslationServiceTmConnectionInfo(TranslationServiceType serviceType) {
    // A null type throws at once, through setServiceType.
    setServiceType(serviceType);
  }

  public TranslationServiceTmConnectionInfo(CustomMtConfig customMtConfig)
      throws TmURIParseException, UnsupportedEncodingException {
    parseCustomMtConfig(customMtConfig);
  }

  /**
   * Compares the base state, then category, client id and secret, password, service type, user
   * name, Azure key, premium key and Google model, returning false at the first difference.
   * Instances that differ only in other fields, such as the DeepL, Systran, custom or text-only
   * settings, compare equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!super.equals(obj)) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    TranslationServiceTmConnectionInfo other =
        (TranslationServiceTmConnectionInfo) obj;
    if (_category == null) {
      if (other._category != null) {
        return false;
      }
    } else if (!_category.equals(other._category)) {
      return false;
    }
    if (_clientId == null) {
      if (other._clientId != null) {
        return false;
      }
    } else if (!_clientId.equals(other._clientId)) {
      return false;
    }
    if (_clientSecret == null) {
      if (other._clientSecret != null) {
        return false;
      }
    } else if (!_clientSecret.equals(other._clientSecret)) {
      return false;
    }
    if (_password == null) {
      if (other._password != null) {
        return false;
      }
    } else if (!_password.equals(other._password)) {
      return false;
    }
    if (_serviceType != other._serviceType) {
      return false;
    }
    if (_userName == null) {
      if (other._userName != null) {
        return false;
      }
    } else if (!_userName.equals(other._userName)) {
      return false;
    }
    if (_azureKey == null) {
      if (other._azureKey != null) {
        return false;
      }
    } else if (!_azureKey.equals(other._azureKey)) {
      return false;
    }
    if (_premiumKey == null) {
      if (other._premiumKey != null) {
        return false;
      }
    } else if (!_premiumKey.equals(other._premiumKey)) {
      return false;
    }
    // A null model equals only a null model; otherwise the enum decides.
    if (_googlePremiumEditionModel == null) {
      return other._googlePremiumEditionModel == null;
    }
    return _googlePremiumEditionModel.equals(
        other._googlePremiumEditionModel);
  }

  public String getAzureKey() {
    return _azureKey;
  }

  public String getCategory() {
    return _category;
  }

  public String getClientId() {
    return _clientId;
  }

  public String getClientSecret() {
    return _clientSecret;
  }

  public CustomMtConfig getCustomMtConfig() {
    return _customMtConfig;
  }

  public List<String> getCustomMtHeaderParams() {
    return _customMtHeaderParams;
  }

  public String getCustomMtHttpAddress() {
    return _customMtHttpAddress;
  }

  public String getCustomMtSearchParam() {
    return _customMtSearchParam;
  }

  public Map<String, String> getCustomMtTestParams() {
    return _customMtTestParams;
  }

  public Map<String, String> getCustomUserParams() {
    return _customUserParams;
  }

  public String getDeeplApiKey() {
    return _deeplApiKey;
  }

  public DeepLFormality getFormality() {
    return _formality;
  }

  public GooglePremiumEditionModel getGooglePremiumEditionModel() {
    return _googlePremiumEditionModel;
  }

  public MicrosoftRegion getMicrosoftRegion() {
    return _microsoftRegion;
  }

  public String getPassword() {
    return _password;
  }

  public String getPremiumKey() {
    return _premiumKey;
  }

  public TranslationServiceType getServiceType() {
    return _serviceType;
  }

  public String getSystranGateway() {
    return _systranGateway;
  }

  public String getSystranKey() {
    return _systranKey;
  }

  public XliffTargetEngine getTargetEngine() {
    return _targetEngine;
  }

  public String getUserName() {
    return _userName;
  }

  /**
   * Mixes the same fields as equals, in the same order, with the usual multiply-by-31 step and 0
   * for null. If a field is added to equals it has to be added here too, or equal objects could
   * hash differently.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result =
        prime * result
            + ((_category == null) ? 0 : _category.hashCode());
    result =
        prime * result
            + ((_clientId == null) ? 0 : _clientId.hashCode());
    result =
        prime * result
            + ((_clientSecret == null) ? 0 : _clientSecret.hashCode());
    result =
        prime * result
            + ((_password == null) ? 0 : _password.hashCode());
    result =
        prime * result
            + ((_serviceType == null) ? 0 : _serviceType.hashCode());
    result =
        prime * result
            + ((_userName == null) ? 0 : _userName.hashCode());
    result =
        prime * result
            + ((_azureKey == null) ? 0 : _azureKey.hashCode());
    result =
        prime * result
            + ((_premiumKey == null) ? 0 : _premiumKey.hashCode());
    result =
        prime * result
            + ((_googlePremiumEditionModel == null) ? 0
                : _googlePremiumEditionModel.hashCode());
    return result;
  }

  public boolean isTextOnly() {
    return _textOnly;
  }

  public void setAzureKey(String azureKey) {
    this._azureKey = azureKey;
  }

  public void setCategory(String category) {
    this._category = category;
  }

  public void setClientId(String clientId) {
    this._clientId = clientId;
  }

  public void setClientSecret(String clientSecret) {
    this._clientSecret = clientSecret;
  }

  public void setDeeplApiKey(String deeplApiKey) {
    this._deeplApiKey = deeplApiKey;
  }

  public void setFormality(DeepLFormality formality) {
    this._formality = formality;
  }

  public void setGooglePremiumEditionModel(
      GooglePremiumEditionModel googlePremiumEditionModel) {
    this._googlePremiumEditionModel = googlePremiumEditionModel;
  }

  public void setMicrosoftRegion(MicrosoftRegion microsoftRegion) {
    this._microsoftRegion = microsoftRegion;
  }

  public void setPassword(String password) {
    this._password = password;
  }

  public void setPremiumKey(String premiumKey) {
    this._premiumKey = premiumKey;
  }

  /**
   * Rejects null, so every constructor path that reaches this leaves a non-null type.
   */
  public void setServiceType(TranslationServiceType serviceType) {
    if (serviceType == null) {
      throw new RuntimeException(Messages
          .getString("TranslationServiceTmConnectionInfo.0"));
    }
    this._serviceType = serviceType;
  }

  public void setSystranGateway(String systranGateway) {
    this._systranGateway = systranGateway;
  }

  public void setSystranKey(String systranKey) {
    this._systranKey = systranKey;
  }

  public void setTextOnly(boolean textOnly) {
    this._textOnly = textOnly;
  }

  public void setUserName(String userName) {
    this._userName = userName;
  }

  /**
   * Builds the custom-service state from a CustomMtConfig: the connection string is parsed with
   * the config's URL parameters, then the type, address, search parameter and name are copied out
   * of it. The header parameters come straight from the config.
   */
  private void parseCustomMtConfig(CustomMtConfig customMtConfig)
      throws TmURIParseException, UnsupportedEncodingException {

    // Stored before parsing, so the config stays attached even if parsing then throws.
    _customMtConfig = customMtConfig;

    TranslationServiceConnectionString connectionString =
        TranslationServiceConnectionString
            .getCustomMtInstance(customMtConfig.getUrlParameters())
            .fromText(customMtConfig.getUrl());

    setServiceType(connectionString.getType());

    Map<String, String> urlParams = connectionString.getParams();

    setCustomMtHttpAddress(connectionString.getAdress());

    setCustomMtSearchParam(connectionString.getCustomMtSearchParam());

    setName(connectionString.getName());

    // src and tgt are removed from the parameter map as they become locales, so the map stored
    // next as custom user parameters holds only the remaining entries. For a map of src, tgt and
    // model, only model is left.
    if (urlParams.containsKey("src")) {
      setSource(
          Locale.makeLocale(
              urlParams.remove("src")));
    }

    if (urlParams.containsKey("tgt")) {
      setTarget(
          Locale.makeLocale(
              urlParams.remove("tgt")));
    }

    // Keeps the very map returned by getParams, as changed by the removals above.
    setCustomUserParams(urlParams);

    setCustomMtTestAddress(connectionString.getTestCustomMtAddress());

    setCustomMtHeaderParams(customMtConfig.getHeaderParameters());
  }

  private void setCustomMtHeaderParams(List<String> customMtHeaderParams) {
    this._customMtHeaderParams = customMtHeaderParams;
  }

  private void setCustomMtHttpAddress(String customMtHttpAddress) {
    this._customMtHttpAddress = customMtHttpAddress;
  }

  private void setCustomMtSearchParam(String customMtSearchParam) {
    this._customMtSearchParam = customMtSearchParam;
  }

  private void setCustomMtTestAddress(
      Map<String, String> customMtTestParams) {
    this._customMtTestParams = customMtTestParams;
  }

  private void setCustomUserParams(Map<String, String> customUserParams) {
    this._customUserParams = customUserParams;
  }

  /**
   * Parses a URL into the generic connection string, sets the type, and then copies only the
   * credentials and options that belong to that type. Locales and name are set for every type.
   */
  private void setUpUrl(String url)
      throws TmURIParseException, UnsupportedEncodingException {
    TranslationServiceConnectionString connection =
        TranslationServiceConnectionString.getInstance().fromText(url);

    // Setting the type first means a null type throws before any service fields are touched.
    setServiceType(connection.getType());

    switch (connection.getType()) {
    case MICROSOFT:
      setAzureKey(connection.getAzureKey());
      setClientId(connection.getClientId());
      setClientSecret(connection.getClientSecret());
      setCategory(connection.getCategory());
      setMicrosoftRegion(connection.getMicrosoftRegion());
      this._targetEngine = XliffTargetEngine.MICROSOFT_MACHINE_TRANSLATOR;
      break;
    case GOOGLE:
      setPremiumKey(connection.getPremiumKey());
      setGooglePremiumEditionModel(connection.getGoogleModel());
      this._targetEngine = XliffTargetEngine.GOOGLE_MACHINE_TRANSLATOR;
      break;
    case WORLD_LINGO:
      setUserName(connection.getUserWorldLingoName());
      setPassword(connection.getWorldLingoPassword());
      this._targetEngine = XliffTargetEngine.WORDLINGO_MACHINE_TRANSLATOR;
      break;
    case BABEL_FISH:
    	this._targetEngine = XliffTargetEngine.MACHINE_TRANSLATOR_GENERAL;
    	break;
    case DEEPL:
      setDeeplApiKey(connection.getDeeplApiKey());
      setFormality(connection.getDeepLFormality());
      this._targetEngine = XliffTargetEngine.DEEPL_MACHINE_TRANSLATOR;
      break;
    case SYSTRAN:
      setSystranKey(connection.getSystranKey());
      setSystranGateway(connection.getSystranGateway());
      this._targetEngine = XliffTargetEngine.SYSTRAN_MACHINE_TRANSLATOR;
      break;
    // Types with no case here, such as CUSTOM, keep null credentials and target engine.
    default:
      break;
    }

    setSource(connection.getSourceLocale());
    setTarget(connection.getTargetLocale());
    setName(connection.getName());
  }
}
