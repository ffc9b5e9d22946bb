/*
 * Wraps one BleDevice together with its BleSession and two flags; connection state is read from
 * and written to the BleManager singleton, keyed by this device, rather than kept here.
 */
package app.dorletec;

import app.transport.BleManager;
import app.transport.link.BleSession;

import com.fennetix.ble_sdk.ble.data.BleDevice;

public class DeviceLink {
  public final BleDevice bleDevice;
  public BleSession session;
  public boolean connected = false;
  public boolean reconnecting = false;

  public DeviceLink(BleDevice bleDevice)
  {
    this.bleDevice = bleDevice;
  }

  public void setConnectState(boolean isConnect) {
    BleManager.Holder.INSTANCE.setConnectState(this.bleDevice, isConnect);
  }

  public void disconnect() {
    setConnectState(true);
  }

  public boolean isConnected() {
    return BleManager.Holder.INSTANCE.isConnected(this.bleDevice);
  }
}
