/*
 * Exception that carries an integer error code and a text description, and can cross Android
 * process boundaries as a Parcelable. writeToParcel and CREATOR move the whole object through Java
 * serialisation, so code, description, cause and stack trace travel together. The remaining
 * members are int constants naming each error code the SDK reports: small values for internal
 * states and seven- or eight-digit public codes grouped by feature. Callers compare getCode()
 * against these constants.
 */
package com.fennetix.kppsdkv2.digitalkey.exception;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class is used to define exception types and error details
 */
public class KPPException extends Exception implements Parcelable {

    public int code;
    public String description;

    /**
     * The description is stored only in its own field and not passed to the superclass, so
     * getMessage() returns null for exceptions built this way.
     */
    public KPPException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Passing the cause to super makes getMessage() return the cause's toString(), or null for a
     * null cause, independent of description.
     */
    public KPPException(int code, String description, Throwable throwable) {
        super(throwable);
        this.code = code;
        this.description = description;
    }

    /**
     * Reads an int code, a string description and then an array that must be present and hold only
     * StackTraceElement entries; a missing array fails on its length and any other element type
     * fails the cast.
     */
    public KPPException(Parcel in) {
        this.code = in.readInt();
        this.description = in.readString();
        Object[] stack = in.readArray(KPPException.class.getClassLoader());
        StackTraceElement[] newStack = new StackTraceElement[stack.length];
        for (int i = 0; i < stack.length; i++) {
            newStack[i] = (StackTraceElement) stack[i];
        }
        this.setStackTrace(newStack);
    }

