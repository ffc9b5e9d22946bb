/*
 * Bundles a context and an InitParam, both fixed at construction, with a callback for the
 * InitResult. The callback is assigned afterwards and stays null until then.
 */
package app.telteno.wrapper.core.task;

import android.content.Context;

import app.telteno.wrapper.core.result.InitResult;
import app.telteno.wrapper.core.result.ResultCallback;

/**
 * Initialises the wrapper for a context.
 */
public class InitTask {
    public final Context context;
    public final InitParam param;
    public ResultCallback<InitResult> callback;

    public InitTask(Context context, InitParam param) {
        this.context = context;
        this.param = param;
    }
}
