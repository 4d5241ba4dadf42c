/*
 * Shows the calendar screen from CalendarActivity and, when a list item is clicked, opens Details
 * with the integer in column 0 of the current cursor row as the "ID" extra. On every start, the
 * launching intent's extras, which may be null, are passed to init.
 */
package com.miretra.myevents;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.miretra.api.FQUtils;
import com.miretra.api.OnListClickListener;
import com.miretra.api.components.CalendarActivity;

public class Calendar extends CalendarActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setAllOnListClickListener(new OnListClickListener(){
	    	@Override public void onItemClick(
	    			AdapterView<?> parent,
	    			View view, int position, long id) {
	    		Cursor c = getCursor();
	    		FQUtils.logEvent(Log.VERBOSE, "Calendar", "onItemClick", "" + c.getInt(0));
	            Intent i = new Intent(Calendar.this, Details.class);
                // The position and id arguments are ignored, so the ID comes only from the row the
                // cursor is on.
                i.putExtra("ID", c.getInt(0));
	            startActivity(i);
	        }
	    });
	}

	@Override
	public void onStart() {
		super.onStart();

		// init from the intent extras
		Bundle bundle = getIntent().getExtras();

		init(bundle);
	}

	@Override
    public void onDestroy(){
        super.onDestroy();
    }
}