    public static final Creator<KPPException> CREATOR = new Creator<KPPException>() {
        @Override
        public KPPException createFromParcel(Parcel in) {
            // Reverses writeToParcel by deserialising the exception, so the parcel must hold the
            // serialised object that writeToParcel wrote.
            return (KPPException) in.readSerializable();
        }

        @Override
        public KPPException[] newArray(int size) {
            return new KPPException[size];
        }
    };

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Shows only code and description; the cause and stack trace are left out, so log them
        // separately when needed.
        return "KPPException { " +
                "code=" + code +
                ", description='" + description + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Throwable implements Serializable, so this object and its cause chain are written as one
        // serialised value.
        dest.writeSerializable(this);
    }


    //SDK Internal exception start

    public static final int INVALID_SESSION_ID = 20;
    /**
     * Internal codes 20 to 22 lie far below the public seven- and eight-digit codes, so the ranges
     * cannot collide.
     */
    public static final int BAD_HEART_TIME = 21;
    public static final int KEEP_SK_FAILED = 22;

    /**
     * Written in hex: 0xFF is 255, still below every public code.
     */
    public static final int ERROR_ROOT_CAUSE = 0xFF;

    /**
     * In decimal NEED_SYNC_INSTRUCTION is 513, NOT_BIND 514, BAD_STATE 515 and
     * ERROR_INSTALL_DK_FAIL 770.
     */
    public static final int NOT_BIND = 0X0202;
    public static final int BAD_STATE = 0X0203;
    public static final int NEED_SYNC_INSTRUCTION = 0X0201;

    public static final int ERROR_INSTALL_DK_FAIL = 0X0302;
    //SDK Internal exception end

    //SDK init exception start
    public static final int SDK_INIT_ERROR = 1001001;
    /**
     * Public codes follow family × 1,000,000 + group × 1000 + item; for example SDK_NOT_LOGIN
     * 1001002 is family 1, group 1, item 2.
     */
    public static final int SDK_NOT_LOGIN = 1001002;

    public static final int PARSE_CA_ERROR = 1002001;
    public static final int VERIFY_CA_ERROR = 1002002;
    public static final int INSTALL_CA_ERROR = 1002003;

    public static final int UID_IS_NULL = 2001001;
    public static final int MOBILE_IS_NULL = 2001002;
    public static final int TYPE_INVALID = 2001003;

    public static final int VERIFY_FINGERPRINT_ERROR = 2002001;
    public static final int USER_CANCELED = 2002002;
    public static final int NOT_BIND_FINGERPRINT = 2002003;
    /**
     * Item numbers are not always contiguous: group 2002 defines no item 4, so 2002004 has no
     * constant.
     */
    public static final int NOT_SUPPORT_FINGERPRINT = 2002005;
    public static final int AUTHENTICATE_IS_BUSY = 2002006;
    public static final int DIFFERENT_NEW_PASSWORDS = 2002007;

    public static final int PARSR_DKD_CERT_ERROR = 2003001;
    public static final int INSTALL_DKD_CERT_ERROR = 2003002;

    public static final int UAUTH_ERROR = 2004001;

    public static final int NOT_IMPL_INTERFACE = 2005001;

    //SDK init exception end

    //Digital key exception start
    public static final int DKD_NOT_EXISTS = 3001001;
    /**
     * Family 3 groups 1 to 5 each start again at item 1, so a code is identified only by its full
     * value, never by its item part.
     */
    public static final int DK_ID_LIST_IS_NULL = 3002001;
    public static final int DK_ID_LENGTH_ERROR = 3002002;
    public static final int DK_ID_CHECK_ERROR = 3002003;
    public static final int DK_ERROR = 3003001;
    public static final int DK_INVALID = 3004001;
    public static final int DK_HASH_INVALID = 3004002;
    public static final int DK_VERIFY_ERROR = 3004003;
    public static final int DKD_NOT_FOUND = 3004004;
    public static final int DKV_NOT_FOUND = 3004005;
    public static final int DELETE_DKV_ERROR = 3004006;
    public static final int DELETE_DKV_LIST_ERROR = 3004007;
    public static final int WRITE_DK_ERROR = 3004008;
    public static final int ADD_DK_LIST_ERROR = 3004009;
    public static final int ADD_VIN_LIST_ERROR = 3004010;
    public static final int ADD_DK_ID_LIST_ERROR = 3004011;
    public static final int ADD_DK_ID_VID_LIST_ERROR = 3004012;
    public static final int INSTALL_DKV_ERROR = 3004013;

    public static final int NOT_IMPL_DK_INTERFACE = 3005001;

    //Digital key exception end

    //Sharing exception start
    public static final int SHARED_VIN_LENGTH_ERROR = 4001001;
    /**
     * Sharing (family 4) and revocation (family 5) use the same group and item layout, so
     * SHARED_SIGN_FAILED 4003001 and REVOKE_SIGN_FAILED 5003001 differ only by family.
     */
    public static final int SHARED_TYPE_ERROR = 4001002;
    public static final int SHARED_NEED_UPDATE_DKD = 4002001;
    public static final int SHARED_SIGN_FAILED = 4003001;
    //Sharing exception end

    //Revocation of shared exception start
    public static final int REVOKE_VIN_LENGTH_ERROR = 5001001;
    public static final int REVOKE_TYPE_ERROR = 5001002;
    public static final int REVOKE_NEED_UPDATE_DKD = 5002001;
    public static final int REVOKE_SIGN_FAILED = 5003001;
    //Revocation of shared exception end

    //Forward exception start
    public static final int FORWARD_DATA_ERROR = 6001001;
    public static final int FORWARD_TIME_OUT = 6002001;
    //Forward exception end

    //Control interface exception start
    //DKV write exception start
    public static final int DKV_PARAM_ERROR = 7001001;
    /**
     * Family 7 covers the control interface across groups 1 to 16; app-side and vehicle-side steps
     * get adjacent groups, such as 7004 and 7005 for SkBegin or 7006 and 7007 for SkEnd.
     */
    public static final int DKV_SSC_INVALID = 7001002;
    public static final int DKV_WRITE_ERROR = 7001003;
    //DKV write exception end


    //Export exception start
    public static final int DK_ID_NOT_FOUND = 7002001;
    public static final int GEN_DK_NAME_ERROR = 7002002;
    /**
     * Similar names do not share values: DK_NOT_FOUND is 7002003, DKD_NOT_FOUND 3004004 and
     * DK_NOT_EXIST 10008001, so match the exact constant.
     */
    public static final int DK_NOT_FOUND = 7002003;
    public static final int EXPORT_DKV_NOT_FOUND = 7002004;
    public static final int DKV_HASH_ERROR = 7002005;
    public static final int EXPORT_DKD_PACKAGE_ERROR = 7002006;

    public static final int EXPORT_DKD_ERROR = 7002007;
    public static final int EXPROT_DKD_NOT_FOUND = 7002008;
    //Export exception end

    //Vehicle verification exception start
    public static final int CERTIFY_V_BAD_PARAM = 7003001;
    public static final int CERTIFY_V_VERIFY_ERROR = 7003002;
    public static final int CERTIFY_V_STATUS_ERROR = 7003003;
    public static final int CERTIFY_V_UNKNOWN_ERROR = 7003004;
    public static final int CERTIFY_V_INVALID_SSC = 7003005;
    public static final int CERTIFY_V_OUT_OF_MEMORY = 7003006;
    public static final int CERTIFY_V_BAD_DK_HASH = 7003007;
    public static final int CERTIFY_V_BAD_DKD_HASH = 7003008;
    // Vehicle verification exception end

    //SkBegin exception start
    public static final int SKBEGIN_BAD_PARAM = 7004001;
    public static final int SKBEGIN_OUT_OF_MEMORY = 7004002;
    //SkBegin exception end

    //Vehicle SkBegin exception start
    public static final int SKBEGIN_V_BAD_PARAM = 7005001;
    public static final int SKBEGIN_V_OUT_OF_MEMORY = 7005002;
    public static final int SKBEGIN_V_UNKNOWN_ERROR = 7005003;
    public static final int SKBEGIN_V_INVALID_SSC = 7005004;
    //Vehicle SkBegin exception end

    //SkEnd exception start
    public static final int SKEND_BAD_PARAM = 7006001;
    public static final int SKEND_OUT_OF_MEMORY = 7006002;
    //SkEnd exception end

    //Vehicle SkEnd exception start
    public static final int SKEND_V_BAD_PARAM = 7007001;
    public static final int SKEND_V_UNKNOWN_ERROR = 7007002;
    public static final int SKEND_V_INVALID_SSC = 7007003;
    public static final int SKEND_V_OUT_OF_MEMORY = 7007004;
    public static final int SKEND_V_VERIFY_ERROR = 7007005;
    public static final int SKEND_V_AUTHENTICATE_ERROR = 7007006;
    //Vehicle SkEnd exception end

    //Operation verification exception start
    public static final int VEHICLE_DKV_INVALID = 7008001;
    public static final int BAD_DK_ID = 7009001;
    public static final int BAD_DK_TIME = 7010001;
    public static final int BAD_SHARE_ID_TIME = 7011001;
    /**
     * Groups 8 to 13 of family 7 each hold a single item, giving values from 7008001 up to
     * 7013001.
     */
    public static final int SECURE_SESSION_REVOKED = 7012001;
    public static final int BAD_PERMISSION = 7013001;
    //Operation verification exception end

    //App operation overtime exception start
    public static final int TIME_OUT = 7014001;
    //App operation overtime exception end

    public static final int NO_BLE_CONNECT = 7015001;

    /**
     * INVALID_VIN is group 16, the last family-7 group defined.
     */
    public static final int INVALID_VIN = 7016001;

    //Control interface exception end

    // Heartbeat exception start
    public static final int HEART_BAD_PARAM = 8001001;
    /**
     * Heartbeat codes use group 1 for heartbeat and group 2 for vehicle heartbeat failures, the
     * same split family 9 uses for operation and vehicle operation codes.
     */
    public static final int HEART_OUT_OF_MEMORY = 8001002;
    public static final int HEART_STATUS_ERROR = 8001003;

    // Vehicle HeartBeat exception start
    public static final int HEART_V_BAD_PARAM = 8002001;
    public static final int HEART_V_UNKNOWN_ERROR = 8002002;
    public static final int HEART_V_INVALID_SSC = 8002003;
    public static final int HEART_V_OUT_OF_MEMORY = 8002004;

    // Operation exception start
    public static final int OPERATE_BAD_PARAM = 9001001;
    public static final int OPERATE_OUT_OF_MEMORY = 9001002;
    public static final int OPERATE_STATUS_ERROR = 9001003;
    public static final int OPERATE_BUSY = 9001004;

    // Vehicle operation exception start
    public static final int OPERATE_V_OUT_OF_MEMORY = 9002001;
    public static final int OPERATE_V_VEHICLE_OPERATION_ERROR = 9002002;
    public static final int OPERATE_V_BAD_PARAM = 9002003;
    public static final int OPERATE_V_INVALID_SSC = 9002004;
    public static final int OPERATE_V_UNKNOWN_ERROR = 9002005;

    // Vehicle time out
    public static final int OPERATE_V_TIME_OUT = 9003001;
    /**
     * Group 9003 holds the vehicle time-out section, items 1 to 4.
     */
    public static final int OPERATE_V_OPERATION_TIME_OUT = 9003002;
    public static final int OPERATE_V_INVALID_UART = 9003003;
    public static final int OPERATE_V_MCU_SUSPEND = 9003004;

    /**
     * From here codes have eight digits in family 10: BLE_NOT_SUPPORT is 10 × 1,000,000 + 1 × 1000
     * + 1 = 10001001, which still fits easily in an int.
     */
    public static final int BLE_NOT_SUPPORT = 10001001;
    public static final int BLE_NOT_OPEN = 10002001;
    public static final int GPS_NOT_OPEN = 10003001;
    public static final int NEED_PERMISSION_LOCATION = 10004001;
    /**
     * Group 10004 holds three items, unlike the single-item groups around it.
     */
    public static final int GPS_LOW_BATTERY_MODE = 10004002;
    public static final int ALREADY_DISCONNECT = 10004003;
    public static final int DESTROY_FAILED = 10005001;
    public static final int UNINITIALIZED = 10006001;
    public static final int NO_VALID_IMAGE = 10007001;

    /**
     * DK_NOT_EXIST (10008001) is the largest code here, well below the int limit of 2,147,483,647.
     */
    public static final int DK_NOT_EXIST = 10008001;
}
