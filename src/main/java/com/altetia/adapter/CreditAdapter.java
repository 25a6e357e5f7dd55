/*
 * Shows credit rows, each with an amount, a title and a subtitle, from the list given at
 * construction. Each inflated row keeps a CreditViewHolder in its tag, and getView fills it
 * through an AsyncTask whose work all happens in onPostExecute.
 */
package com.altetia.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.altetia.R;
import com.altetia.bean.Credit;
import com.altetia.ui.viewholder.CreditViewHolder;

import java.util.ArrayList;

public class CreditAdapter extends ArrayAdapter<Credit> {

    private ArrayList<Credit> productList;
    private Context mContext = null;

    public CreditAdapter(Context context, int textViewResourceId,
	    ArrayList<Credit> prodList) {
	super(context, textViewResourceId, prodList);
	this.productList = prodList;
	this.mContext = context;
    }

    public LayoutInflater getInflater() {
	return mContext == null ? null : (LayoutInflater) mContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public CreditAdapter(Context context, ArrayList<Credit> prodList) {
	this(context, R.layout.row_item_credit, prodList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View view = convertView;
	if (view == null) {
	    view = getInflater().inflate(R.layout.row_item_credit,
		    (ViewGroup) null);
	    CreditViewHolder holder = new CreditViewHolder(view);
	    view.setTag(holder);
	}

	// Recycled views reuse the holder stored when they were first inflated.
	final CreditViewHolder holder = (CreditViewHolder) view.getTag();
	final Credit f = productList.get(position);

	if (f != null) {
	    // doInBackground only keeps the holder and returns -1, which onPostExecute ignores; the
	    // texts are set on the main thread once the task finishes.
	    new AsyncTask<CreditViewHolder, Void, Integer>() {
		private CreditViewHolder v;

		@Override
		protected Integer doInBackground(CreditViewHolder... params) {
		    v = params[0];
		    return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {

		    // Update UI with the results from background thread
		    v.getViewPrice().setText(f.getAmount());
		    v.getViewTitle().setText(f.getTitle());
		    v.getViewSubtitle().setText(f.getSubtitle());

		    // The main layout is made visible only after its texts are set.
		    v.getMainLayout().setVisibility(View.VISIBLE);
		}
	    }.execute(holder);

	}
	return view;
    }
}
