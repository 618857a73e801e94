/*
 * Holds one user rule: a list of user names plus a flag that separates creation user from
 * modification user.
 */
package org.brarimex.tm3.api.configuration.leverage.compare;

import java.util.List;

public class TuUserCompareConfiguration {

  private boolean _isCreationUser;

  /**
   * The list is stored by reference and is null until setUserNames is called.
   */
  private List<String> _userNames;

  public List<String> getUserNames() {
    return _userNames;
  }

  public boolean isCreationUser() {
    return _isCreationUser;
  }

  public void setCreationUser(boolean creationUser) {
    _isCreationUser = creationUser;
  }

  public void setUserNames(List<String> userNames) {
    _userNames = userNames;
  }
}
