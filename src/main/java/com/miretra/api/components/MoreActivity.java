/*
 * Shows a list of extra entries plus festival details, both loaded by two asynchronous queries
 * that report back to this activity through doAsyncCRUDCallback. The list query's cursor feeds a
 * SimpleCursorAdapter that stays open for the activity's lifetime. The festival cursor is read
 * once into two text views and then closed. Tapping a row copies its columns into an intent for
 * the app's web view activity. init must run before results arrive, because the callback sets the
 * adapter on the list view that init stores.
 */
package com.miretra.api.components;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUD.CRUD_ACTION;
import com.miretra.async.AsyncCRUD.QUERY_ID;
import com.miretra.async.AsyncCRUDCallback;

public class MoreActivity extends ListActivity implements
		AsyncCRUDCallback {

	/**
	 * Set in init; the list query's result is bound to it, and row clicks read back through its
	 * adapter.
	 */
	private ListView mMoreList;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FQUtils.writeToStats("view", "mobile", "more");
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        FQUtils.writeToStats("end", "mobile", "more");
    }
	
    public void init() {
		setContentView(R.layout.more_layout);		
		// Assigned before either query starts, so the list callback finds it already set.
		mMoreList = getListView();

		ContentValues cvDB = new ContentValues();		
		AsyncCRUD getMoreInfo = new AsyncCRUD(Constants.APP_CONTEXT, this, CRUD_ACTION.QUERY,
				QUERY_ID.GET_MORE_INFO, cvDB);
		getMoreInfo.run();
		
		// The app id is added to the same ContentValues object already given to the first query,
		// before the festival query is built.
		cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
		AsyncCRUD getFestival = new AsyncCRUD(Constants.APP_CONTEXT, this, CRUD_ACTION.QUERY,
				QUERY_ID.GET_FESTIVAL_INFO, cvDB);
		getFestival.run();

		TextView tvTitle = (TextView) findViewById(R.id.title);
		ImageView ivIcon = (ImageView) findViewById(R.id.title_icon);			
		tvTitle.setText(R.string.more_title);
		ivIcon.setVisibility(View.GONE);
		
		ImageView miretra = (ImageView) findViewById(R.id.lower_banner_image);
		miretra.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse("http://www.eventmaker.example/mobile-app/myeventapps"));
				startActivity(browserIntent);
			}});
	}
    
	@Override
	public void doAsyncCRUDCallback(QUERY_ID queryId, Cursor qryResult, ContentValues cv) {
		if (qryResult == null) {
			return;
		}
		else {
			// Done once for both cases; on an empty cursor this returns false, which the festival
			// branch covers with its row count check.
			qryResult.moveToFirst();
		}
		
		switch(queryId){
		
		case GET_MORE_INFO:

			// The activity then manages this cursor, so it stays open while the adapter shows it;
			// SimpleCursorAdapter also needs an _id column in the result.
			startManagingCursor(qryResult);
			String[] fromCol = new String[] {"TITLE"};
			int[] toCell = new int[] {R.id.cell1};
			SimpleCursorAdapter moreAdapter = 
				new SimpleCursorAdapter(this, R.layout.more_list_row, qryResult, fromCol, toCell);
			
			mMoreList.setAdapter(moreAdapter);
			
			break;
			
		case GET_FESTIVAL_INFO:
			// festival name / description, when there is a row
			if (qryResult.getCount() > 0) {
				TextView festTitle = (TextView) findViewById(R.id.fest_title);
				festTitle.setText( qryResult.getString(qryResult.getColumnIndex("FEST_NAME")));

				TextView festDescription = (TextView) findViewById(R.id.fest_desc);
				festDescription.setText( qryResult.getString(qryResult.getColumnIndex("FEST_DESC")));
			}
			// Nothing keeps this cursor, unlike the list's, so it is closed here.
			qryResult.close();
			break;
			
		default:
			break;
		}
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A cursor adapter returns its cursor moved to the clicked position, so the reads below
		// come from that row; getColumnIndex gives -1 for any column the list query lacks.
		Cursor c = (Cursor) mMoreList.getAdapter().getItem(position);
		int moreId = c.getInt(c.getColumnIndex("MORE_ID"));
		String title = c.getString(c.getColumnIndex("TITLE"));
		String type = c.getString(c.getColumnIndex("TYPE"));
		String desc = c.getString(c.getColumnIndex("DESCRIPTION"));
		String url = c.getString(c.getColumnIndex("MORE_URL"));

		Intent i = new Intent();
		// The target is found by class name: the stored package name plus ".AppWebView", inside
		// this app's package.
		i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".AppWebView");
		i.putExtra("TITLE", title);
		i.putExtra("TYPE", type);
		i.putExtra("HTML", desc);
		i.putExtra("URL", url);
		i.putExtra("BG_COLOR", "#ffffff");
		i.putExtra("CONTEXT", "info");
		i.putExtra("SUBCONTEXT", String.valueOf(moreId));
    	startActivity(i);
		
	}

}
