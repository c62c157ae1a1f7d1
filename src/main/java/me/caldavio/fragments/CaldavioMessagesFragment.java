/*
 * Shows the conversation as a list. The adapter reads every row straight from the Thread model
 * singleton's message list, so the list redraws only when refreshAdapter or onAvatarLoaded calls
 * notifyDataSetChanged after that list changes. Rows from the current user use the outgoing layout
 * with an optional status label, and other rows use the incoming layout with an avatar from
 * AvatarManager. Message width is capped from the smaller screen side, so the cap is the same in
 * portrait and landscape.
 */
package me.caldavio.fragments;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextPaint;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.caldavio.R;
import me.caldavio.model.AvatarManager;
import me.caldavio.model.Thread;
import me.caldavio.model.User;

@SuppressWarnings("deprecation")
public class CaldavioMessagesFragment extends ListFragment implements AdapterView.OnItemClickListener,AvatarManager.AvatarLoadListener {
	/**
	 * Null until onActivityCreated runs.
	 */
	MyAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The constructor ignores the id argument.
		adapter = new MyAdapter(getActivity(), android.R.id.list);
		setListAdapter(adapter);

		getListView().setOnItemClickListener(this);
	}
	
	@Override
	public void onAvatarLoaded() {
		try {
			// Avatar loading may finish before onActivityCreated has created adapter, so a failure
			// here is ignored.
			adapter.notifyDataSetChanged();
		} catch (Exception ex) { }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		return inflater.inflate(R.layout.messages_fragment, container,false);
	}

	/**
	 * Requires onActivityCreated to have run, because adapter is created there.
	 */
	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}
	
	private class MyAdapter extends BaseAdapter {
		Context _context;

		public MyAdapter(Context context, int i) {
			_context = context;
		}

		@Override
		public int getCount() {
			// The count comes from the shared message list on every call, so rows always mirror
			// the current list.
			return Thread.getInstance().getMessages().size();
		}

		@Override
		public Object getItem(int position) {
			return Thread.getInstance().getMessages().get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, and convertView is not reused.
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Thread t = Thread.getInstance();
			String senderId = t.getMessages().get(position).getSender_id();

            Date dt = new Date();
            // A message without a timestamp is shown with the current time.
            if(Thread.getInstance().getMessages().get(position).getTimestamp() != null) {
                dt = Thread.getInstance().getMessages().get(position).getTimestamp();
            }

            SimpleDateFormat time_f = new SimpleDateFormat("HH:mm, dd MMM.");
            String time_s = time_f.format(dt);
	    	
	    	TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
	    	
	    	Point displaySize = getDisplaySize();

	    	int w_msg;
			
            // Own messages get more width. For example, a 720 px short side at density 2 gives 720
            // − 160 = 560 px for outgoing rows and 720 − 244 = 476 px for incoming rows.
            if (senderId.equals(User.getInstance().getId())) {
            	w_msg = Math.min(displaySize.x, displaySize.y) - dp(80);
            }
            else {
            	w_msg = Math.min(displaySize.x, displaySize.y) - dp(122);
            }

			View v;
			if (Thread.getInstance().getMessages().get(position).getSender_id().equals(User.getInstance().getId())) {
				v = inflater.inflate(R.layout.outgoing_message, parent, false);

				TextView statusView = (TextView) v.findViewById(R.id.status);
				
				int status = Thread.getInstance().getMessages().get(position).getStatus();
				
				// Only statuses 1 and 2 set text; any other value keeps the layout's default text.
				switch(status) {
				case 1 : statusView.setText("Доставлено"); break;
				case 2 : statusView.setText("Прочитано"); break;
				}
				
				try {
					// The status label shows only on the row holding the last seen or last sent
					// message. indexOf gives -1 when that message is not in the list, and any
					// exception hides the label.
					if(Thread.getInstance().getMessages().indexOf(Thread.getInstance().getLastSeen()) != position &&
							Thread.getInstance().getMessages().indexOf(Thread.getInstance().getLastSended()) != position) {
						statusView.setVisibility(View.GONE);
					}
					else {
						statusView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					statusView.setVisibility(View.GONE);
				}
			}
			else {
				v = inflater.inflate(R.layout.incoming_message, parent, false);
				((ImageView) v.findViewById(R.id.icon)).setImageBitmap(AvatarManager.getInstance().getAvatarForSender(senderId));
			}

			TextView msgView = (TextView) v.findViewById(R.id.msg);

			msgView.setMaxWidth(w_msg);
			msgView.setText(Thread.getInstance().getMessages().get(position).getText());

			TextView timeView = (TextView) v.findViewById(R.id.time);
			timeView.setText(time_s);
			
			return v;
		}

		
		/**
		 * Returns (0, 0) when no window manager or display is available, which makes the width
		 * caps negative.
		 */
		private Point getDisplaySize() {
			WindowManager windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
			Point size = new Point();
			if (windowManager != null) {
				Display display = windowManager.getDefaultDisplay();
				if (display != null) {
					display.getSize(size); 
				}
			}
			return size;
		}
		
		private int dp(float v) {
			// Rounds up; at density 1.5, dp(80) gives 120 px and dp(122) gives 183 px.
			return (int)Math.ceil(_context.getResources().getDisplayMetrics().density*v);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}
}
