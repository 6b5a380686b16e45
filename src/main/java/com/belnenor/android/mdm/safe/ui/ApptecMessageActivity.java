/*
 * Shows the messages held by the bound remote service in a list and keeps the list current by
 * polling. onResume starts a Handler loop and also does the refresh, and the loop's Runnable calls
 * onResume again every 500 ms. The list is rebuilt only when the service's "lastMessageDataUpdate"
 * preference changes or after onPause has emptied the adapter. Tapping a row opens a dialog with
 * the message, marks it seen through the service and reloads the list.
 */
package com.belnenor.android.mdm.safe.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnenor.android.mdm.safe.R;
import com.belnenor.android.mdm.safe.aidl.IApptecClientServiceRemote;
import com.belnenor.android.mdm.safe.lib.Message;
import com.belnenor.android.mdm.safe.ui.helper.MessageListAdapter;
import com.belnenor.android.mdm.safe.ui.helper.SharedServiceBinder;

import java.util.List;

public class ApptecMessageActivity extends Activity
{
	/**
	 * Created in onResume and nulled in onPause; null means polling is stopped, which lets
	 * onResume start the loop once per resume.
	 */
	private Handler mHandler;
	private Runnable mRunnable;
	/**
	 * Polling period of the refresh loop, in milliseconds.
	 */
	private int updateViewInterval = 500;
	/**
	 * Service timestamp the list was last built from; it starts at 0, so the first differing value
	 * forces a load.
	 */
	private long lastMessageDataUpdate = 0;
	/**
	 * Set by onPause after it empties the adapter, so the next refresh rebuilds even when the
	 * timestamp has not moved.
	 */
	private boolean adapterReseted = false;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);
		context = this;

		mRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Reuses onResume as the refresh step; mHandler is already set there, so onResume
				// does not post again, and the next line keeps the loop going.
				onResume();
				mHandler.postDelayed(mRunnable, updateViewInterval);
			}
		};

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		if(mHandler != null)
		{
			// Drops the pending refresh so no poll runs while paused.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		
		ListView statusList = (ListView)findViewById(R.id.messagelist);
		
		if(statusList != null)
		{
			MessageListAdapter adapter = (MessageListAdapter)statusList.getAdapter();
			if(adapter != null)
			{
				adapter.removeAll();
				adapter.notifyDataSetChanged();       
			}
			
			adapterReseted = true;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(mHandler == null)
		{
			mHandler = new Handler();
			mHandler.postDelayed(mRunnable, updateViewInterval);
		}

		IApptecClientServiceRemote binder = SharedServiceBinder.getBinder();
		if(binder == null)
		{
			Log.d("BelneNor: status activity", "binder is null");
		}
		else
		{
			try
			{
				String lastMessageDataUpdateString = binder.getPreference("lastMessageDataUpdate", "-1");

				// A non-numeric value throws here, and the catch below logs it and skips this
				// refresh.
				long lastMessageDataUpdateTmp = Long.parseLong(lastMessageDataUpdateString);

				// Example: the stored value is 0 and the service returns "42", so the list is
				// rebuilt and 42 is stored; if the next poll returns "42" again, nothing happens
				// until the value changes or adapterReseted is set.
				if(lastMessageDataUpdateTmp != lastMessageDataUpdate || adapterReseted)
				{
					ListView messageList = (ListView)findViewById(R.id.messagelist);

					MessageListAdapter adapter = (MessageListAdapter)messageList.getAdapter();

					// On the first refresh after onCreate the adapter and click listener are
					// attached here once.
					if(adapter == null)
					{
						adapter = new MessageListAdapter(this, R.id.messagelist, R.drawable.msg_new, R.drawable.msg);
						messageList.setAdapter(adapter);
						populateListViewAdapter(adapter);
						messageList.setOnItemClickListener(new messageClickListener());
					}

					populateListViewAdapter(adapter);
					adapter.notifyDataSetChanged();
					
					adapterReseted = false;

					// -1 means the preference was absent; it is never stored, so
					// lastMessageDataUpdate keeps its earlier value.
					if(lastMessageDataUpdateTmp != -1)
					{
						lastMessageDataUpdate = lastMessageDataUpdateTmp;
					}
				}
			}
			catch(Exception e)
			{
				Log.e("BelneNor: status activity", e.getMessage() + " ");
			}


		}
	}

	public class MessageDialog
	{
		/**
		 * Reads "date", "subject" and "text" from the Bundle; the title puts the date on a second
		 * line under the subject, and the single button just cancels the dialog.
		 */
		public AlertDialog createDialog(Bundle data, Context context)
		{
			String date = data.getString("date");
			String subject = data.getString("subject");
			String text = data.getString("text");

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setMessage(text)
					.setPositiveButton("close message", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});

			builder.setTitle("Subject: " + subject + "\n" + date);

			return builder.create();
		}
	}

	/**
	 * Clears the adapter first, so it holds only this call's result. Without a binder a single
	 * placeholder with id -1 is shown. A null list leaves the adapter empty, null entries are
	 * skipped, and a RemoteException keeps whatever was added before it.
	 */
	private void populateListViewAdapter(MessageListAdapter adapter)
	{
		adapter.removeAll();

		IApptecClientServiceRemote binder = SharedServiceBinder.getBinder();
		if(binder == null)
		{
			Message m = new Message(-1, "No Messages", "", "", true);
			adapter.add(m);
		}
		else
		{
			try
			{
				List<Message> data = binder.getAllMessagesSerialized();
				if(data != null)
				{
					for(Message msg : data)
					{
						if(msg != null)
						{
							adapter.add(msg);
						}
					}

					adapter.notifyDataSetChanged();
				}
				else
				{
					Log.d("BelneNor: error", "no policy status information available");
				}
			}
			catch(RemoteException e)
			{
				e.printStackTrace();  
			}
		}
	}

	private class messageClickListener implements AdapterView.OnItemClickListener
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			ListView listView = (ListView)parent;
			MessageListAdapter listAdapter = (MessageListAdapter)listView.getAdapter();
			Message msg = listAdapter.getItem(position);

			if(msg != null)
			{
				Bundle args = new Bundle();
				args.putString("date", msg.date);
				args.putString("text", msg.text);
				args.putString("subject", msg.subject);

				//create the dialog
				MessageDialog md = new MessageDialog();
				AlertDialog ad = md.createDialog(args, context);
				ad.show();

				// Only unseen messages are reported, so tapping a read message makes no service
				// call.
				if(msg.seen == false)
				{
					//mark message as read
					IApptecClientServiceRemote binder = SharedServiceBinder.getBinder();
					if(binder != null)
					{
						try
						{
							binder.markMessageAsSeen(msg.messageId);
						}
						catch(RemoteException e)
						{
							e.printStackTrace();
						}
					}
				}
				
				ListView statusList = (ListView)findViewById(R.id.messagelist);
				MessageListAdapter adapter = (MessageListAdapter)statusList.getAdapter();
				
				// Reloads from the service so the row reflects the seen state the service now
				// reports.
				populateListViewAdapter(adapter);
				adapter.notifyDataSetChanged();
			}

		}
	}
}
