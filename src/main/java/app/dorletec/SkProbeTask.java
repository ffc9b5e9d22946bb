/*
 * Resolver that begins the session-key exchange: it loads the stored key entry for the device
 * address, derives the key id, and builds a begin packet for ECDH on the N_256 curve. It then
 * sends the packet and lets the owner parse the reply before the callback is settled. KppException
 * errors from the Dkf library are turned into KPPExceptions.
 */
package app.dorletec;

import app.telteno.ByteUtils;
import kpp.callback.Mapper;
import kpp.callback.ResultCallback;
import kpp.callback.Resolver;

import com.fennetix.dkfjava.api.DkfBase;
import com.fennetix.dkfjava.utils.EnumClass;
import com.fennetix.dkfjava.utils.KppException;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class SkProbeTask implements Resolver<Void> {
  public final DorleTecManager owner;

  public SkProbeTask(DorleTecManager manager)
  {
    owner = manager;
  }

  @Override
  public void start(ResultCallback<Void> callback)
    throws Exception {
    try {
      SwitchableLogger logger = owner.kppService.logger;
      String tag = "DorleTecManager";
      String probeMessage = "sk begin probe:" + owner.deviceAddress;
      if (logger.enabled) {
        logger.delegate.logDebugMessage(tag, probeMessage);
      }

      DkfWrapper keyStore = owner.keyStore;
      String deviceAddress = owner.deviceAddress;
      byte[] dkd = keyStore.getKeyEntry(deviceAddress);
      // A missing entry stops the probe with code 3004004 before anything is sent.
      if (dkd == null) {
        throw new KPPException(3004004, "DKD not found, need re-bind");
      }

      byte[] skDkid = DkfBase.dkIdGet(deviceAddress.getBytes(), dkd);
      byte[] probePack = DkfBase.genSkBeginPack(EnumClass.DHAlgType.ALG_ECDH, EnumClass.EcCurve.N_256, skDkid);

      // The reply goes to parseSkBeginResponse, and subscribe delivers the outcome of the chain to
      // callback.
      owner.sendAndWait(probePack).then(
        new Mapper() {
          @Override
          public Object onSuccess(Object obj) throws Exception {
            byte[] value = (byte[])obj;
            owner.parseSkBeginResponse(value);
            return null;
          }
        }).subscribe(callback);
    }
    catch (KppException e)
    {
      SwitchableLogger logger = owner.kppService.logger;
      String tag = "DorleTecManager";
      String message = e.getMessage();
      if (logger.enabled) {
        logger.delegate.logErrorMessage(tag, message);
      }
      // The library's error code is passed through convertValue with 4 before it becomes the
      // KPPException code, and the original exception is kept as the cause.
      int code = ByteUtils.convertValue(e.getCode(), 4);
      callback.onFailure(new KPPException(code, e.getMessage(), e));
    }
  }
}
