/*
 * Shows a two-page quick start guide by toggling which of two LinearLayout pages inside a
 * ScrollView is visible. The Next and Prev click handlers change currentPage and then call
 * setPage, which sets page visibility and button text and scrolls back to the top. Pressing Next
 * on the last page, or pressing Close at any time, finishes the activity.
 */
package com.altetia.ui.misc;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.altetia.R;

/**
 * Activity that displays the two-page
 * quick start guide to the user
 */
public class StartGuideActivity extends Activity {
	
	private LinearLayout llPage1 = null;
	private LinearLayout llPage2 = null;
	private Button btnNext = null;
	private Button btnPrev = null;
	private Button btnClose = null;	
	ScrollView scroll = null;
	
	/**
	 * onCreate never calls setPage, so the first page's initial visibility comes from the layout;
	 * only Prev is hidden explicitly there.
	 */
	private int currentPage = 0;	
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set the content view
        setContentView(R.layout.quick_start);

        llPage1 = (LinearLayout) findViewById(R.id.guide1);
        llPage2 = (LinearLayout) findViewById(R.id.guide2);
        btnNext = (Button) findViewById(R.id.nextbutton);
        btnPrev = (Button) findViewById(R.id.prevbutton);
        btnClose = (Button) findViewById(R.id.closebutton);
        scroll = (ScrollView) findViewById(R.id.scrollbox);
        
        btnPrev.setVisibility(View.GONE);
        
        btnNext.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					
						// On the last page this gives 2, so finish() is requested, and setPage
						// still runs its default branch before the activity closes.
						currentPage++;
						if(currentPage>1){
							finish();
						}
						setPage();
					}
		});
        
        btnPrev.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Going back from page 0 wraps to the last page: 0 becomes -1, which is
						// reset to 1.
						currentPage--;
						if(currentPage<0){
							currentPage = 1;
						}
						setPage();
					}
		});
        
        btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
       });
        
	}
	
	public void setPage(){
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int nxPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()) );
		
		// Any value other than 0 or 1 shows the first page with a hard-coded "Next" label instead
		// of the string resource.
		switch(currentPage){
			case 0:
				llPage1.setVisibility(View.VISIBLE);
				llPage2.setVisibility(View.GONE);
				
				btnNext.setText(getResources().getString(R.string.next));
				btnPrev.setVisibility(View.GONE);
				scroll.fullScroll(ScrollView.FOCUS_UP);
				break;
			case 1:
				llPage1.setVisibility(View.GONE);
				llPage2.setVisibility(View.VISIBLE);
		
				btnNext.setText(getResources().getString(R.string.finish));
				// Prev is hidden on both pages, as it is in onCreate.
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
				scroll.fullScroll(ScrollView.FOCUS_UP);
				break;
			default:
				llPage1.setVisibility(View.VISIBLE);
				llPage2.setVisibility(View.GONE);
				
				btnNext.setText("Next");			
				btnPrev.setVisibility(View.GONE);
				scroll.fullScroll(ScrollView.FOCUS_UP);
        }
	}
}
