/*
 * Moves queued instructions from the remote PreInstructionService to the device one at a time,
 * then returns the device's replies to the remote. Lists arrive through syncInstructionMap, which
 * keeps them in memory and in the InstructionData preference and records ssc-to-type pairs.
 * sendInstructionList moves a device's list into tempInstructionReqMap and queues its head, and
 * onInstructionResponse pops that head and stores the Base64 reply in pendingInstructionMap. Once
 * a list is empty, sendInstructionMap checks and uploads the replies and drops the persisted
 * entry; with nothing to upload it connects the secure session instead. Every map is keyed by the
 * device alias.
 */
package app.dorletec;

import kpp.ipc.RequestInstructionListCallback;
import kpp.ipc.KPPUpdateDkListCallback;
import kpp.ipc.PreInstructionListener;
import kpp.ipc.PreInstructionService;
import promise.timeout.TimeoutTimer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.kppsdkv2.service.KPPService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kpp.callback.Promise;
import app.telteno.ByteUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstructionManager {
  public static final String TAG = "ib";
  public final KPPService service;
  public DeviceLink device;
  /**
   * Per-device lists that are loaded or synced but not yet being sent; sendInstructionList moves a
   * non-empty list from here into tempInstructionReqMap.
   */
  public HashMap<String, ArrayList<String>> instructionReqMap = new HashMap<String, ArrayList<String>>();
  /**
   * Per-device Base64 replies gathered by onInstructionResponse; sendInstructionMap uploads them
   * and then removes them.
   */
  public HashMap<String, ArrayList<String>> pendingInstructionMap = new HashMap<String, ArrayList<String>>();
  /**
   * Per-device list now being sent: element 0 is the instruction in flight, and it is removed when
   * its reply arrives.
   */
  public HashMap<String, ArrayList<String>> tempInstructionReqMap = new HashMap<String, ArrayList<String>>();
  /**
   * A reply is recorded only while this is true; onInstructionResponse clears it, and so does the
   * empty-list path of sendInstructionList.
   */
  public boolean waitingResponse = false;
  /**
   * For each device, maps an instruction's ssc to its type, holding only the three types
   * syncInstructionMap keeps; checkInstructions looks replies up here.
   */
  public HashMap<String, HashMap<Integer, Integer>> instructionTypeMap = new HashMap<String, HashMap<Integer, Integer>>();
  /**
   * Overwritten for each instruction parsed, so it ends up holding the ssc of the last one.
   */
  public int sscValue = 0;
  public boolean needSyncDk = false;
  public boolean needPullAgain = false;
  public int retryCount = 0;
  public PreInstructionService remote = null;
  public PreInstructionListener callback;
  public RequestInstructionListCallback vehicleInfo;
  public TimeoutTimer requestTimer;
  public Handler handler;
  public HandlerThread workThread;
  public Runnable timeoutRunnable;
  /**
   * Once posted, it forwards and then reposts itself every 600000 ms (10 minutes) on the work
   * thread; forwardPeriodically catches its own exceptions, so a failed forward does not stop the
   * cycle.
   */
  public Runnable periodicForwardTask = new Runnable() {
    @Override
    public void run() {
      forwardPeriodically();

      handler.postDelayed(this, 600000L);
    }
  };

  public InstructionManager(KPPService inService) {
    service = inService;
    // Every runnable posted to handler, including timeouts and the periodic task, runs on this
    // dedicated looper thread rather than on the caller's thread.
    workThread = new HandlerThread("workHandlerThread");
    workThread.start();
    handler = new Handler(workThread.getLooper());

    // Fires when a request times out. It reads requestTimer at run time, so it rejects whichever
    // promise the latest sendRequest stored.
    timeoutRunnable =
      new Runnable() {
        @Override
        public void run() {
          notifyNoResponse(requestTimer.promise);
        }
      };
  }

  public void onInstructionResponse(byte[] blePayload) {
    String macAddr = device.bleDevice.getAlias();

    // A reply that arrives while no request is outstanding is dropped.
    if (this.waitingResponse) {
      ArrayList<String> inFlight = this.tempInstructionReqMap.get(macAddr);

      // A missing or empty entry is removed; otherwise the acknowledged head is dropped, so the
      // next send takes the following instruction.
      if ((inFlight == null) || (inFlight.size() == 0)) {
        this.tempInstructionReqMap.remove(macAddr);
      } else {
        inFlight.remove(0);
      }
      ArrayList forwardList;
      if ((forwardList = this.pendingInstructionMap.get(macAddr)) == null) {
        forwardList = new ArrayList();
      }
      // For example, the bytes 01 02 are stored as AQI= plus the line break that Base64.DEFAULT
      // appends.
      forwardList.add(Base64.encodeToString(blePayload, Base64.DEFAULT));
      this.pendingInstructionMap.put(macAddr, forwardList);
      this.waitingResponse = false;
    }
  }

  /**
   * Passes data straight to the remote, and results come back on callback; a RemoteException is
   * only printed.
   */
  public void sendForwardData(String data) {
    try {
      remote.getInstructionList(data, callback);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  public void sendInstructionList() {
    String macAddr = device.bleDevice.getAlias();
    try {
      // The persisted copy is read back only when neither map holds a list for this device, and
      // syncInstructionMap then rebuilds the type data from it.
      if (!(this.instructionReqMap.containsKey(macAddr)) && !(tempInstructionReqMap.containsKey(macAddr))) {
        List<String> persistedList = new ArrayList();

        String loadedData = ByteUtils.getPreference("InstructionData");
        try
        {
          if (!TextUtils.isEmpty(loadedData)) {
            JSONObject obj = new JSONObject(loadedData);
            // getJSONArray throws when the alias has no entry, and the catch below then leaves
            // persistedList empty.
            JSONArray array = obj.getJSONArray(macAddr);
            for (int i = 0; i < array.length(); i++) {
              String req = (String)array.get(i);
              persistedList.add(req);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        if (persistedList.size() > 0) {
          this.instructionReqMap.put(macAddr, (ArrayList)persistedList);
          Map map = new HashMap();
          map.put(macAddr, (ArrayList)persistedList);
          syncInstructionMap(map);
        }
      }

      if (this.tempInstructionReqMap.containsKey(macAddr))
      {
        ArrayList pendingList = this.tempInstructionReqMap.get(macAddr);

        // Only element 0 is queued; the next one goes out on a later call, after
        // onInstructionResponse has removed this one.
        if ((pendingList != null) && (pendingList.size() != 0)) {
          service.logger.logErrorMessage("ib", "send tempInstructionReqMap");
          String lastInstruction = (String)pendingList.get(0);
          Promise whenFinished = new Promise();
          service.addTask(new SendInstructionTask(this, lastInstruction, whenFinished));
        }
        else
        {
          this.waitingResponse = false;
          this.instructionReqMap.remove(macAddr);
          // clear() empties the in-flight lists of every device, not only this one.
          this.tempInstructionReqMap.clear();
          sendInstructionMap(macAddr);
        }
      }
      else if (this.instructionReqMap.containsKey(macAddr)) {
        // SYNC_DKV_BEGIN is reported only when type data exists for this device.
        if ((this.instructionTypeMap != null) && (this.instructionTypeMap.size() > 0) && (this.instructionTypeMap.get(macAddr) != null)) {
          service.onBleEvent(macAddr, BleEventInterface.State.SYNC_DKV_BEGIN, null);
        }
        if ((this.instructionReqMap.get(macAddr) == null) || (this.instructionReqMap.get(macAddr).size() == 0)) {
          sendInstructionMap(macAddr);
          return;
        }
        service.logger.logDebugMessage("ib", "move to tempInstructionReqMap");
        // The same list object is moved, not copied, and the recursive call then takes the temp
        // branch and queues its first instruction.
        this.tempInstructionReqMap.put(macAddr, this.instructionReqMap.get(macAddr));
        this.instructionReqMap.remove(macAddr);
        sendInstructionList();
      } else {
        service.logger.logInfoMessage("ib", "vid_toConnect is not in instructionReqMap");
        // The device has no list at all, so it goes straight to upload or secure-session setup.
        sendInstructionMap(macAddr);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      service.logger.logErrorMessage("ib", "send instruction list failed!");
    }
  }

  public void forwardVehicleInfo(RequestInstructionListCallback s) {
    try {
      this.vehicleInfo = s;
      String deviceName = ByteUtils.getFirstDeviceName();
      // An empty or missing device name is sent as null rather than as an empty string.
      if (TextUtils.isEmpty(deviceName))
        remote.getInstructionList(null, callback);
      else
        remote.getInstructionList(deviceName, callback);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void forwardPeriodically() {
    try {
      String deviceName = ByteUtils.getFirstDeviceName();
      if (TextUtils.isEmpty(deviceName))
        remote.getInstructionList(null, callback);
      else
        remote.getInstructionList(deviceName, callback);
    } catch (Exception e) {
      e.printStackTrace();
      service.logger.logErrorMessage("ib", "forward instruction periodically failed!");
    }
  }

  public final void sendInstructionMap(String macAddr) {
    try {
      // retryCount restarts at 0 each time a device's list finishes.
      this.retryCount = 0;
      if ((this.pendingInstructionMap.get(macAddr) == null) || (this.pendingInstructionMap.get(macAddr).size() == 0)) {
        // There are no replies to upload, so it goes directly to the secure session.
        service.connectSecureSession();
      } else {
        // The flags are set from the replies before the replies are uploaded and dropped.
        checkInstructions(this.pendingInstructionMap.get(macAddr), macAddr);
        remote.uploadInstructionResponseList(macAddr, this.pendingInstructionMap.get(macAddr), callback);
        this.pendingInstructionMap.remove(macAddr);

        String loadedData = ByteUtils.getPreference("InstructionData");
        try
        {
          // The preference is removed first and written back, without this device's entry, only if
          // it held data; a JSON error after the removal leaves it deleted.
          ByteUtils.remove("InstructionData");
          if (!TextUtils.isEmpty(loadedData)) {
            JSONObject obj = new JSONObject(loadedData);
            if (obj.has(macAddr)) {
              obj.remove(macAddr);
            }
            ByteUtils.putPreference("InstructionData", obj.toString());
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      service.logger.logDebugMessage("ib", "Send instructionMap success");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void syncInstructionMap(Map<String, ArrayList<String>> instructionMap)
  {
    for (String macAddr : instructionMap.keySet()) {
      // Each device gets its own typeMap, so types of one device are not stored under another.
      HashMap typeMap = new HashMap();
      // Replaces any list the device already had in memory.
      this.instructionReqMap.put(macAddr, instructionMap.get(macAddr));

      List instructionList = instructionMap.get(macAddr);
      JSONObject obj = new JSONObject();
      try {
        String loadedData = ByteUtils.getPreference("InstructionData");
        ByteUtils.remove("InstructionData");
        if (loadedData != null) {
          obj = new JSONObject(loadedData);
          // Entries for other devices are kept, and only this device's key is replaced.
          Iterator iterator = obj.keys();
          while (iterator.hasNext()) {
            String key = (String)iterator.next();
            if (key.equals(macAddr)) {
              iterator.remove();
            }
          }
          JSONArray jsonArray = new JSONArray();
          Iterator iterator2 = instructionList.iterator();
          while (iterator2.hasNext()) {
            String instruction = (String)iterator2.next();
            jsonArray.put(instruction);
          }
          obj.put(macAddr, jsonArray);
          ByteUtils.putPreference("InstructionData", obj.toString());
        } else {
          // As a JSONArray (a List would be stored as its toString), so it can be read back.
          obj.put(macAddr, new JSONArray(instructionList));
          ByteUtils.putPreference("InstructionData", obj.toString());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (instructionMap.get(macAddr) == null)
        continue;
      Iterator iterator1 = instructionMap.get(macAddr).iterator();
      while (iterator1.hasNext()) {
        String instruction = (String)iterator1.next();
        // Instruction layout, little-endian: two leading bytes are skipped, then come a 4-byte ssc
        // and a 4-byte type; for example, bytes 00 00 05 00 00 00 give ssc 5.
        ByteBuffer byteBuffer = ByteBuffer.wrap(Base64.decode(instruction, Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.get();
        byteBuffer.get();
        this.sscValue = byteBuffer.getInt();
        int type = byteBuffer.getInt();
        this.service.logger.logDebugMessage("ib", "Instruction ssc :" + this.sscValue);
        this.service.logger.logDebugMessage("ib", "Instruction type :" + type);
        // only these instruction types are remembered by their ssc
        if ((type != 1879048194) && (type != 1879048193) && (type != 1879048209)) {
          continue;
        }
        typeMap.put(Integer.valueOf(this.sscValue), Integer.valueOf(type));
        // A device gets an entry here only after one kept type is seen, so a list with none leaves
        // any earlier entry in place.
        this.instructionTypeMap.put(macAddr, typeMap);
      }
    }
  }

  public final void checkInstructions(ArrayList<String> pendingList, String macAddr)
  {
    // Null or empty input returns before needPullAgain is reset.
    if ((pendingList == null) || (pendingList.size() < 1)) {
      return;
    }
    this.needPullAgain = false;
    for (String instruction : pendingList) {
      // Reply layout, little-endian: one byte is skipped, then come a 4-byte SN and a 4-byte id
      // that is matched against the stored ssc keys; a reply with a non-zero SN is ignored.
      ByteBuffer byteBuffer = ByteBuffer.wrap(Base64.decode(instruction, Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN);
      byteBuffer.get();
      int SN = byteBuffer.getInt();
      if (SN != 0) {
        continue;
      }
      int instrId = byteBuffer.getInt();
      if ((this.instructionTypeMap == null) || (this.instructionTypeMap.size() <= 0) || (
        this.instructionTypeMap.get(macAddr) == null) || (this.instructionTypeMap.get(macAddr).size() <= 0)) {
        continue;
      }

      HashMap instructionTypes = this.instructionTypeMap.get(macAddr);
      int instrType = 0;
      // An id with no stored type gives 0, which matches neither check below.
      if (instructionTypes.get(Integer.valueOf(instrId)) != null) {
        instrType = ((Integer)instructionTypes.get(Integer.valueOf(instrId))).intValue();
      }
      this.service.logger.logDebugMessage("ib", "instr" + instrType);
      // The first reply with one of these types or with 1879048194 ends the scan, so at most one
      // flag is set per call; for example, the reply bytes 00, 00000000, 05000000 with {5 →
      // 1879048194} stored set needSyncDk, which is cleared only by syncInstructionAgain.
      if ((instrType == 1879048193) || (instrType == 1879048209))
      {
        this.service.logger.logDebugMessage("ib", "need pull instruction again");
        this.needPullAgain = true;
        break;
      }
      if (instrType != 1879048194)
        continue;
      this.service.logger.logDebugMessage("ib", "need sync dk");
      this.needSyncDk = true;
      break;
    }
  }

  /**
   * Each call replaces requestTimer, so only the newest request can time out through timeoutRunnable.
   * The wait passed to request is 100.
   */
  public final Promise<byte[]> sendRequest(byte[] reqData)
  {
    this.requestTimer = new TimeoutTimer(this.handler);
    this.requestTimer.onTimeout = this.timeoutRunnable;
    Promise promise = this.device.session.send(7, reqData, 100L, this.requestTimer);
    // The promise is stored right after send returns, because timeoutRunnable reads it from
    // requestTimer when it fires.
    this.requestTimer.promise = promise;
    return promise;
  }

  public final void notifyNoResponse(Promise<byte[]> promise) {
    // Rejects with code 7014001, then cancels the session's outstanding request under 7, the same
    // value sendRequest sends with.
    promise.reject(new KPPException(7014001, "No response from T-box"));
    this.device.session.cancelRequest(7);
  }

  public final Promise<Void> syncInstructionAgain() {
    // Resolves once the service reports the DK list updated, which also clears needSyncDk; a
    // service error, or a throw from the call itself, rejects it instead.
    Promise promise = new Promise();
    try {
      service.updateDkList(
        new KPPUpdateDkListCallback.Stub() {
          @Override
          public void onUpdateSuccess() throws RemoteException {
            InstructionManager.this.service.logger.logDebugMessage("ib", "need sync instruction again");
            InstructionManager.this.needSyncDk = false;
            promise.resolve(null);
          }

          @Override
          public void onUpdateError(KPPException e) throws RemoteException {
            promise.reject(e);
          }
        });
    } catch (Exception e) {
      promise.reject(e);
    }
    return promise;
  }
}
