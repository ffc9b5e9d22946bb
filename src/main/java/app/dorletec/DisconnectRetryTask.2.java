package app.dorletec;

import app.packet.PacketType;
import app.packet.PacketBundle;
import app.packet.Packet;
import app.auth.session.MessageType;
import app.transport.error.TransportException;
import app.transport.link.BleSession;
import app.transport.link.GattWriter;
import app.transport.util.HexUtil;

import java.util.ArrayList;

/**
 * Asks the vehicle to disconnect by sending a DISCONNECT control frame every 3 s, whether the
 * write succeeds or fails. After 10 sends it falls back to DeviceLink.disconnect. It stops once
 * the link is down.
 */
public class DisconnectRetryTask implements Runnable {
  public int retryCount;
  public final DeviceLink connection;
  public final DorleTecController owner;

  public DisconnectRetryTask(DorleTecController w, DeviceLink k1)
  {
    owner = w;
    connection = k1;
    retryCount = 0;
  }

  @Override
  public void run() {
    try {
      // Every retry checks the link first, so a link that is already down ends the loop.
      if (!connection.isConnected()) {
        return;
      }
      retryCount += 1;
      if (retryCount <= 10) {
        DorleTecController.getService(owner).logger.logInfoMessage(DorleTecController.TAG, "Disconnect by send 0x0a to vehicle");

        PacketType packetType = PacketType.CONTROL;
        MessageType messageType = MessageType.DISCONNECT;
        byte[] payload = new byte[0];
        // The frame is one byte of message ordinal followed by an empty payload.
        byte[] rawFrame = new byte[payload.length + 1];
        rawFrame[0] = (byte) messageType.ordinal();
        System.arraycopy(payload, 0, rawFrame, 1, payload.length);

        // types with ordinal 2 or 3 use sequence 0 and flag 0; others take the next sequence (1..255)
        int ordinal = packetType.ordinal();
        int sequence;
        if (ordinal != 2 && ordinal != 3) {
          // PacketType.sequence is shared and static, so this wrap to 1 affects every sender. For
          // example, 255 becomes 1, never 0.
          PacketType.sequence++;
          if (PacketType.sequence > 255) {
            PacketType.sequence = 1;
          }
          sequence = PacketType.sequence;
        } else {
          sequence = 0;
        }
        int flag;
        if (ordinal != 2 && ordinal != 3) {
          flag = 1;
        } else {
          flag = 0;
        }
        ArrayList fragments = PacketBundle.build(packetType, sequence, flag, rawFrame);

        DorleTecController.getService(owner).logger.logInfoMessage(DorleTecController.TAG, HexUtil.toHex(((Packet)fragments.get(0)).toBytes()));
        BleSession disconnectSession = (AuthDataSession)DorleTecController.getLink(owner).linkState;

        GattWriter.WriteCallback callback = new GattWriter.WriteCallback() {
          @Override
          public void onWriteSuccess() {
            DorleTecController.getHandler(owner).postDelayed(DisconnectRetryTask.this, 3000L);
          }

          @Override
          public void onWriteFailure(TransportException failure) {
            DorleTecController.getHandler(owner).postDelayed(DisconnectRetryTask.this, 3000L);
          }
        };
        // Sends the next queued packet of the session, not the fragments built above directly.
        disconnectSession.send(disconnectSession.sendQueue.nextPacket(), callback);
      } else {
        DorleTecController.getService(owner).logger.logErrorMessage(DorleTecController.TAG, "Vehicle disconnect failed, use Android API");
        connection.disconnect();
      }
    }
    catch (Exception e)
    {
      DorleTecController.getService(owner).logger.logErrorMessage(DorleTecController.TAG, "Vehicle disconnect exception" + e);
      if (connection.isConnected())
        connection.disconnect();
    }
  }
}
