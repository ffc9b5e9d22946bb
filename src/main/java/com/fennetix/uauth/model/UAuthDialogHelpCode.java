/*
 * Fixed integer codes from 1010 to 1025; as interface constants they are inlined into callers when
 * compiled.
 */
package com.fennetix.uauth.model;

public interface UAuthDialogHelpCode {
    int DISMISS_HINT                  = 1010;
    int PIN_BINDING_HINT              = 1011;
    int PIN_AUTHENTICATING_HINT       = 1012;
    int MIX_3_RELATED_CODE_I          = 1021;
    int MIX_3_RELATED_CODE_II         = 1022;
    int MIX_3_RELATED_CODE_III        = 1023;
    int SHOW_PREPARE_KEY_HINT         = 1024;
    int SHOW_PREPARE_KEY_RETRY_HINT   = 1025;
}
