/*
 * Renders Message objects as list rows: a seen or new icon beside the date, a shortened subject
 * and a one-line text preview. Items are kept in the adapter's own Vector, and getItem and
 * getCount read only that Vector, so rows show exactly what add, addAll, remove and removeAll put
 * there. The two icon resource ids come from the constructor, and each row picks one by the
 * message's seen flag.
 */
package com.belnenor.android.mdm.safe.ui.helper;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnenor.android.mdm.safe.lib.Message;

import java.util.Collection;
import java.util.Vector;

public class MessageListAdapter extends ArrayAdapter<Message> {
    /**
     * Backing store for every row; getItem and getCount read this instead of ArrayAdapter's
     * internal list.
     */
    private Vector<Message> data = new Vector<Message>();
    private int symbolMsgSeen;
    private int symbolMsgNew;

    public MessageListAdapter(Context context, int textViewResourceId, int symoblNew, int symbolSeen) {
        super(context, textViewResourceId);
        symbolMsgNew = symoblNew;
        symbolMsgSeen = symbolSeen;
    }

    /**
     * Builds a new view tree on every call and does not reuse convertView. The row is the icon
     * followed by a vertical block holding the date, the subject and the preview.
     */
    public View getView(int position, View convertView, ViewGroup parent){
        Message ps = getItem(position);
        Context c = parent.getContext();
        // horizontal container
        LinearLayout vl = new LinearLayout(c);
        vl.setOrientation(LinearLayout.HORIZONTAL);

        TextView date = new TextView(c);
        date.setTextColor(Color.parseColor("#ffffff"));
        date.setText(ps.date);

        LinearLayout mailDataContainer = new LinearLayout(c);
        mailDataContainer.setOrientation(LinearLayout.VERTICAL);

        ImageView iw = new ImageView(c);

        if(ps.seen){
            iw.setImageResource(symbolMsgSeen);
        }else{
            iw.setImageResource(symbolMsgNew);
        }

        LinearLayout mailTextContainer = new LinearLayout(c);
        mailTextContainer.setOrientation(LinearLayout.VERTICAL);

        TextView subject = new TextView(c);
        // A string longer than 33 characters is cut to its first 30 plus an ellipsis. A
        // 40-character subject shows 30 characters and " ...", while a 33-character subject is
        // shown whole.
        if(ps.subject.length() > 33)
            subject.setText(ps.subject.subSequence(0, 30) + " ...");
        else subject.setText(ps.subject);
        subject.setTextColor(Color.parseColor("#ffffff"));
        TextView text = new TextView(c);
        text.setTextColor(Color.parseColor("#ffffff"));
        String t;
        if(ps.text.length() > 33)
            t = ps.text.subSequence(0, 30) + "...";
        else t = ps.text;
        // The preview is then cut at its first newline, so "Hi\nthere" becomes "Hi ...". Because
        // this runs after the length cut, only a newline inside the kept part matters.
        int nlindex =  t.indexOf("\n");
        if(nlindex > -1)
            t = t.substring(0,nlindex) + " ...";
        text.setText(t);
        mailTextContainer.addView(subject);
        mailTextContainer.addView(text);

        mailDataContainer.addView(date);
        mailDataContainer.addView(mailTextContainer);

        vl.addView(iw);
        vl.addView(mailDataContainer);
        return vl;
    }

    public void remove(Message object){
        data.remove(object);
    }

    public void removeAll(){
        data.clear();
    }

    public Message getItem(int position){
        return data.get(position);
    }

    public int getCount(){
        return data.size();
    }

    /**
     * None of these mutators notify observers, so callers must call notifyDataSetChanged for the
     * list to redraw.
     */
    public void add(Message object){
        data.add(object);
    }

    public void addAll(Collection<? extends Message> collection){
        for(Message item : collection)
            data.add(item);
    }
}
