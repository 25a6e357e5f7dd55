/*
 * Runs a user search through the native library, turns its newline- and tab-separated reply into
 * Contact objects and lists them. onCreate and the static executeSearch both clear the shared
 * static result list and start a SearchTask. The task fetches and parses on a background thread
 * into a private list, then on the UI thread appends it to the shared list, refreshes the adapter
 * and calls a listener. completeSearch sorts that list and binds a fresh adapter over it. While
 * the activity is resumed it is registered with NativeLib, so photos requested during parsing
 * redraw the rows through onCallBack.
 */
package com.altetia.ui.contact;

import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.VPHONative;
import com.altetia.bean.CandidatesData;
import com.altetia.bean.Contact;
import com.altetia.bean.Country;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHOProgressDialog;
import com.altetia.ui.viewholder.BaseContactViewHolder;
import com.altetia.ui.viewholder.ContactViewHolder;
import com.altetia.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class SearchResultListActivity extends ListActivity implements VPHONative{

	private final static String LOG_TAG = "VPHO:ExternalSearch";
	/**
	 * Shared by every instance and by executeSearch; the adapter wraps this same list object, so
	 * clearing or appending here changes the rows once notifyDataSetChanged runs.
	 */
	protected static ArrayList<Contact> mContactSearchList = new ArrayList<Contact>();
	/**
	 * Static so SearchTask.onPostExecute and updateRecords can refresh it; completeSearch replaces
	 * it with each new binding.
	 */
	private static OrderAdapter mExternalSearchAdapter = null;
	private static final short IDD_PROGRESS_DIALOG = 2;
	private VPHOProgressDialog pdLoad = null;
	
	
	private String mSearchCondition;
	private String mSearchCountry;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.extsearch);
        
        Bundle extras = getIntent().getExtras();
		
		// Without extras nothing is searched or bound, and the list stays empty.
		if(extras != null) {
			boolean onlyResult = extras.getBoolean(
					"EXTRA_SEARCH_ONLY_RESULT", false
					);
			if (onlyResult) {
				// Binds whatever the shared list already holds, for example results gathered by
				// executeSearch, without querying again.
				completeSearch(0);
			} else {
		        // Cleared before the task starts so an earlier search's rows do not mix in,
		        // because onPostExecute appends rather than replaces.
		        mContactSearchList.clear();
				
				mSearchCondition = extras.getString(
						"EXTRA_SEARCH_NAME"
						);
				mSearchCountry = extras.getString(
						"EXTRA_SEARCH_COUNTRY"
						);
				
				if (!isFinishing())
					showDialog(IDD_PROGRESS_DIALOG);
				
				SearchTask searchTask = new SearchTask(getApplication());
				searchTask.setSearchString(mSearchCondition);
				searchTask.setSearchCountry(mSearchCountry);
				searchTask.setListSearch(mContactSearchList);
				searchTask.setOnSearchCompletedListner(new OnSearchCompletedListner() {

					@Override
					public void onCompleted(int result, long size,
							ArrayList<Contact> listSearch) {
						// Rows are bound before the dialog goes away; a non-zero result leaves the
						// list unbound behind an empty screen.
						completeSearch(result);
						dismissDialog(IDD_PROGRESS_DIALOG);
					}
					
				});
				searchTask.execute(2);
			}
		}
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		
		EasyTracker.getInstance().activityStart(this);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(LOG_TAG, "onResume");
		// Finished transfers (the photos asked for) call onCallBack, which redraws the rows.
		NativeLib.setSettingWindow(this);
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(LOG_TAG,"onPause()");
		// Unregisters so native callbacks stop reaching a paused activity; onResume registers it
		// again.
		NativeLib.setSettingWindow(null);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(LOG_TAG,"onStop()");
		EasyTracker.getInstance().activityStop(this);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG,"onDestroy()");
		// Cleared only when the adapter was built for this instance, so an adapter bound by a
		// newer instance survives this one's destruction.
		if (mExternalSearchAdapter != null && mExternalSearchAdapter.getContext() == this)
			mExternalSearchAdapter = null;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case IDD_PROGRESS_DIALOG:
			Context ct = getApplicationContext();
            String loadingMessage = ct.getResources().getString(R.string.msg_loading);
            this.pdLoad = new VPHOProgressDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
            this.pdLoad.setMessage(loadingMessage);
            dialog = pdLoad;
            break;
		default: dialog = super.onCreateDialog(id);
		
		}
		return dialog;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes the shared static list directly, which matches the row because the
		// adapter wraps that same list.
		Contact c = mContactSearchList.get(position);
		// Only results that are not yet contacts react to a tap; known contacts, the rows marked
		// with the logo in getView, do nothing.
		if (VPHOContactManager.getInstance().getContactByVName(c.getVname()) == null) {
			VPHOContactManager.getInstance().addCanditate(c);
			
			Intent it2 = new Intent()
			.setClass(
					SearchResultListActivity.this,
			        CandidateProfileActivity.class
					);
			ContactsPack.changeActivity("CANDIDATEPROFILE", it2);
		}
	}
    
    /**
     * Appends to listSearch each record that passes the name and country filter, skipping the
     * owner's own record. It also asks the native side for each kept record's photo.
     */
    protected static void parseSearchResult(
    		byte[] btResa,
    		ArrayList<Contact> listSearch,
    		String searchCondition,
    		String searchCountry,
    		Application app
    ) {
    	
    	if (listSearch == null) {
    		listSearch		= new ArrayList<Contact>();
    	}
    	
    	int head		= 0;
    	int tail		= 0;
    	
    	String lineStr;
    	byte [] lineBt;
    	String[] lineArray;
    	Contact contact;
    	CandidatesData canCandidatesData;
    	int i;
    	int j;
    	
    	Contact c = VPHOContactManager.getInstance().getOwnerProfile();
    	
    	// Records are separated by newlines; double quotes are replaced by spaces
    	for (i = 0; i < btResa.length; i ++) {
    		// A newline ends a record: for input with newlines at 5 and 12, the records are bytes
    		// 0–4 and 6–11. Bytes after the last newline are never parsed.
    		if (btResa[i] == 10) {
    			tail	= i;

    			lineBt = new byte[tail - head];
    			System.arraycopy(
    					btResa, head,
    					lineBt, 0, tail - head
    					);
    			
    			head	= tail + 1;
    			try {
    				lineStr	= new String(lineBt, "UTF-8");
    			} catch (Exception e) {
    				// A record that fails to decode ends the whole parse; records already added
    				// stay, later ones are lost.
    				break;
    			}

    			contact			= new Contact();
    			canCandidatesData		= new CandidatesData();
    			
    			// Each tab-separated column is trimmed and handed by its index to both Contact and
    			// CandidatesData, which decide what each column means.
    			lineArray = lineStr.split("\t");
    			
    			for (j = 0; j < lineArray.length; j++) {
    				String sl = lineArray[j].trim();
    				contact.setData(j, sl);
    				canCandidatesData.setData(j, sl);
    			}

    			// The logged-in owner's own record is never listed.
    			if (!c.getVname().equals(contact.getVname())) {
	    			// With a country given, the full name must contain the search text
	    			// case-insensitively and the country must match exactly: "ann" with "DE" keeps
	    			// "Joanna Berg" only if its country is "DE".
	    			if (searchCountry.length() > 0) {
	    				if (contact.getFullName().toLowerCase().contains(searchCondition.toLowerCase())
	    						&& contact.getCountry().equals(searchCountry)) {
	    	    			listSearch.add(contact);
							
	    	    			// A photo is requested only when the picture time is not empty, not
	    	    			// the literal "Picture time", and longer than six characters.
	    	    			if (!canCandidatesData.pictureTime.equals("") 
	    	    					&& !canCandidatesData.pictureTime.equals("Picture time"))
	    	    				if (canCandidatesData.pictureTime.length() > 6)
	    	    					NativeLib.svpGetPhoto(
	    	    							canCandidatesData.userLoginData.userName, 
	    	    							canCandidatesData.pictureTime);
	    				}
    				} else {
    					// Without a country, a match in either the full name or the vname is
    					// enough, both compared in lower case.
    					if (contact.getFullName().toLowerCase().contains(searchCondition.toLowerCase())
    							|| contact.getVname().toLowerCase().contains(searchCondition.toLowerCase())) {
	    	    			listSearch.add(contact);
 
		    	    	if (!canCandidatesData.pictureTime.equals("") 
		    	    			&& !canCandidatesData.pictureTime.equals("Picture time"))
		    	    		if (canCandidatesData.pictureTime.length() > 6)
		    	    			NativeLib.svpGetPhoto(
		    	    						canCandidatesData.userLoginData.userName, 
		    	    						canCandidatesData.pictureTime);
	    				}
    				}
    			} else {
    				Log.d(LOG_TAG, "current user:"+c.getVname()+" new contact:"+contact.getVname());
    			}
    			
    		} else if (btResa[i] == 34) {
    			// Quotes become spaces in the caller's array as the scan passes them. This always
    			// happens before the record's closing newline triggers the copy, so copied lines
    			// never contain quotes.
    			btResa[i] = 32;
    		}
    	}
    	
    	// Only the first entry is checked against this literal, and at most one entry is removed.
    	if (!listSearch.isEmpty())
    		if (listSearch.get(0).getFullName().contains("First Name Last Name"))
    			listSearch.remove(0);
    }
    
    /**
     * Any non-zero result leaves the current adapter and list order untouched.
     */
    protected void completeSearch(int iResult) {
        if (iResult == 0) {
            Collections.sort(mContactSearchList);
            mExternalSearchAdapter = new OrderAdapter(
                    this, R.layout.extsearchline, mContactSearchList);
            setListAdapter(mExternalSearchAdapter);
        }
    }

    public static interface OnSearchCompletedListner {
    	void onCompleted(int result, long size, ArrayList<Contact> listSearch);
    }

    /**
     * Set the search fields and list before execute; the listener receives the status, the total
     * count and the shared list.
     */
    protected static class SearchTask extends AsyncTask<Integer, Integer, Long> {
    	private String mSearchString = "";
    	private String mSearchCountry = "";
    	/**
    	 * Shadows the activity's static list of the same name; the task appends only to the list
    	 * given through setListSearch.
    	 */
    	private ArrayList<Contact> mContactSearchList = null;
    	/**
    	 * Filled on the background thread so the list behind the adapter is touched only in
    	 * onPostExecute on the UI thread.
    	 */
    	private ArrayList<Contact> mResults = new ArrayList<Contact>();
    	private OnSearchCompletedListner onSearchCompletedListener = null;
		private Application app;
    	/**
    	 * Stays -1 if the background step throws, which completeSearch treats as failure.
    	 */
    	int output = -1;
    	

		public SearchTask(Application app) {
			super();
			this.app = app;
		}

		public OnSearchCompletedListner getOnSearchCompletedListner() {
			return onSearchCompletedListener;
		}

		public void setOnSearchCompletedListner(
				OnSearchCompletedListner onSearchCompletedListener) {
			this.onSearchCompletedListener = onSearchCompletedListener;
		}
		public String getSearchString() {
			return mSearchString;
		}

		public void setSearchString(String searchString) {
			this.mSearchString = searchString;
		}
		
		public String getSearchCountry() {
			return mSearchCountry;
		}

		public void setSearchCountry(String searchCountry) {
			this.mSearchCountry = searchCountry;
		}
		public ArrayList<Contact> getListSearch() {
			return mContactSearchList;
		}

		public void setListSearch(ArrayList<Contact> listSearch) {
			this.mContactSearchList = listSearch;
		}

		@Override
    	protected Long doInBackground(Integer... urls) {
			long totalSize = 0;
	        try {
	        	if (mContactSearchList == null)
	        		mContactSearchList		= new ArrayList<Contact>();
	          
	        	byte[] bt =	NativeLib.svpUserSearch2( getSearchString(), getSearchCountry(), 0xFF, 0xFF);
	        	
	        	if (bt != null) {
	        		parseSearchResult(
	        				bt, 
	        				mResults,
	        				mSearchString,
	        				mSearchCountry,
	        				app
	        		);
	        	}
	        	// A null reply still counts as success, with zero results.
	        	output = 0;
	       		// Counts this search's results; onPostExecute adds what the list already held
	       		// before this search.
	       		totalSize = mResults.size();
	        } catch (Exception e) {
	        	Log.w(LOG_TAG, "Error on search "+e.getMessage());
	        }

			return  Long.valueOf(totalSize);
    	}
    	
    	protected void onProgressUpdate(Integer... progress) {
    	 }

    	 /**
    	  * Runs on the UI thread. On success the count becomes earlier entries plus new ones: 3
    	  * already held plus 5 parsed gives 8. The new results are appended even when the
    	  * background step failed.
    	  */
    	 protected void onPostExecute(Long result) {
    		 if (output == 0)
    			 result = Long.valueOf(result + mContactSearchList.size());
    		 mContactSearchList.addAll(mResults);
    		 if (mExternalSearchAdapter != null)
    			 mExternalSearchAdapter.notifyDataSetChanged();
    		 if (onSearchCompletedListener != null)
    			 onSearchCompletedListener.onCompleted(output, result, mContactSearchList);
    	 }
    }
    
    /**
     * Static entry point that searches without opening the activity. Returns true once the task is
     * started, not when results arrive; results reach the listener and the static list. Like any
     * AsyncTask.execute, it must be called from the UI thread.
     */
    public static boolean executeSearch(
    		String text,
    		String country,
    		OnSearchCompletedListner onSearchCompletedListner,
    		Application app
    ) {
    	boolean result = false;
		try {
	    	if (mContactSearchList != null) {
	    		mContactSearchList.clear();
	    	} else {
	    		mContactSearchList = new ArrayList<Contact>();
	    	}
			
		    SearchTask searchTask = new SearchTask(app);
			searchTask.setSearchString(text);
			searchTask.setSearchCountry(country);
			searchTask.setListSearch(mContactSearchList);
			searchTask.setOnSearchCompletedListner(onSearchCompletedListner);
			searchTask.execute(2);

			result = true;
		} catch (Exception e) {
			Log.w(LOG_TAG, "Error on executeSearch()");
		}
		return result;
    }
    
    public void updateRecords() {
		// Posts to the UI thread so the adapter is refreshed there, whatever thread onCallBack
		// arrives on.
		runOnUiThread(new Runnable() {
			public void run() {
				if (mExternalSearchAdapter != null)
					mExternalSearchAdapter.notifyDataSetChanged();
			}
		});
    }

	@Override
	public void onCallBack() {
		updateRecords();
	}

	@Override
	public void NotifyRoutine(int uparam, int msg, int pcall, int param) {
	}

	@Override
	public Context getContext() {
		return this;
	}


	/**
	 * Inner class, so each adapter keeps a reference to its activity; its rows read from the list
	 * it was given, the shared static list when completeSearch builds it.
	 */
	class OrderAdapter extends ArrayAdapter<Contact> {

		private ArrayList<Contact> mContactList;
		private Context mContext = null;
		public OrderAdapter(Context context, int textViewResourceId, ArrayList<Contact> items) {
			super(context, textViewResourceId, items);
			mContext=context;
			this.mContactList = items;
		}

		public LayoutInflater getInflater() {
			if (mContext == null) return null;
			return (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public OrderAdapter(Context context, ArrayList<Contact> items) {
			this(context, BaseContactViewHolder.getResourceId(), items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			ContactViewHolder holder = null;

			// A recycled row keeps its holder in the tag; only new rows inflate, always from
			// BaseContactViewHolder's layout, whatever id the constructor received.
			if (v == null) {
				v = getInflater().inflate(BaseContactViewHolder.getResourceId(), null);

				holder = new ContactViewHolder(v);

				v.setTag(holder);
			}

			holder = (ContactViewHolder) v.getTag();

			Contact rowData = mContactList.get(position);

			if (rowData != null && holder != null) {

				holder.setUserName(rowData.getFullName());
				// The second line shows the country name looked up from the contact's country
				// code.
				holder.setVName(Country.getCountry(
						rowData.getCountry()));
				holder.setPhoto(rowData.getLastPictureBitmap());
				
				// Mark results that are already in the contact list
				if (VPHOContactManager.getInstance().getContactByVName(rowData.getVname()) != null) {
					// Both branches set visibility because a recycled row may still show the
					// marker from a different contact.
					holder.getViewNumber().setVisibility(View.VISIBLE);
					
					holder.getViewNumber().setText("");
					holder.getViewNumber().setBackgroundResource(R.drawable.vphologo);
				} else {
					holder.getViewNumber().setVisibility(View.GONE);
				}
				
			}

			return v;
		}

	}

}
