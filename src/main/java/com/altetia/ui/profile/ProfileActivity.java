/*
 * Shows the account screen for the user's own profile: a header filled from the owner profile, the
 * online status, call credit and call-forwarding state, and rows that open settings, credit
 * purchase, call prices, call forwarding, profile editing and the store page. While the activity
 * is resumed it registers itself with NativeLib so that native notifications reach NotifyRoutine,
 * which refreshes the status or the balance on the UI thread; onPause removes the registration.
 * Child screens are opened through ProfilePack, with the parent activity as the Intent context,
 * instead of through startActivity. Error, reconnect and photo prompts are managed dialogs built
 * in onCreateDialog.
 */
package com.altetia.ui.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.Boot;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.VPHOData;
import com.altetia.VPHONative;
import com.altetia.bean.Contact;
import com.altetia.billing.CheckPriceActivity;
import com.altetia.billing.CreditPurchaseActivity;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.viewholder.ProfileHeader;
import com.altetia.util.Log;

public class ProfileActivity extends Activity implements VPHONative, View.OnClickListener
{
	private static final String LOG_TAG = "VPHO:ProfileActivity";
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog. Together with
	 * ERRORCODE_INTERNETNOTAVAILABLE they share one id space, so each value must stay distinct.
	 */
	private static final short IDD_NO_EXTERNAL = 3;
	private static final short IDD_ACCOUNT_OFFLINE  = 4;
	private static final short IDD_RECONNECT     = 5;
	private static final short IDD_SHOW_PROFILE_PICT = 7;
	
	private final static short ERRORCODE_INTERNETNOTAVAILABLE=6;
	
	
	
	private Button btnEditprofile=null;
	private LinearLayout llSettings=null;
	private LinearLayout llCallForward=null;
	private LinearLayout llCredit=null;
	private LinearLayout llCallPrice=null;
	private LinearLayout llAccStatus=null;
	private LinearLayout llRateIt = null;
	private ImageView tvAccStatus=null;
	private ImageView tvCallForwardStatus=null;
	private ImageView ivNameArrow = null;
	private TextView tvStatus=null;
	private TextView tvCredit=null;
	private TextView tvForwardMessage=null;
	private ImageView ivAdd=null;
	
	

	/**
	 * Wraps the header views found under the layout root and sends photo clicks back to onClick as
	 * R.id.portrait.
	 */
	private ProfileHeader mProfileHeader=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "Account DEBUG . . . onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account);
		setupWidgets();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();  	
		// Registers this activity before the status refresh and the account query, so any
		// notification those trigger can be delivered to NotifyRoutine here.
		NativeLib.setSettingWindow(this);			//Set this class for UI update
		// Repaints the status on every resume, because setupWidgets sets it only once in onCreate
		// and it may have changed while the activity was paused.
		onCallBack();							//Set the Status of Account 
		NativeLib.svpQueryAccountInfo();		//Query Balance Info
		// Runs on every resume, so returning from CallForwardActivity shows the new forwarding
		// state.
		updateCallForwardStatus();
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

