/*
 * Stand-in for OpenVPN for Android's remote API class de.blinkt.openvpn.api.APIVpnProfile (a VPN
 * profile as the other app lists it). Not the real library.
 */
package de.blinkt.openvpn.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels the UUID, the name, then the editable flag as 1 or 0, and createFromParcel reads them
 * back in that order.
 */
public class APIVpnProfile implements Parcelable {

    public final String mUUID;
    public final String mName;
    public final boolean mUserEditable;

    public APIVpnProfile(String uuid, String name, boolean userEditable) {
        mUUID = uuid;
        mName = name;
        mUserEditable = userEditable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUUID);
        dest.writeString(mName);
        dest.writeInt(mUserEditable ? 1 : 0);
    }

    public static final Parcelable.Creator<APIVpnProfile> CREATOR = new Parcelable.Creator<APIVpnProfile>() {
        public APIVpnProfile createFromParcel(Parcel in) {
            return new APIVpnProfile(in.readString(), in.readString(), in.readInt() != 0);
        }

        public APIVpnProfile[] newArray(int size) {
            return new APIVpnProfile[size];
        }
    };
}
