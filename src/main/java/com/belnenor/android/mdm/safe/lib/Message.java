package com.belnenor.android.mdm.safe.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A server message (command CK004) as shown in the Messages tab. Travels over
 * IApptecClientServiceRemote.getAllMessagesSerialized as a typed list.
 */
public class Message implements Parcelable
{
	public int messageId;
	public String subject;
	public String text;
	public String date;
	public boolean seen;

	public Message(int messageId, String subject, String text, String date, boolean seen)
	{
		this.messageId = messageId;
		this.subject = subject;
		this.text = text;
		this.date = date;
		this.seen = seen;
	}

	private Message(Parcel in)
	{
		messageId = in.readInt();
		subject = in.readString();
		text = in.readString();
		date = in.readString();
		// Any nonzero int reads as true. writeToParcel writes only 1 or 0.
		seen = (in.readInt() != 0);
	}

	@Override
	public int describeContents()
	{
		// 0: the contents hold no file descriptors.
		return 0;
	}

	/** Layout: id, subject, text, date, seen as 1 or 0; the private constructor reads the same order. */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// A Parcel carries no field names. Adding or reordering a field needs the same change in
		// the private constructor, or every later field is read shifted.
		dest.writeInt(messageId);
		dest.writeString(subject);
		dest.writeString(text);
		dest.writeString(date);
		dest.writeInt(seen ? 1 : 0);
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>()
	{
		@Override
		public Message createFromParcel(Parcel source)
		{
			return new Message(source);
		}

		@Override
		public Message[] newArray(int size)
		{
			return new Message[size];
		}
	};
}
