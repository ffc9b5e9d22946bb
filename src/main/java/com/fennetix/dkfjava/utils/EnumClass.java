/*
 * Groups enums whose int codes go into native calls; DHAlgType and EcCurve are the argument types
 * of DkfBase.skGenBeginPack. In every enum here the code equals the declaration index, starting at
 * 0.
 */
package com.fennetix.dkfjava.utils;

public class EnumClass {


    public enum DHAlgType {
        ALG_DH(0),
        ALG_ECDH(1);

        public int value;

        private DHAlgType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum EcCurve {
        N_192(0),
        N_224(1),
        N_256(2),
        N_384(3),
        N_521(4);

        public int value;

        private EcCurve(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum kpp_dkf_vid_type {
        KPP_DKF_OWNER(0),
        KPP_DKF_SHARED(1);

        public int value;

        private kpp_dkf_vid_type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
