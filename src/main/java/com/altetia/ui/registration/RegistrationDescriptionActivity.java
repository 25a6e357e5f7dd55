/*
 * Shows a two-page guide inside a scroll view that the user pages through with Next until the
 * activity finishes. Next advances currentPage, and setPage shows the layout for that page,
 * relabels Next and scrolls back to the top. Pressing Next on the last page finishes the activity,
 * and Close finishes it at any time. onCreate never calls setPage, so the first page looks the way
 * the layout file sets it.
 */
package com.altetia.ui.registration;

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

public class RegistrationDescriptionActivity extends Activity {

    private LinearLayout llPage1 = null;
    private LinearLayout llPage2 = null;

    private Button btnNext = null;
    private Button btnPrev = null;
    private Button btnClose = null;
    ScrollView scroll = null;

    /**
     * While the screen is shown this stays within 0..1; Next only pushes it to 2 on the way to
     * finish().
     */
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.registration_desc);

        // findView By ID
        llPage1 = (LinearLayout) findViewById(R.id.guide1);
        llPage2 = (LinearLayout) findViewById(R.id.guide2);
        btnNext = (Button) findViewById(R.id.nextbutton);
        btnPrev = (Button) findViewById(R.id.prevbutton);
        btnClose = (Button) findViewById(R.id.closebutton);
        scroll = (ScrollView) findViewById(R.id.scrollbox);

        btnPrev.setVisibility(View.GONE);

        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trace: from 0 it becomes 1, and setPage shows the second page with the finish
                // label; from 1 it becomes 2, which is over 1, so the activity ends without
                // calling setPage.
                currentPage++;
                if (currentPage > 1) {
                    // Coming back to previous activity
                    finish();
                } else {
                    setPage();
                }
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // From page 0 this gives -1, which is reset to 1, so Prev on the first page wraps
                // to the last page.
                currentPage--;
                if (currentPage < 0) {
                    // Last screen, current screen must be 1
                    currentPage = 1;
                }
                setPage();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void setPage() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
        switch (currentPage) {
            case 0:
                llPage1.setVisibility(View.VISIBLE);
                llPage2.setVisibility(View.GONE);
                btnNext.setText(getResources().getString(R.string.next));
                btnPrev.setVisibility(View.GONE);
                // Resets the scroll position so the newly shown page starts at its top rather than
                // where the previous page was left.
                scroll.fullScroll(ScrollView.FOCUS_UP);
                break;

            case 1:
                llPage1.setVisibility(View.GONE);
                llPage2.setVisibility(View.VISIBLE);
                // On the last page Next is relabelled with the finish string, because its next
                // press ends the activity.
                btnNext.setText(getResources().getString(R.string.finish));
                btnPrev.setVisibility(View.GONE);
                btnNext.setVisibility(View.VISIBLE);
                scroll.fullScroll(ScrollView.FOCUS_UP);
                break;

            // The handlers above only call setPage with 0 or 1. Any other value falls back to the
            // first-page layout, with the label set from a literal instead of a string resource.
            default:
                llPage1.setVisibility(View.VISIBLE);
                llPage2.setVisibility(View.GONE);
                btnNext.setText("Next");
                btnPrev.setVisibility(View.GONE);
                scroll.fullScroll(ScrollView.FOCUS_UP);
                break;
        }
    }
}
