package com.garravel.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Registration exchanged between the TouchDown agent and this MDM client. The agent sends it
 * with isResponse 0 and names its service (agentPackageName/agentServiceClassName); the client
 * sets isResponse 1 and its clientName and sends it back through IMDMAgentService.doRegister.
 */
public class RegisterRequest implements Parcelable
{
	public String agentPackageName;
	public String agentServiceClassName;
	public String clientName;
	public int isResponse;

	public RegisterRequest()
	{
	}

	/**
	 * Reads in exactly the order writeToParcel writes. Reordering one side alone shifts every
	 * later field on the receiving end.
	 */
	private RegisterRequest(Parcel in)
	{
		agentPackageName = in.readString();
		agentServiceClassName = in.readString();
		clientName = in.readString();
		isResponse = in.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/** Layout: the three strings in field order, then isResponse as int. */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(agentPackageName);
		dest.writeString(agentServiceClassName);
		dest.writeString(clientName);
		dest.writeInt(isResponse);
	}

	/**
	 * The AIDL stubs rebuild a received RegisterRequest through this field, so it must stay
	 * public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<RegisterRequest> CREATOR = new Parcelable.Creator<RegisterRequest>()
	{
		@Override
		public RegisterRequest createFromParcel(Parcel source)
		{
			return new RegisterRequest(source);
		}

		@Override
		public RegisterRequest[] newArray(int size)
		{
			return new RegisterRequest[size];
		}
	};
}
