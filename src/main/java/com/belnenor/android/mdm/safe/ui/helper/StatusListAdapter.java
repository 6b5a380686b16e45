/*
 * Renders PolicyStatus entries as rows with an icon beside a title and a description. The entries
 * live in the adapter's own Vector, which getItem and getCount read. The icon is the status's
 * extra drawable when one is offered and loads, scaled to 40 dp square with 10 dp padding.
 * Otherwise the status's resource id is used, and it is sized to 40 dp only when no extra symbol
 * was offered.
 */
package com.belnenor.android.mdm.safe.ui.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnenor.android.mdm.safe.lib.PolicyStatus;

import java.util.Collection;
import java.util.Vector;

public class StatusListAdapter extends ArrayAdapter<PolicyStatus> {
    private Vector<PolicyStatus> data = new Vector<PolicyStatus>();

    public StatusListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public View getView(int position, View convertView, ViewGroup parent){
        PolicyStatus ps = getItem(position);
        Context c = parent.getContext();
        // horizontal container
        LinearLayout vl = new LinearLayout(c);
        vl.setOrientation(LinearLayout.HORIZONTAL);

        // ICON
        ImageView iw = new ImageView(c);

        // There are three cases. An extra symbol may be offered and loaded, it may be offered but
        // come back null, in which case the resource id is used at default size, or none may be
        // offered, in which case the resource id is used at 40 dp.
        if(ps.hasExtraSymbol(c)){
            Drawable d = ps.getExtraSymbol(c);
            if(d == null){
                iw.setImageResource(ps.sybmolId);
            }else{
                iw.setImageDrawable(d);
                // scale image
                iw.setScaleType(ImageView.ScaleType.FIT_XY);
                int size = dpToPx(40);
                // If the ImageView has no layout params yet, new square ones are created.
                // Otherwise the existing params are resized in place, and either way they are set
                // again.
                ViewGroup.LayoutParams lp = iw.getLayoutParams();
                if(lp == null)
                    lp = new ViewGroup.LayoutParams(size,size);
                else{
                    iw.getLayoutParams().height = size;
                    iw.getLayoutParams().width = size;
                }
                iw.setLayoutParams(lp);
                int pad = dpToPx(10);
                iw.setPadding(pad, pad, pad, pad);
            }
        }else{
            int size = dpToPx(40);
            ViewGroup.LayoutParams lp = iw.getLayoutParams();
            if(lp == null)
                lp = new ViewGroup.LayoutParams(size,size);
            else{
                iw.getLayoutParams().height = size;
                iw.getLayoutParams().width = size;
            }
            iw.setLayoutParams(lp);
            iw.setImageResource(ps.sybmolId);
        }


        vl.addView(iw);
        // vertical container
        LinearLayout hl = new LinearLayout(c);
        hl.setOrientation(LinearLayout.VERTICAL);

        // Label
        TextView pname = new TextView(c);
        pname.setText(ps.getTitle(c));
        pname.setTextColor(Color.parseColor("#ffffff"));
        // Description
        TextView pvalue = new TextView(c);
        pvalue.setTextColor(Color.parseColor("#ffffff"));
        pvalue.setText(ps.getDescription(c));

        hl.addView(pname);
        hl.addView(pvalue);
        vl.addView(hl);
        return vl;
    }

    /**
     * Converts dp using the screen's horizontal dpi against the 160 dpi baseline. With an xdpi of
     * 320, 40 dp gives round(40 × 2.0) = 80 px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    public void remove(PolicyStatus object){
        data.remove(object);
    }

    public void removeAll(){
        data.clear();
    }

    public PolicyStatus getItem(int position){
        return data.get(position);
    }

    public int getCount(){
        return data.size();
    }

    /**
     * These mutators change only the Vector and do not notify the list, so callers must trigger
     * the refresh themselves.
     */
    public void add(PolicyStatus object){
        data.add(object);
    }

    public void addAll(Collection<? extends PolicyStatus> collection){
        for(PolicyStatus item : collection)
            data.add(item);
    }
}
