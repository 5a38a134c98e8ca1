/*
 * Feeds a grid of statistics in which each StatisticData entry expands into four consecutive
 * cells: a name, a count, a horizontal progress bar and a currency-formatted income. Each adapter
 * position maps to an entry by position / 4 and to a cell by position % 4. getItemViewType turns
 * that cell index into one of three view types, so recycled views are reused only for the same
 * kind of cell. getView either builds a fresh view for the cell's type or rebinds the recycled
 * one, filling the bar with the entry's share of the total count.
 */
package com.android.BuergerBus.dbAdapter;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.BuergerBus.fileOperations.elements.StatisticData;

import java.text.NumberFormat;
import java.util.ArrayList;

public class StatisticsAdapter extends BaseAdapter {
    
    private static final String TAG = "StatisticsAdapter";
    
    private ArrayList<StatisticData> mStats;
    private Context mContext;
    /**
     * Must equal the number of distinct type constants below, since Android expects every
     * getItemViewType result to be lower than getViewTypeCount.
     */
    private static final int TYPE_MAX_COUNT = 3;
    private static final int TYPE_TEXT_LEFT = 0;
    private static final int TYPE_TEXT_RIGHT = 1;
    private static final int TYPE_PROGRESS = 2;
    
    /**
     * Denominator for the progress percentages; when it is zero or negative no progress is set.
     */
    private int mTotalCount;
    
    public StatisticsAdapter(Context c, ArrayList<StatisticData> stats
    		, int totalCount) {
    	mContext = c;
    	
    	mStats = stats;
    	
    	mTotalCount = totalCount;
    	
    }

    // each statistic entry occupies four cells: name, count, progress bar, income
    public int getCount() {
        return mStats.size() * 4;
    }
    
    @Override
    public int getItemViewType(int position) {
        // For example, position 6 is entry 1, column 2, which is the progress bar.
        int itemColumn = position % 4;
        int type = 0;
        
        switch(itemColumn) {
            case 0:
                type = TYPE_TEXT_LEFT;
                break;
            case 1:
                type = TYPE_TEXT_RIGHT;
                break;
            case 2:
                type = TYPE_PROGRESS;
                break;
            case 3:
                // Count and income cells share a type, so a recycled count cell may come back as
                // an income cell; that is why getView resets both text and padding for either
                // column.
                type = TYPE_TEXT_RIGHT;
                break;
        }
        
        return type;
    }

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}


    /**
     * Cells are not exposed as items, so this returns null and getItemId returns 0.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new view for each cell, or update a recycled one
    public View getView(int position, View convertView, ViewGroup parent) {
    	View returnView = null;
    	
    	if(convertView == null) {
    		int type = this.getItemViewType(position);
    		switch(type) {
    		case TYPE_TEXT_LEFT:
                TextView textView1 = new TextView(mContext);
                textView1.setText((mStats.get(position / 4)).getItemType());
                textView1.setTextAppearance(mContext,
                		android.R.style.TextAppearance_Medium);
                returnView = textView1;
                break;
    		case TYPE_TEXT_RIGHT:
    			TextView textView2 = new TextView(mContext);
    			textView2.setGravity(Gravity.RIGHT);
    			int itemColumn = position % 4;
	            if(itemColumn == 1) {
	                textView2.setText(String.valueOf((mStats
	                		.get(position / 4)).getCount()));
	                // Right padding keeps the count from touching the progress bar in the next
	                // column.
	                textView2.setPadding(0, 0, 25, 0);
	            } else if(itemColumn == 3) {
	            	Log.v(TAG, "Create income: " + (mStats
	                		.get(position / 4)).getIncome());
	                // Formats with the currency of the device's default locale.
	                textView2.setText(NumberFormat.getCurrencyInstance()
	                		.format((mStats
	                		.get(position / 4)).getIncome()));
	                textView2.setPadding(0, 0, 0, 0);
	            }
    			// The text appearance is set only on creation; recycled views keep it because they
    			// were created for the same type.
    			textView2.setTextAppearance(mContext,
                		android.R.style.TextAppearance_Medium);
                returnView = textView2;
    			break;
    		case TYPE_PROGRESS:
    			ProgressBar progress = new ProgressBar(mContext, null,
    					android.R.attr.progressBarStyleHorizontal);
    			// Guards the division below against a zero total.
    			if(mTotalCount > 0) {    				
    				// Multiplies before dividing because the arithmetic is integer: a count of 3
    				// out of 8 gives 300 / 8 = 37, while 3 / 8 * 100 would give 0.
    				progress.setProgress(100 * ((mStats
    	                        .get(position / 4)).getCount())
    	                        / mTotalCount);
    			}
                returnView = progress;
    			break;
    		}
    	} else {
    		int type = this.getItemViewType(position);
    		switch(type) {
    		case TYPE_TEXT_LEFT:
                // The cast holds because Android passes only a convertView that was created for
                // the same view type.
                TextView textView1 = (TextView) convertView;
                textView1.setText((mStats.get(position / 4)).getItemType());
                returnView = textView1;
                break;
    		case TYPE_TEXT_RIGHT:
    			TextView textView2 = (TextView) convertView;
    			int itemColumn = position % 4;
	            if(itemColumn == 1) {
	                textView2.setText(String.valueOf((mStats
	                		.get(position / 4)).getCount()));
	                textView2.setPadding(0, 0, 25, 0);
	            } else if(itemColumn == 3) {
	                textView2.setText(NumberFormat.getCurrencyInstance()
	                		.format((mStats
	                    .get(position / 4)).getIncome()));
	                textView2.setPadding(0, 0, 0, 0);
	            }
                returnView = textView2;
    			break;
    		case TYPE_PROGRESS:
    			ProgressBar progress = (ProgressBar) convertView;
    			if(mTotalCount > 0) {
                    progress.setProgress(100 * ((mStats
                            .get(position / 4)).getCount())
                            / mTotalCount);
    			}
                returnView = progress;
    			break;
    		}
    	}
    	
        return returnView;
    }
    

}
