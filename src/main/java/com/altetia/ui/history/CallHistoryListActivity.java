/*
 * Lists the full call history inside the HistoryPack activity group and routes taps, long presses
 * and context-menu choices to open, delete or clear actions. Each resume and each delete rebuilds
 * the list and its adapter from VPHOCallManager rather than patching the adapter in place. Opening
 * an entry does not start an activity directly; it hands an intent to HistoryPack, which pushes
 * the details screen as a child. Its dialogs are built on ActiveFrame's tab context.
 */
package com.altetia.ui.history;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.adapter.CustomDialogInfoAdapter;
import com.altetia.adapter.EventInfoAdapter;
import com.altetia.bean.CallEventEntry;
import com.altetia.bean.Contact;
import com.altetia.bean.DialogEntry;
import com.altetia.manager.VPHOCallManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOListDialog;
import com.altetia.util.StringUtil;

import java.util.ArrayList;

/**
 * Call history list shown as a child screen of HistoryPack. A tap opens the details screen, and a
 * long press offers Open, Delete and clearing the whole list.
 */
public class CallHistoryListActivity extends ListActivity {

	private static final String LOG_TAG = "VPHO:History";
	/**
	 * Managed-dialog id handled by onCreateDialog; showDialog builds the dialog once for this id
	 * and reuses it on later calls.
	 */
	private static final int IDD_CLEARLIST = 101;

	/**
	 * Replaced wholesale by fillData; positions from list clicks index into the adapter built over
	 * this list.
	 */
	private ArrayList<CallEventEntry> eventInfoHistoryList = null;
	private EventInfoAdapter eventInfoHistoryListAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must come before setContentView, since a window feature cannot be requested once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		NativeLib.setHistory(this);
		setContentView(R.layout.history);
		setupWidgets();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Clears the call-history badge each time the list becomes visible, then reloads so that
		// calls logged while the screen was away appear.
		VPHOCallManager.getMe().clearCallHistoryBadge();
		fillData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	private void setupWidgets() {
		// The listener returns true, which consumes the long press, so the list view does not also
		// open a context menu for the same press.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				final VPHOListDialog builder = new VPHOListDialog(ActiveFrame.getTabContext(),
						R.style.Theme_Transparent);

				final ArrayList<DialogEntry> itemsSM = new ArrayList<DialogEntry>();

				// The position and entry are captured when the menu opens and reused when an
				// option is picked.
				final CallEventEntry entry = eventInfoHistoryListAdapter.getItem(position);
				final Contact selectedContact = VPHOContactManager.getInstance().getContactByVName(entry.getVName());

				// The title prefers the saved contact's full name and falls back to the name with
				// StringUtil.removeVN applied when no contact matches.
				if (selectedContact != null) {
					builder.setTitle(selectedContact.getFullName());
				} else {
					builder.setTitle(StringUtil.removeVN(entry.getVName()));
				}

				builder.setCancelable(true);

				// The ids 0 to 2 given here are the values the click switch below dispatches on.
				itemsSM.add(new DialogEntry(ActiveFrame.getTabContext().getResources().getString(R.string.open),
						R.drawable.list_logo_forward, 0));
				itemsSM.add(new DialogEntry(ActiveFrame.getTabContext().getResources().getString(R.string.delete),
						R.drawable.list_logo_delete, 1));
				itemsSM.add(new DialogEntry(ActiveFrame.getTabContext().getResources().getString(R.string.history_deleteentry),
						R.drawable.list_logo_delete, 2));

