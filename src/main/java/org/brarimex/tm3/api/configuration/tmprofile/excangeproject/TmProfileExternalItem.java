/*
 * Wraps a TmProfileConfiguration as an exchangeable item. The configure method tells the exchange
 * configuration under which alias the wrapped profile is written, and which fields of its nested
 * leverage and cleanup configurations are left out.
 */
package org.brarimex.tm3.api.configuration.tmprofile.excangeproject;

import org.brarimex.foundation3.exchangeproject.XConfig;
import org.brarimex.foundation3.exchangeproject.items.ExternalExchangeableItem;
import org.brarimex.tm3.api.configuration.cleanup.CleanupConfiguration;
import org.brarimex.tm3.api.configuration.leverage.LeverageConfiguration;
import org.brarimex.tm3.api.configuration.tmprofile.TmProfileConfiguration;

public class TmProfileExternalItem extends ExternalExchangeableItem {

  private TmProfileConfiguration _tmProfileConfiguration;

  /**
   * The alias and the four omitted fields are named as strings, so these strings must stay in step
   * with the actual field names in this class, LeverageConfiguration and CleanupConfiguration.
   */
  @Override
  public void configure(XConfig xconfig) {
    xconfig.aliasField("tm profile configuration", TmProfileExternalItem.class,
        "_tmProfileConfiguration");
    xconfig.omitField(LeverageConfiguration.class, "_inRam");
    xconfig.omitField(LeverageConfiguration.class, "_persistentTempTm");
    xconfig.omitField(CleanupConfiguration.class, "_defaultSystemUser");
    xconfig.omitField(CleanupConfiguration.class, "_sessionStart");
  }

  public TmProfileConfiguration getTmProfileConfiguration() {
    return _tmProfileConfiguration;
  }

  public void setTmProfileConfiguration(TmProfileConfiguration tmProfileConfiguration) {
    this._tmProfileConfiguration = tmProfileConfiguration;
  }

}
