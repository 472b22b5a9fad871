/*
 * Shows a portrait screen with an expandable list of three headers, each with its own child rows.
 * The first and third headers hold fixed string resources, and the second holds the group names
 * from Global.au. onCreate sets up the view, builds the header list and the header-to-children map
 * in prepareListData, and then hands both to an ExpandableListAdapter; this order matters because
 * the adapter is constructed from those fields. onStop resets a shared global status text.
 */
package com.mivotix.ibody.app.DoItRight;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;
import com.mivotix.ibody.app.helpers.LVGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DoitsActivity extends Activity {
	
	private ExpandableListView mListView;
	SparseArray<LVGroup> groups = new SparseArray<LVGroup>();

    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    ExpandableListAdapter listAdapter;
    
    public Integer nAnzRecordsInChild = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doitright);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setTitle(R.string.Doit);
	    
        mListView = (ExpandableListView) findViewById(R.id.lv_alldoits);
        mListView.setGroupIndicator(null);
    	// Must run before the adapter is created, because it assigns listDataHeader and
    	// listDataChild, which are null until then.
    	prepareListData();
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

        // setting list adapter
        mListView.setAdapter(listAdapter);
    }
    
    /**
     * Greys the back button image before closing the screen; because of the View parameter, this
     * overloads the no-argument Activity.onBackPressed rather than overriding it.
     */
    public void onBackPressed(View v){
    	ImageView iv = (ImageView) findViewById(R.id.ivBackButton);
    	iv.setBackgroundColor( getResources().getColor(R.color.textcolor_grey));
		finish();
    }
    
    @Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
		// Restores the shared status text each time this screen stops, whether it is finishing or
		// only hidden.
		Global.tvStatusText.setText(Global.defaultStatusText);
	}
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
       // Handle item selection
       switch (item.getItemId()) {
           
           default:
               return super.onOptionsItemSelected(item);
       }
   }
   
   private void prepareListData() {
       listDataHeader = new ArrayList<String>();
       listDataChild = new HashMap<String, List<String>>();

       // Adding child data
       listDataHeader.add(0,getString(R.string.Basics)); 
       List<String> arrList = new ArrayList<String>();
       arrList.add( getString(R.string.AnleitungRichtigeTechnik));
       arrList.add( getString(R.string.Kleidung));
       arrList.add( getString(R.string.ErnaehrungUndGesundheit));
       arrList.add( getString(R.string.Trainingsplaene));
       
       // Children are keyed by header text, so two headers with the same string would share one
       // map entry, and the later put would replace the earlier list.
       listDataChild.put(listDataHeader.get(0), arrList); // Header, Child data
       
       listDataHeader.add(1,getString(R.string.Uebungen));
       // The list returned by getAllGroups is stored as is, so the adapter's child rows for this
       // header share that object.
       listDataChild.put(listDataHeader.get(1), Global.au.getAllGroups());

       listDataHeader.add(2,getString(R.string.Favoriten));
       arrList = new ArrayList<String>();
       arrList.add( getString(R.string.IhreFavoriten));
       listDataChild.put(listDataHeader.get(2), arrList); // Header, Child data
       
       mListView.setSelectionAfterHeaderView();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
       return true;
   }

}