				builder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> a, View v, int which, long id) {

						// The entry is looked up by the row id the dialog list reports, and the
						// switch acts on that entry's own id rather than on the row index.
						DialogEntry selectedEntry = itemsSM.get((int) id);

						switch (selectedEntry.getId()) {
						case 0:
							doOpen(position);
							builder.dismiss();
							break;
						case 1:
							doDelete(position);
							builder.dismiss();
							break;
						case 2:
							// Clearing goes through a confirmation dialog; nothing is deleted
							// until its OK button is pressed.
							showDialog(IDD_CLEARLIST);
							builder.dismiss();
							break;
						}
					}
				});

				builder.setListEntries(new CustomDialogInfoAdapter(CallHistoryListActivity.this, itemsSM));

				builder.show();

				return true;
			}
		});
	}

	/**
	 * Fetches every entry, installs a new adapter over them and returns the entry count; the
	 * callers here ignore the count.
	 */
	public int fillData() {

		eventInfoHistoryList = VPHOCallManager.getMe().getCallHistoryAll(getApplication());

		eventInfoHistoryListAdapter = new EventInfoAdapter(this, eventInfoHistoryList);
		setListAdapter(eventInfoHistoryListAdapter);
		return eventInfoHistoryList.size();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// The first Back press (repeat count 0) is reported as unhandled without reaching this
		// activity's own key handling; held-down repeats and all other keys take the normal path.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			return false;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

		case IDD_CLEARLIST: {
			final VPHODialog clearListDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			dialog = clearListDialog;

			clearListDialog.setTitle(ActiveFrame.getTabContext().getResources().getString(R.string.choose_action));
			clearListDialog.setDescription(ActiveFrame.getTabContext().getResources()
					.getString(R.string.history_deleteentry));

			clearListDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

				public void onClick(View v) {

					doClearHistoryList();
					clearListDialog.dismiss();
				}
			});

			clearListDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {

				public void onClick(View v) {

					clearListDialog.dismiss();
				}
			});

			// With cancelable off, the dialog closes only through its OK or Cancel button.
			clearListDialog.setCancelable(false);
		}
			break;
		}

		return dialog;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();

		// Only the list itself gets a menu; its header uses the same name fallback as the
		// long-press dialog.
		if (v.getId() == android.R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			menu.setHeaderTitle("");
			CallEventEntry entry = eventInfoHistoryListAdapter.getItem(info.position);
			final Contact selectedContact = VPHOContactManager.getInstance().getContactByVName(entry.getVName());

			if (selectedContact != null) {
				menu.setHeaderTitle(selectedContact.getFullName());
			} else {
				menu.setHeaderTitle(StringUtil.removeVN(entry.getVName()));
			}
			inflater.inflate(R.menu.cm_history, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			final int position = info.position;

			switch (item.getItemId()) {

			case R.id.cm_history_open:
				doOpen(position);
				break;
			case R.id.cm_history_delete:
				doDelete(position);
				break;
			}
		}
		// Returns the superclass result even when an item was handled here.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		doOpen(position);
	}

	/**
	 * fillData already installs a fresh adapter, so updateRecords afterwards only notifies that
	 * new adapter on the UI thread.
	 */
	private void doClearHistoryList() {
		VPHOCallManager.getMe().deleteCallHistoryAll();
		fillData();
		updateRecords();
	}

	/**
	 * Posted through runOnUiThread so it can be called from any thread; a null adapter, when no
	 * list is loaded yet, is skipped.
	 */
	public void updateRecords() {

		runOnUiThread(new Runnable() {

			public void run() {
				EventInfoAdapter eventInfoAdapter = (EventInfoAdapter) getListAdapter();
				if (eventInfoAdapter != null) {
					eventInfoAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Builds the details intent with the parent group as its context and passes the entry's name
	 * plus a flag that is true only when NativeLib reports address type 2.
	 */
	private void doOpen(int position) {

		CallEventEntry info = eventInfoHistoryListAdapter.getItem(position);

		// Address type 2 marks a number reached through the calling-out service
		String number = info.getVName();
		int callAddressType = NativeLib.svpgetAddressType(number);
		
		Intent intent = new Intent(getParent(), CallHistoryDetailsActivity.class);
		Bundle b = new Bundle();
		b.putString("EXTRA_VNAME", info.getVName());
		b.putBoolean("EXTRA_CALLING_OUT_SERVICE", (callAddressType == 2));
		intent.putExtras(b);	
		
		// HistoryPack pushes the details screen onto its child stack under the SHOW_DETAILS label,
		// so Back on the group pops it and restarts this list.
		HistoryPack.changeActivity(HistoryPack.Actions.SHOW_DETAILS, intent);
	}

	private void doDelete(int position) {
		CallEventEntry entry = eventInfoHistoryListAdapter.getItem(position);
		// Deletion is keyed by the entry's name and status as passed to the call manager; the list
		// is then reloaded from the manager.
		VPHOCallManager.getMe().deleteCallHistoryEntry(entry.getVName(), entry.getStatus());
		fillData();
		updateRecords();
	}
}
