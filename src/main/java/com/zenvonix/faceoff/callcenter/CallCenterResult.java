/*
 * Wraps one ResultCode so it can travel between activities as a Parcelable intent extra.
 * writeToParcel stores the enum as a Serializable, and CREATOR rebuilds it through the Parcel
 * constructor. Each ResultCode pairs the number used as the activity result code with the message
 * shown in the status view.
 */
package com.zenvonix.faceoff.callcenter;

import android.os.Parcel;
import android.os.Parcelable;

public class CallCenterResult implements Parcelable {

    private ResultCode resultCode;

    public CallCenterResult(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public CallCenterResult(Parcel in) {
        // Reads the single value that writeToParcel writes; the two must stay in the same order if
        // more fields are added.
        resultCode = (ResultCode) in.readSerializable();
    }

    public static final Creator<CallCenterResult> CREATOR = new Creator<CallCenterResult>() {
        @Override
        public CallCenterResult createFromParcel(Parcel in) {
            return new CallCenterResult(in);
        }

        @Override
        public CallCenterResult[] newArray(int size) {
            return new CallCenterResult[size];
        }
    };

    public ResultCode getResultCode() {
        return resultCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(resultCode);
    }

    /**
     * The codes are not contiguous and are compared by number, so existing numbers must not
     * change. ERROR has a null message, so getMessage can return null.
     */
    public enum ResultCode {
        SUCCESS(111, "Successfully connected to call center"),
        DISCONNECTED(112, "Disconnected"),
        ERROR(118, null),
        LICENSE_FAILED(119, "Faceoff is not licensed"),
        INVALID_CNIC_NUMBER(120, "Invalid CNIC number"),
        EMPTY_NAME(121, "Person name cannot be empty"),
        REQUEST_CREATION_FAILED(123, "Could not create a call request for server"),
        CONNECTION_REQUEST_FAILED(124, "Failed to connect to call service"),
        EMPTY_SERVER_RESPONSE(127, "Server response is empty"),
        NO_INTERNET_CONNECTIVITY(131, "No internet connectivity"),
        PERMISSIONS_NOT_GRANTED(132, "Permission not granted"),
        ROOM_URL_NOT_FOUND(133, "Room URL not found"),
        INCORRECT_ROOM_ID(134, "Incorrect room ID");

        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        ResultCode(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
