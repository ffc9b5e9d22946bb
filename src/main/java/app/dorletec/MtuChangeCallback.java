/*
 * MTU-change callback whose only override, onSetMtuFailure, logs the failure at info level through
 * the KPP service reached via the owner's connector.
 */
package app.dorletec;

import app.transport.callback.BleMtuCallback;
import app.transport.error.TransportException;

public class MtuChangeCallback extends BleMtuCallback {
  public final InitFailureHandler owner;

  public MtuChangeCallback(InitFailureHandler owner) {
    this.owner = owner;
  }

  @Override
  public void onSetMtuFailure(TransportException failure) {
    KeyManager.getKppService(owner.connector).logger.logInfoMessage(KeyManager.TAG, "onsetMTUFailure" + failure.toString());
  }
}
