/*
 * Hands the vehicle's SK begin reply to parseSkBegin, which stores the session key; a parse error
 * fails the promise.
 */
package app.dorletec;

import kpp.callback.Mapper;

public class SkBeginResultCallback implements Mapper<byte[], Void> {
    public final SkBeginAction action;
    public SkBeginResultCallback(SkBeginAction skBeginAction) {
        action = skBeginAction;
    }
    @Override
    public Void onSuccess(byte[] data) throws Exception {
        action.owner.parseSkBegin(data);
        return null;
    }
}
