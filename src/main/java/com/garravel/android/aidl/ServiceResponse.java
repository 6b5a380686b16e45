package com.garravel.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer to a call on the TouchDown MDM interfaces (IMDMClientService, IMDMAgentService).
 * Code 0 means OK, anything else is a failure; the message is for the log.
 */
public class ServiceResponse implements Parcelable
{
	private int mResponseCode;
	private String mResponseMessage;

	/**
	 * The message may be null, because Parcel.writeString and readString carry null across
	 * unchanged.
	 */
	public ServiceResponse(int code, String message)
	{
		mResponseCode = code;
		mResponseMessage = message;
	}

	private ServiceResponse(Parcel in)
	{
		mResponseCode = in.readInt();
		mResponseMessage = in.readString();
	}

	public int getResponseCode()
	{
		return mResponseCode;
	}

	public String getResponseMessage()
	{
		return mResponseMessage;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/** Layout: code as int, then the message string; the private constructor reads the same order. */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mResponseCode);
		dest.writeString(mResponseMessage);
	}

	/**
	 * Parcelable lookup needs this exact public static CREATOR field. newArray serves typed arrays
	 * of responses.
	 */
	public static final Parcelable.Creator<ServiceResponse> CREATOR = new Parcelable.Creator<ServiceResponse>()
	{
		@Override
		public ServiceResponse createFromParcel(Parcel source)
		{
			return new ServiceResponse(source);
		}

		@Override
		public ServiceResponse[] newArray(int size)
		{
			return new ServiceResponse[size];
		}
	};
}
