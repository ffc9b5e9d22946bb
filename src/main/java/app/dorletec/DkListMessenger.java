/*
 * Static callback that forwards DK id list and DK list results as Messages to the static handler,
 * with what codes 33 to 36 for id success, id failure, list success and list failure. The handler
 * must be assigned before any callback fires. The id list travels in the message's data bundle
 * under "dkIds", while the DK list and the exceptions travel in obj.
 */
package app.dorletec;

import android.os.Handler;
import android.os.Message;

import com.fennetix.kppsdkv2.digitalkey.callback.DKListCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import java.util.ArrayList;

public class DkListMessenger {
    public static Handler handler;
    public static DKListCallback dkListCallback = new DKListCallback() {
        @Override
        public void onGetDkIdListSuccess(ArrayList<String> dkIds) {
            Message msg = Message.obtain();
            msg.what = 33;
            msg.getData().putStringArrayList("dkIds", dkIds);
            handler.sendMessage(msg);
        }

        @Override
        public void onGetDkIdListFailure(KPPException exception) {
            Message msg = Message.obtain();
            msg.what = 34;
            msg.obj = exception;
            handler.sendMessage(msg);
        }

        @Override
        public void onGetDkListSuccess(ArrayList<String> dks) {
            Message msg = Message.obtain();
            msg.what = 35;
            msg.obj = dks;
            handler.sendMessage(msg);
        }

        @Override
        public void onGetDkListFailure(KPPException exception) {
            Message msg = Message.obtain();
            msg.what = 36;
            msg.obj = exception;
            handler.sendMessage(msg);
        }
    };
}