	@Override
    public void onClick(final View v) 
	{
		Intent intent=null;
		
		switch(v.getId())
		{
		    case R.id.lay_settings:
		    {
		    	// The parent activity is the Intent context, and ProfilePack switches the screen
		    	// in under the given key instead of this activity starting it.
		    	intent = new Intent(getParent(), SettingsActivity.class);
		    	ProfilePack.changeActivity("SHOW_SETTINGS", intent);
		    	break;
		    }
		    case R.id.lay_rateit:
		    {
		    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VPHOConstant.VPHO_GOOGLE_PLAY_URL)));
		    	break;
		    }
		    case R.id.lay_callforward:
		    {
		    	// Call forwarding needs an internet connection. Without one, the internet-problem
		    	// dialog is shown instead of the screen.
		    	if (NativeLib.isInternetAvailable()){
		    		final Intent callForwardActivity = new Intent(getParent(), CallForwardActivity.class);
		    		ProfilePack.changeActivity("SHOW_CALLFORWARD", callForwardActivity);
		    	}
		    	else
		    	{
		    		// The dialog is skipped while the activity is finishing, because its window is
		    		// going away.
		    		if(! isFinishing())
				    	showDialog(ERRORCODE_INTERNETNOTAVAILABLE);
		    	}	
		    	break;
		    }
		    case R.id.lay_accstatus:
		    {
		    	if (!isFinishing())
		    	{
		    		// This row is clickable only when the user is not logged on. Both status
		    		// painters disable it in every other state.
		    		showDialog(IDD_RECONNECT);
		    	}
		    	break;
		    }
		    // This id comes from the header's photo click listener, set in setupWidgets.
		    case R.id.portrait:
		    {
		    	if (!isFinishing())
		    	{
		    		showDialog(IDD_SHOW_PROFILE_PICT);
		    	}
		    	break;
		    }
		    case R.id.edit_profile_solo:
		    {
		    	if (NativeLib.isInternetAvailable())
		    	{
			    	intent = new Intent(getParent(), ProfileFullActivity.class);
			    	ProfilePack.changeActivity("SHOW_PROFILE_FULL_ACTIVITY", intent);
		    	}
		    	else
		    	{
		    		if(! isFinishing())
		    		{
		    			showDialog(ERRORCODE_INTERNETNOTAVAILABLE);
		    		}
		    	}
		    	break;
		    }
		    default:
		    	break;
		}
	}
	private void setupWidgets()
	{
		// Takes the first child of the content frame, which is the root of the inflated account
		// layout, so ProfileHeader can find its views under it.
		final View root=((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);
		mProfileHeader=new ProfileHeader(root);
		mProfileHeader.setOnPhotoClickListener(this);
		mProfileHeader.fillFields(VPHOContactManager.getInstance().getOwnerProfile());
		
		btnEditprofile  =(Button)this.findViewById(R.id.edit_profile_solo);
		llSettings=(LinearLayout)this.findViewById(R.id.lay_settings);
		llCallForward=(LinearLayout)this.findViewById(R.id.lay_callforward);
		llCredit=(LinearLayout)this.findViewById(R.id.lay_credit);
		llCallPrice=(LinearLayout)this.findViewById(R.id.lay_price);
		llAccStatus=(LinearLayout)this.findViewById(R.id.lay_accstatus);
		llRateIt = (LinearLayout) this.findViewById(R.id.lay_rateit);
		tvCallForwardStatus=(ImageView)this.findViewById(R.id.callforward_state);
		tvAccStatus=(ImageView)this.findViewById(R.id.tvsaccstatus);
		ivNameArrow = (ImageView)this.findViewById(R.id.arrow);
		tvStatus=(TextView)this.findViewById(R.id.text_status);
		tvForwardMessage=(TextView)this.findViewById(R.id.tvCallForwardDesc);
		// Keeps the layout's original call-forward text in the tag, so updateCallForwardStatus can
		// restore it after a forwarded message has replaced it.
		tvForwardMessage.setTag(tvForwardMessage.getText());
		

		ivAdd=(ImageView)this.findViewById(R.id.btn_add);
		// On this screen the add button is hidden and the edit button is shown.
		ivAdd.setVisibility(View.GONE);
		btnEditprofile.setVisibility(View.VISIBLE);
		btnEditprofile.setOnClickListener(this);
		llSettings.setOnClickListener(this);
		llCallForward.setOnClickListener(this);
		llAccStatus.setOnClickListener(this);
		llRateIt.setOnClickListener(this);

		// Credit and call price use their own listeners instead of going through the onClick
		// switch.
		llCredit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				final Intent intent = new Intent(getParent(),CreditPurchaseActivity.class);
				ProfilePack.changeActivity("SHOW_CREDIT", intent);
			}
		});
		
		llCallPrice.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				final Intent intent = new Intent(getParent(), CheckPriceActivity.class);
				ProfilePack.changeActivity("SHOW_CALL_PRICE", intent);
			}
		});
		
		ivNameArrow.setVisibility(View.GONE);
		//Online icon
		if(NativeLib.svpIsLoggedOn() && NativeLib.isInternetAvailable())
		{
			tvStatus.setText(R.string.statusonline);
			tvStatus.setTextColor(Color.rgb(0, 0x9B, 0));
			tvAccStatus.setImageResource(R.drawable.button_status_active);
			llAccStatus.setEnabled(false);
		}
		else if(NativeLib.svpIsLoggedOn() && !NativeLib.isInternetAvailable())
		{
			tvStatus.setText(R.string.statusoffline);
			tvStatus.setTextColor(Color.RED);
			tvAccStatus.setImageResource(R.drawable.button_status_inactive);
			llAccStatus.setEnabled(false);
		}
		else
		{
			tvStatus.setText(R.string.statusnotlogged);
			tvStatus.setTextColor(Color.RED);
			tvAccStatus.setImageResource(R.drawable.button_status_inactive);
			// Only the not-logged-on state enables the status row, which lets a tap open the
			// reconnect dialog.
			llAccStatus.setEnabled(true);
		}
		
		tvCredit=(TextView)ProfileActivity.this.findViewById(R.id.tvcredit);
		// The balance is filled only when the layout has the credit view.
		if( tvCredit!=null)
			updateBalance();
	}

	public void updateBalance()
	{
		// credit is reported in ten-thousandths of a dollar
		final int callcredit=NativeLib.svpGetCallCredit();
		// Dividing by 10000.0 keeps the fraction. For example 12345 gives 1.2345, which is
		// formatted as "1.23" and shown as "1.23$". String.format uses the default locale, so the
		// decimal separator may be a comma.
		final double   credit   = callcredit/10000.0;
		
		String creditString = String.format("%.2f",credit);
		
		if(tvCredit!=null)
			tvCredit.setText(creditString+"$");
	}
	
	public void doUpdateBalance()
	{
		// Posts the refresh to the UI thread so NotifyRoutine can call it from any thread. If it
		// is already on the UI thread, runOnUiThread runs it at once.
		runOnUiThread
		(
				new Runnable()
				{
					public void run()
					{
						updateBalance();
					}
				}		
		);
	}

	private void updateCallForwardStatus()
	{
		// It is called from onResume on the UI thread, so this runs immediately.
		runOnUiThread(
		new Runnable()
		{
			public void run()
			{
				// Status 1 shows the inactive icon and restores the layout's message. Any other
				// value shows the active icon and names the target: the contact's full name if one
				// matches by name or number, otherwise the raw value.
				if (NativeLib.svpGetCallForwardingStatus() == 1)
				{
					tvCallForwardStatus.setImageResource(R.drawable.button_status_inactive);
					tvForwardMessage.setText((CharSequence)tvForwardMessage.getTag());
				}
				else
				{
					tvCallForwardStatus.setImageResource(R.drawable.button_status_active);
					
					final String forwardName = NativeLib.svpGetCallForwardingNumber();
					// The forwarding value is looked up as either a contact name or a number. The
					// message text is built in code, not from a string resource.
					final Contact forwardContact = VPHOContactManager.getInstance().getContactByVNameOrVnumber(forwardName);
					
					if (forwardContact != null)
					{
						tvForwardMessage.setText("Your call is being forwarded to "+forwardContact.getFullName());
					}
					else
					{
						tvForwardMessage.setText("Your call is being forwarded to "+forwardName);
					}
				}
			}
		}
		);
		
	}
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Clears the registration so that notifications arriving while the activity is paused no
		// longer reach this activity.
		NativeLib.setSettingWindow(null);		
	}

	@Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    return super.onKeyDown(keyCode, event);
	  }
	
	@Override
	  public boolean dispatchKeyEvent(KeyEvent event) 
	{
	    // the first back key press is swallowed
	    boolean flag = false;
	    // Only a back ACTION_DOWN with repeat count 0 is dropped, with false returned. Repeats
	    // from a held key go to super. Every ACTION_UP takes the else branch, so the up event of
	    // that first press still reaches super.
	    if (event.getAction() == KeyEvent.ACTION_DOWN) 
		{
	      switch(event.getKeyCode())
		  {
	        case KeyEvent.KEYCODE_BACK:
	          if (event.getRepeatCount() == 0)
			  {
	          } 
			  else 
			  {
	            flag = super.dispatchKeyEvent(event);
	          }
	          break;
	        default:
			  flag=super.dispatchKeyEvent(event);
	      }
		}
	    else 
		{
	      flag = super.dispatchKeyEvent(event);
	    }
	    return flag;
	  }
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Every dialog here is created only on the first showDialog for its id and reused
		// afterwards. The VPHODialog cases use the tab context from ActiveFrame instead of this
		// activity.
		Dialog retDialog = null;
		switch(id)
		{
			case ERRORCODE_INTERNETNOTAVAILABLE:
			{
				final VPHODialog alertInternetDialog=new VPHODialog(ActiveFrame.getTabContext(),R.style.Theme_Transparent);
				retDialog = alertInternetDialog;
				alertInternetDialog.setTitle(getResources().getString(R.string.problemhappen));
				alertInternetDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The internet dialog can also be cancelled with back, unlike the other
						// VPHODialog cases here, which are not cancelable.
						alertInternetDialog.dismiss();						
					}});			
				alertInternetDialog.setCancelable(true);
				alertInternetDialog.setDescription(getResources().getString(R.string.makesureinternet));					
				break;
			}
			case IDD_NO_EXTERNAL:
			{
				final VPHODialog noExternalDialog = new VPHODialog(ActiveFrame.getTabContext(),R.style.Theme_Transparent);
				retDialog = noExternalDialog;
				noExternalDialog.setTitle(getResources().getString(R.string.problemhappen));
				noExternalDialog.setDescription(getResources().getString(R.string.noexternalstorage));
				noExternalDialog.setCancelable(false);
				noExternalDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
	
					@Override
					public void onClick(View v) 
					{
						noExternalDialog.dismiss();
					}
				});
				break;
			}
			case IDD_ACCOUNT_OFFLINE:
			{
				final VPHODialog offlineDialog = new VPHODialog(ActiveFrame.getTabContext(),R.style.Theme_Transparent);
				retDialog = offlineDialog;
				offlineDialog.setTitle(getResources().getString(R.string.problemhappen));
				offlineDialog.setDescription(getResources().getString(R.string.account_offline));
				offlineDialog.setCancelable(false);
				offlineDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
	
					@Override
					public void onClick(View v) 
					{
						offlineDialog.dismiss();
					}
				});
				break;
			}
			case IDD_RECONNECT:
			{
				final VPHODialog builder = new VPHODialog(ActiveFrame.getTabContext(),R.style.Theme_Transparent);
				retDialog = builder;
				builder.setTitle(getResources().getString(R.string.reconnecttitle));
				builder.setDescription(getResources().getString(R.string.reconnectmsg));
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.reconnectpos, new View.OnClickListener() {
	
					@Override
					public void onClick(View v) 
					{
						((VPHOData)getApplication()).doClearElements();
						NativeLib.svpLogoff();
						final Intent intent = new Intent();
						// The activity is started from NativeLib's service context rather than
						// from an activity, which is why FLAG_ACTIVITY_NEW_TASK is added.
						intent.setClass(NativeLib.sVphoService, Boot.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						NativeLib.sVphoService.startActivity(intent);
						builder.dismiss();
					}
				});
				builder.setNegativeButton(R.string.dismiss, new View.OnClickListener() {

					@Override
					public void onClick(View v) 
					{
						builder.dismiss();
					}
				});
				break;
			}
			case IDD_SHOW_PROFILE_PICT:
			{
				// The owner's last picture bitmap is read only when this dialog is first created.
				// Because managed dialogs are reused, later showings keep that first image.
				retDialog = new Dialog(ActiveFrame.getTabContext());
				retDialog.setCanceledOnTouchOutside(true);
				retDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				retDialog.setContentView(R.layout.photo_dialog);
				final ImageView previewImage = (ImageView)retDialog.findViewById(R.id.ivPreviewImage);
				previewImage.setImageBitmap(VPHOContactManager.getInstance().getOwnerProfile().getLastPictureBitmap());
				break;		
			}
			default:
			{
				retDialog = super.onCreateDialog(id);
			}
		}
		return retDialog;
	}
	
	@Override
	public void NotifyRoutine(final int uparam,final int msg,final int pcall,final int param)
	{	
		// Message 2 repaints the account status and message 48 refreshes the balance. Other
		// messages, and the other three parameters, are ignored.
		switch(msg)
		{
		case 2:
			onCallBack();
			break;
		case 48:
			doUpdateBalance();
			break;			
		}
	}
	
	@Override
	public void onCallBack() 
	{
		runOnUiThread
		(
				new Runnable() 
				{
					public void run()
					{	
						Log.d(LOG_TAG, "Account DEBUG svpIsloggedOn:" + NativeLib.svpIsLoggedOn() +" isInternetAvailable: " + NativeLib.isInternetAvailable() + " tryingLogOn:" + NativeLib.svpIsTryingLogon());
						
						// The checks run in order, and the first match wins. For example, trying
						// logon with logged on but no internet shows reconnecting, not offline;
						// trying logon while not logged on shows reconnecting whatever the
						// internet state.
						if (NativeLib.svpIsTryingLogon() && !NativeLib.svpIsLoggedOn())    //Reconnecting
						{
							tvStatus.setText(R.string.statusreconnect);
							tvStatus.setTextColor(Color.RED);
							tvAccStatus.setImageResource(R.drawable.button_status_inactive); 
							llAccStatus.setEnabled(false);
						}
						else if (NativeLib.svpIsTryingLogon() && NativeLib.svpIsLoggedOn() && NativeLib.isInternetAvailable())
						{
							tvStatus.setText(R.string.statusonline);
							tvStatus.setTextColor(Color.rgb(0, 0x9B, 0));
							tvAccStatus.setImageResource(R.drawable.button_status_active); 
							llAccStatus.setEnabled(false);
						}
						else if (NativeLib.svpIsTryingLogon() && NativeLib.svpIsLoggedOn() && !NativeLib.isInternetAvailable())
						{
							tvStatus.setText(R.string.statusreconnect);
							tvStatus.setTextColor(Color.RED);
							tvAccStatus.setImageResource(R.drawable.button_status_inactive); 
							llAccStatus.setEnabled(false);
						}
						else if(NativeLib.svpIsLoggedOn() && NativeLib.isInternetAvailable())  //Online 
						{
							tvStatus.setText(R.string.statusonline);
							tvStatus.setTextColor(Color.rgb(0, 0x9B, 0));
							tvAccStatus.setImageResource(R.drawable.button_status_active); 
							llAccStatus.setEnabled(false);
						}
						else if(NativeLib.svpIsLoggedOn() && !NativeLib.isInternetAvailable())   //Offline
						{
							tvStatus.setText(R.string.statusoffline);
							tvStatus.setTextColor(Color.RED);
							tvAccStatus.setImageResource(R.drawable.button_status_inactive);
							llAccStatus.setEnabled(false);
						}
						else																	  //Not Logged
						{
							tvStatus.setText(R.string.statusnotlogged);
							tvStatus.setTextColor(Color.RED);
							tvAccStatus.setImageResource(R.drawable.button_status_inactive);
							// Only this branch enables the status row, so the reconnect dialog can
							// be opened only when the user is not logged on.
							llAccStatus.setEnabled(true);
						}
					}
				}
		);
		
	}

	@Override
	public Context getContext() {
		// Gives NativeLib this activity as the context for the VPHONative callbacks.
		return this;
	}

	
	
}
