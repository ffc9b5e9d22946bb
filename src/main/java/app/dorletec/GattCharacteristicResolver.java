/*
 * Finds the GATT service and characteristics used for this link by matching the short id inside
 * each UUID string. Construct it with a gatt whose services are already discovered, then call
 * discoverCharacteristics; each field stays null until then, and also when no matching UUID is
 * present.
 */
package app.dorletec;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Iterator;
import java.util.List;

public class GattCharacteristicResolver {
  public BluetoothGatt gatt;
  public BluetoothGattService service;
  public BluetoothGattCharacteristic writeCharacteristic;
  public BluetoothGattCharacteristic notifyCharacteristic;
  public BluetoothGattCharacteristic readCharacteristic;
  public BluetoothGattCharacteristic controlCharacteristic;

  public GattCharacteristicResolver(BluetoothGatt gatt) {
    this.service = null;

    this.writeCharacteristic = null;

    this.notifyCharacteristic = null;

    this.readCharacteristic = null;

    this.controlCharacteristic = null;

    this.gatt = gatt;
  }

  public boolean discoverCharacteristics()
  {
    Iterator gattServices = this.gatt.getServices().iterator();

    while (gattServices.hasNext()) {
      BluetoothGattService candidate = (BluetoothGattService)gattServices.next();

      String gattService = candidate.getUuid().toString();
      // Characters 4 to 8 of a UUID string are its 16-bit short id, so 0000fff0-... yields fff0;
      // the first matching service is used.
      if (gattService.substring(4, 8).equals("fff0")) {
        this.service = candidate;
        break;
      }
    }
    if (this.service != null) {
      List<BluetoothGattCharacteristic> gattCharacteristics = this.service.getCharacteristics();
      for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
        String gattCharacteristic = characteristic.getUuid().toString();

        String uuid = gattCharacteristic.substring(4, 8);

        // Within that service, fff0, fff1, fffa and fffb fill the control, read, write and notify
        // fields, and a later duplicate overwrites an earlier one.
        switch (uuid) { case "fff0":
            this.controlCharacteristic = characteristic;
            break;
          case "fff1":
            this.readCharacteristic = characteristic;
            Logger.logDebug("BleCharacteristics", this.readCharacteristic + "");
            break;
          case "fffa":
            this.writeCharacteristic = characteristic;
            break;
          case "fffb":
            this.notifyCharacteristic = characteristic;
            continue;
        }
      }
    }
    // Success needs only write and notify, so control and read may stay null; the result is also
    // false when no fff0 service was found.
    return ((this.notifyCharacteristic != null) && (this.writeCharacteristic != null));
  }
}
