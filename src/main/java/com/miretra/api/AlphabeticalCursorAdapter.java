/*
 * Shows the rows of a cursor in a list, with a header row before each group of titles that share a
 * first character, and serves as the list's section indexer for fast scrolling. An AlphabetIndexer
 * over the TITLE_PREF column gives each row a section. The constructor and changeCursor turn that
 * into three tables: the used sections in ascending order, the number of headers before each
 * section, and each header's list position. List positions count the headers, so they are mapped
 * to cursor rows by subtracting the section's offset plus one for its own header. Normal rows are
 * bound from the cursor; header rows are inflated from list_header.
 */
package com.miretra.api;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AlphabeticalCursorAdapter extends CursorAdapter implements SectionIndexer {
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_COUNT = 2;
	/**
	 * Used section indexes in ascending order; a section's index in this array equals its offset.
	 */
	private int[] usedSectionNumbers;
	/**
	 * Section to list position of its header, once the constructor has shifted it.
	 */
	private Map<Integer, Integer> sectionToPosition;
	/**
	 * Section to the number of headers before it.
	 */
	private Map<Integer, Integer> sectionToOffset;
	private AlphabetIndexer indexer;
	private LayoutInflater mInflater;
	private int mTitleIdx, mNidIdx, mThumbNailIdx, mLayoutId;

	public AlphabeticalCursorAdapter(Context context, Cursor c, int layout) {
		super(context, c);
		// Sections are this string's characters in order: the quote is 0, the digits 1 to 10, and
		// A to Z 11 to 36.
		indexer = new AlphabetIndexer(c, 
			c.getColumnIndex(Constants.TITLE_PREF), 
			"\"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		sectionToPosition = new TreeMap<Integer, Integer>();
		sectionToOffset = new HashMap<Integer, Integer>();
		int sections = 0;

		// Walking from the last row to the first leaves each section mapped to its first row:
		// Apple, Avocado, Banana give {11:0, 12:2}.
		for (int i = super.getCount() - 1; i >= 0; i--) {
			sectionToPosition.put(indexer.getSectionForPosition(i), i);
		}

		// TreeMap keys come out ascending, so the offsets count 0, 1, 2; the example gets {11:0,
		// 12:1}.
		usedSectionNumbers = new int[sectionToPosition.keySet().size()];
		for (Integer i : sectionToPosition.keySet()) {
			sectionToOffset.put(i, sections);
			usedSectionNumbers[sections] = i;
			sections++;
		}
		// Adding the offset moves each first row past the headers before it: {11:0, 12:3}, so the
		// list reads header A, Apple, Avocado, header B, Banana.
		for (Integer i : sectionToPosition.keySet()) {
			sectionToPosition.put(i, sectionToPosition.get(i) + sectionToOffset.get(i));
		} 
		mNidIdx = c.getColumnIndex("_id");
		mTitleIdx = c.getColumnIndex(Constants.TITLE_PREF);
		mThumbNailIdx = c.getColumnIndex("THUMBNAIL");
		mLayoutId = layout;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ImageView tnImg = (ImageView) view.findViewById(R.id.show_row_col1);
		TextView title = (TextView) view.findViewById(R.id.show_row_col2);
		TextView stage = (TextView) view.findViewById(R.id.show_row_col3);
		TextView date = (TextView) view.findViewById(R.id.show_row_col4);
		final int nid = cursor.getInt(mNidIdx);
		final String tn = cursor.getString(mThumbNailIdx);

		String showDateFmt = "";
		String format = Constants.APP_CONTEXT.getString(R.string.date_format);
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		// START holds epoch milliseconds as text; a non-numeric value throws NumberFormatException
		// here.
		long showTime = Long.parseLong(cursor.getString(
			cursor.getColumnIndex("START")));
		Date showDate = new Date(showTime);
		showDateFmt = dateFormat.format(showDate);
		FQUtils.logEvent(Log.WARN, "FQDBAdapter", 
			"bindView", "CALENDAR date(" + nid + "): " + 
			cursor.getString(cursor.getColumnIndex("START")) + 
			" - " + dateFormat.format(showDate));

		if (title != null) {
			title.setText(cursor.getString(mTitleIdx));
		}

		if (stage != null) {
			stage.setText(cursor.getString(cursor.getColumnIndex("VENUE_TITLE")));
		}


		if (date != null) {
			date.setText(showDateFmt);
		}

		if (tnImg != null) {
            // The bitmap is loaded off the UI thread. setImageBitmap has to run on the view's
            // thread, hence the post. The tag names the row the view shows now, so a load for
            // an earlier row of a recycled view is dropped.
            tnImg.setTag(nid);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                	final Bitmap bitmap = ImageHelper.getThumbnailBitmap(tn, nid);
                    tnImg.post(new Runnable() {
                        public void run() {
                            if (Integer.valueOf(nid).equals(tnImg.getTag())) {
                                tnImg.setImageBitmap(bitmap);
                            }
                        }
                   });
               }
          });
          thread.start();
		}

	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(mLayoutId, null);
	}

	public int getCount() {
		// One extra position per used section: the example has 3 rows + 2 headers = 5.
		if (super.getCount() != 0) {
			return super.getCount() + usedSectionNumbers.length;
		} else {
			return 0;
		}
	}
	
	public Object getItem(int position) {
		if (getItemViewType(position) == TYPE_NORMAL) {
			// Position 4 is in section 12 with offset 1, so the cursor row is 4 - 1 - 1 = 2,
			// Banana; headers have no row and give null.
			return super.getItem(position - sectionToOffset.get(
				getSectionForPosition(position)) - 1);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		if (getItemViewType(position) == TYPE_NORMAL) {
			// The same cursor row as getItem.
			return super.getItemId(position - sectionToOffset.get(
				getSectionForPosition(position)) - 1);
		} else {
			return 0;
		}
	}

	public int getPositionForSection(int section) {
			
		int pos;

		// A section with no rows maps to the header of the next used section, or to getCount()
		// when none follows: in the example, section 0 gives 0 and section 13 gives 5.
		if (!sectionToOffset.containsKey(section)) {
		    int i = 0;
		    int maxLength = usedSectionNumbers.length;
		    
				while (i < maxLength) {
				if (section <= usedSectionNumbers[i]){
				    break;
				}
				i++;
			    }

			if (i == maxLength) {
				pos = getCount();
			} else {
				pos = indexer.getPositionForSection(
					usedSectionNumbers[i]);
				pos += sectionToOffset.get(usedSectionNumbers[i]);
			}
		} else {
		pos = indexer.getPositionForSection(section);
		pos += sectionToOffset.get(section);
		}
		return pos;
	}

	public int getSectionForPosition(int position) {
		int i = 0;
		int maxLength = usedSectionNumbers.length;

		// The result is the last used section whose header is at or before the position: position
		// 2 stops at header 3 with i = 1, giving section 11.
		while (i < maxLength) {
			if (position < sectionToPosition.get(
				usedSectionNumbers[i])) {
				break;
			}
			i++;
		}
		return usedSectionNumbers[i - 1];
	}

	public Object[] getSections() {
		return indexer.getSections();
	}

	public int getItemViewType(int position) {
		int type = TYPE_NORMAL;
		int section = getSectionForPosition(position);
		if (position == getPositionForSection(section)) {
			type = TYPE_HEADER;
		}
		return type;
	}

	/**
	 * Two view types let the list recycle headers and rows separately, so a header's convertView,
	 * when one is given, is a list_header view.
	 */
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		View v;
		
		if (viewType == TYPE_HEADER) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_header, 
					parent, false);
			}			
			TextView tv = (TextView) convertView.findViewById(R.id.header_text);
			// The section number indexes the indexer's section strings, so section 12 shows "B".
			tv.setText((String) getSections()[getSectionForPosition(position)]);
			v = convertView;
		} else {
			v = super.getView(position - sectionToOffset.get(
				getSectionForPosition(position)) - 1, 
				convertView, parent);
		}
		return v;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// false makes the list ask isEnabled for each position, which turns the headers off.
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public void changeCursor (Cursor c) {
		// The super call comes first, so super.getCount below counts the new cursor; the tables
		// are then rebuilt exactly as in the constructor.
		super.changeCursor(c);
		indexer = new AlphabetIndexer(c, 
			c.getColumnIndex(Constants.TITLE_PREF), 
			"\"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		sectionToPosition = new TreeMap<Integer, Integer>();
		sectionToOffset = new HashMap<Integer, Integer>();
		int sections = 0;

		for (int i = super.getCount() - 1; i >= 0; i--) {
			sectionToPosition.put(indexer.getSectionForPosition(i), i);
		}

		usedSectionNumbers = new int[sectionToPosition.keySet().size()];
		for (Integer i : sectionToPosition.keySet()) {
			sectionToOffset.put(i, sections);
			usedSectionNumbers[sections] = i;
			sections++;
		}
		for (Integer i : sectionToPosition.keySet()) {
			sectionToPosition.put(i, sectionToPosition.get(i) + 
				sectionToOffset.get(i));
		} 
	}
}
