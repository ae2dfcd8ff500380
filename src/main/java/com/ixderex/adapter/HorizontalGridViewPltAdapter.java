package com.ixderex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;

import com.ixderex.data.SpClassPoint;
import com.ixderex.phonecut.R;
import com.ixderex.view.DrawModelPagePltView;

import java.util.Collections;
import java.util.List;

/**
 * One item per part of a template. Every part is drawn in the whole template's extent, so all
 * items share one scale and each part sits where it lies in the template. A selected part gets
 * a coloured frame. The list is kept, not copied: the screen flips getSelect() and then calls
 * notifyDataSetChanged().
 */
public class HorizontalGridViewPltAdapter extends BaseAdapter {
    private Context mContext;
    private List<SpClassPoint> spClassPoints;
    private int maxX;
    private int maxY;
    private int itemWidth;
    private int itemHeight;

    public HorizontalGridViewPltAdapter(Context context, List<SpClassPoint> spClassPoints, int maxX, int maxY,
                                        int itemWidth, int itemHeight) {
        this.mContext = context;
        this.spClassPoints = spClassPoints;
        this.maxX = maxX;
        this.maxY = maxY;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    @Override
    public int getCount() {
        return spClassPoints.size();
    }

    @Override
    public Object getItem(int position) {
        return spClassPoints.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_plt_part, parent, false);
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
        }
        SpClassPoint spClassPoint = spClassPoints.get(position);
        DrawModelPagePltView partView = (DrawModelPagePltView) convertView.findViewById(R.id.plt_part);
        partView.init(mContext, Collections.singletonList(spClassPoint), maxX, maxY, false);
        convertView.setBackgroundColor(ContextCompat.getColor(mContext,
                spClassPoint.getSelect() ? R.color.button_inputed : R.color.line));
        return convertView;
    }
}
