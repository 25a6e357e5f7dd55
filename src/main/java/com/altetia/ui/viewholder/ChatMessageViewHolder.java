/*
 * Binds one inflated chat row, showing it either as a text bubble or as a shared-file entry, and
 * caches each child view the first time a getter finds it in the row. A caller sets the status and
 * position, then calls setMessage or setFile, then setOwnMessage to pick the bubble side and
 * timestamps. For file rows it then calls one of setFileDownload, setFileProgress or
 * setFileOpenForward to pick which buttons show. Each file entry has two control sets: the plain
 * one used when the file is the user's own, and the one suffixed 2 used otherwise. Clicks go
 * through OnButtonClickListener, which is asked via BeforeOnClick first; onClick runs only when
 * that returns true, with the stored position and an action id. The status stored by setStatus is
 * shared state that picks the checkmark image and, in setFileOpenForward, whether the checkmark
 * shows.
 */
package com.altetia.ui.viewholder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.util.BitmapUtil;
import com.altetia.util.DeviceCompatibility;
import com.altetia.util.VPHOUtil;
import com.altetia.widget.EmoticonTextView;

import java.io.File;

public class ChatMessageViewHolder {

    public static String LOG_TAG = "VPHO:ChatMessViewHolder";
    
    protected int padOwner, padOther;
    /**
     * Written by setOwnMessage, where it picks between the incoming and own bubble styles; it
     * starts as true.
     */
    protected boolean mOwnMsg;
    /**
     * Row index passed back in every listener call; -1 until setPosition runs. The click handlers
     * read this field when the click happens, not when they are installed, so a later setPosition
     * changes what an existing handler reports.
     */
    protected int mPosition;
    
    protected final int CALL_ENDED = 1, BOTH_CALL = 2, MISSED_CALL = 3;
    protected final int FILE_MESSAGE = 0 , NORMAL_MESSAGE = 1;
    
    /**
     * Each view field stays null until its getter first runs findViewById on mRow. After that the
     * cached reference is returned, so each getter keeps handing out the same child for the life
     * of the holder.
     */
    protected TextView tvName, tvTimestamp, tvTimestamp2, tvTimestampIncoming, tvTimestampOutgoing;
    protected TextView tvProgressMessage;
    protected ImageView ivCheckmark,ivCheckmarkOutgoing;
    protected EmoticonTextView tvMessage;
    protected ImageView icCall;
    protected ImageView btnResend;
    protected LinearLayout llMain;
    protected LinearLayout llShareFile;
    protected LinearLayout llShareFileAlias;
    protected LinearLayout llShareFileAlias2;
    protected ImageView ivPreview; 
    protected Button btnDownload;
    protected Button btnOpen;
    protected Button btnForward;
    protected Button btnDownload2;
    protected Button btnOpen2;
    protected Button btnForward2;
    protected ProgressBar pbFileTransfer;
    protected ProgressBar pbFileTransfer2;
    /**
     * Delivery status read by getViewCheckmark to choose the image and by setFileOpenForward to
     * decide whether the checkmark shows. It must be set through setStatus before those calls for
     * them to see it.
     */
    protected int mCurrentStatus;
    protected View mRow;
    /**
     * The file buttons and the preview tap use the first listener; only the resend button uses the
     * second. Either may be null, and then the matching clicks do nothing.
     */
    protected OnButtonClickListener onButtonClickListener = null;
    protected OnButtonClickListener onButtonResendClickListener = null;

    /**
     * Only stores the row; no child lookup happens here. A layout that lacks one of the ids
     * therefore fails only later, when the getter's null result is first used.
     */
    public ChatMessageViewHolder(View row) {
        tvName = null;
        tvTimestamp = null;
        tvTimestamp2 = null;
        tvTimestampIncoming = null;
        tvTimestampOutgoing = null;
        tvProgressMessage = null;
        ivCheckmark = null;
        ivCheckmarkOutgoing = null;
        tvMessage = null;
        icCall = null;
        btnResend = null;
        llMain = null;
        llShareFile = null;
        llShareFileAlias = null;
        llShareFileAlias2 = null;
        ivPreview = null; 
        btnDownload = null;
        btnOpen = null;
        btnForward = null;
        btnDownload2 = null;
        btnOpen2 = null;
        btnForward2 = null;
        pbFileTransfer = null;
        pbFileTransfer2 = null;
        mCurrentStatus = 0;
        onButtonClickListener = null;
        onButtonResendClickListener = null;
        
        mRow = row;
        
        padOwner = 0;
        padOther = 0;
        mOwnMsg = true;
        mPosition = -1;
    }

    public int getPadOwner() {
        return padOwner;
    }

    public void setPadOwner(int padOwner) {
        this.padOwner = padOwner;
    }

    public int getPadOther() {
        return padOther;
    }

    public void setPadOther(int padOther) {
        this.padOther = padOther;
    }

    public OnButtonClickListener getOnButtonClickListener() {
        return onButtonClickListener;
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }


    public OnButtonClickListener getOnButtonResendClickListener() {
        return onButtonResendClickListener;
    }


    public void setOnButtonResendClickListener(OnButtonClickListener onButtonResendClickListener) {
        this.onButtonResendClickListener = onButtonResendClickListener;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    /**
     * Static, so the layout to inflate can be known before any holder exists.
     */
    public static int getResourceId() { 
        return  R.layout.chatline;
    }

    /**
     * Same parent layout that setOwnMessage looks up directly to set the row gravity.
     */
    public LinearLayout getViewMainLayout() {
        if (llMain == null) {
            llMain = (LinearLayout) mRow.findViewById(R.id.chatlineParentLayout);
        }
        return llMain;
    }

    protected TextView getViewUserName() {
        if (tvName == null) {
            tvName = (TextView) mRow.findViewById(R.id.username);
        }
        return tvName;
    }

    /**
     * Returns the view with id timestamp; setOwnMessage shows it for incoming messages and hides
     * it for own ones, together with getViewTimestampIncoming2.
     */
    protected TextView getViewTimestampIncoming() {
        if (tvTimestamp == null) {
            tvTimestamp = (TextView) mRow.findViewById(R.id.timestamp);
        }
        return tvTimestamp;
    }


    protected TextView getViewTimestampIncoming2() {
        if (tvTimestampIncoming == null) {
            tvTimestampIncoming = (TextView) mRow.findViewById(R.id.timestamp_incoming);
        }
        return tvTimestampIncoming;
    }

    
    /**
     * Returns the view with id timestamp2; setOwnMessage shows it only for own messages and sets
     * its layout params there.
     */
    protected TextView getViewTimestampOutgoing() {
        if (tvTimestamp2 == null) {
            tvTimestamp2 = (TextView) mRow.findViewById(R.id.timestamp2);
        }
        return tvTimestamp2;
    }

    protected TextView getViewTimestampOutgoing2() {
        if (tvTimestampOutgoing == null) {
            tvTimestampOutgoing = (TextView) mRow.findViewById(R.id.timestamp_outgoing);
        }
        return tvTimestampOutgoing;
    }

    /**
     * Shared by both control sets, but only the other-side transfer state in setFileProgress makes
     * it visible; the other-side paths of setFileDownload and setFileOpenForward hide it again.
     */
    protected TextView getViewProgressMessage() {
        if (tvProgressMessage == null) {
            tvProgressMessage = (TextView) mRow.findViewById(R.id.tvprogressmsg);
        }
        return tvProgressMessage;
    }

    /**
     * Looks up both checkmark views, then sets the same image on both from mCurrentStatus, so
     * every call refreshes the image even when the caller only changes visibility. Statuses 0
     * through 5 give the single checkmark, 6 gives the double one, and any other value, such as 7
     * or -1, gives the gray one. For example, setStatus(6) followed by setChecker(true) shows the
     * double mark on the incoming checkmark.
     */
    protected ImageView getViewCheckmark(int checkType) {
        if (ivCheckmark == null) {
            ivCheckmark = (ImageView) mRow.findViewById(R.id.img_checkmark);
        }
        if (ivCheckmarkOutgoing == null) {
            ivCheckmarkOutgoing = (ImageView) mRow.findViewById(R.id.img_checkmark_outgoing);
        }

        switch (mCurrentStatus) {
            case 0:
            case 1:
            case 2:
                ivCheckmark.setImageResource(R.drawable.checkmark);
                ivCheckmarkOutgoing.setImageResource(R.drawable.checkmark);
                break;

            case 3:
            case 4:
            case 5:
                ivCheckmark.setImageResource(R.drawable.checkmark);
                ivCheckmarkOutgoing.setImageResource(R.drawable.checkmark);
                break;

            case 6:
                ivCheckmark.setImageResource(R.drawable.checkmark_double);
                ivCheckmarkOutgoing.setImageResource(R.drawable.checkmark_double);
                break;

            default:
                ivCheckmark.setImageResource(R.drawable.checkmark_gray);
                ivCheckmarkOutgoing.setImageResource(R.drawable.checkmark_gray);
                break;
        }
        
        // checkType 0 selects the incoming checkmark, anything else the outgoing one
        return (checkType == 0) ? ivCheckmark : ivCheckmarkOutgoing;
    }

    protected EmoticonTextView getViewMessage() {
        if (tvMessage == null) {
            tvMessage = (EmoticonTextView) mRow.findViewById(R.id.tvmessage);
        }
        return tvMessage;
    }
    
    /**
     * setFile shows this block plus one of the two alias layouts; setMessage hides all three.
     */
    protected LinearLayout getLaySharefile() {
        if (llShareFile == null) {
            llShareFile = (LinearLayout) mRow.findViewById(R.id.sharefile);
        }
        return llShareFile;
    }
    protected LinearLayout getLaySharefileAlias() {
        if (llShareFileAlias == null) {
            llShareFileAlias = ((LinearLayout) mRow.findViewById(R.id.sharefile_aliase));
        }
        return llShareFileAlias;
    }
    
    protected LinearLayout getLaySharefileAlias2() {
        if (llShareFileAlias2 == null) {
            llShareFileAlias2 = ((LinearLayout) mRow.findViewById(R.id.sharefile_aliase2));
        }
        return llShareFileAlias2;
    }
    
    protected ImageView getResendButton() {
        if (btnResend == null) {
            btnResend = ((ImageView) mRow.findViewById(R.id.button_resend));
        }
        return btnResend;
    }
    
    protected ImageView getViewFilePreview() {
        if (ivPreview == null) {
            ivPreview = (ImageView) mRow.findViewById(R.id.ivpreview);
        }
        return ivPreview;
    }


    
    protected Button getButtonDownload() {
        if (btnDownload == null) {
            btnDownload = (Button) mRow.findViewById(R.id.btdownload);
        }
        return btnDownload;
    }


    protected Button getButtonDownload2() {
        if (btnDownload2 == null) {
            btnDownload2 = (Button) mRow.findViewById(R.id.btdownload2);
        }
        return btnDownload2;
    }

    protected Button getButtonOpen() {
        if (btnOpen == null) {
            btnOpen = (Button) mRow.findViewById(R.id.btopen);
        }
        return btnOpen;
    }


    protected Button getButtonOpen2() {
        if (btnOpen2 == null) {
            btnOpen2 = (Button) mRow.findViewById(R.id.btopen2);
        }
        return btnOpen2;
    }

    protected Button getButtonForward() {
        if (btnForward == null) {
            btnForward = (Button) mRow.findViewById(R.id.btforward);
        }
        return btnForward;
    }


    protected Button getButtonForward2() {
        if (btnForward2 == null) {
            btnForward2 = (Button) mRow.findViewById(R.id.btforward2);
        }
        return btnForward2;
    }

    protected ProgressBar getProgressBar() {
        if (pbFileTransfer == null) {
            pbFileTransfer = (ProgressBar) mRow.findViewById(R.id.progress);
        }
        return pbFileTransfer;
    }


    protected ProgressBar getProgressBar2() {
        if (pbFileTransfer2 == null) {
            pbFileTransfer2 = (ProgressBar) mRow.findViewById(R.id.progress2);
        }
        return pbFileTransfer2;
    }


    /**
     * Reads the text back from the view, so it returns whatever setUserName last put there, or the
     * layout's initial text if nothing was set.
     */
    public String getUserName() {
        return getViewUserName().getText().toString();
    }

    public void setUserName(String value) {
        getViewUserName().setText(value);
    }

    /**
     * Writes the same timestamp into all four timestamp views; which of them are visible is
     * decided by setOwnMessage and setFile.
     */
    public void setTitle(String title, String timestamp) {
        getViewTimestampOutgoing().setText(timestamp);
        getViewTimestampIncoming().setText(timestamp);
        getViewTimestampOutgoing2().setText(timestamp);
        getViewTimestampIncoming2().setText(timestamp);
    }


    /**
     * Switches the row to text mode by hiding the file block and both alias layouts before showing
     * the message view, so whatever setFile showed earlier is hidden. The text is drawn through
     * setEmojiText with a factor of 0.75.
     */
    public void setMessage(String message, int view,int type) {
        getLaySharefile().setVisibility(View.GONE);   
        getLaySharefileAlias().setVisibility(View.GONE);
        getLaySharefileAlias2().setVisibility(View.GONE);
        getViewMessage().setVisibility(View.VISIBLE);
        getViewMessage().setEmojiText(message, 0.75);
        
        // Installed again on every call. It reports action id 0 straight to onClick without asking
        // BeforeOnClick, and does nothing when no resend listener is set. Whether the button is
        // visible is left to showResendOption.
        getResendButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onButtonResendClickListener != null) {
                    onButtonResendClickListener.onClick(ChatMessageViewHolder.this, mPosition, 0);
                }
            }
        });
    }


    /**
     * Only stores the value. The checkmark image changes on the next getViewCheckmark call, which
     * setChecker, setOwnMessage and the file-state methods all make.
     */
    public void setStatus(int status) {
        mCurrentStatus = status;
    }

    public void showResendOption(boolean isShow) {
        if (isShow) {
            getResendButton().setVisibility(View.VISIBLE);
        } else {
            getResendButton().setVisibility(View.GONE);
        }
    }
    
    

    /**
     * Switches the row to file mode. It hides the text view and the second pair of timestamps,
     * shows the file block and exactly one alias layout: the first when fileown is true, the
     * second otherwise. The open button on the shown side is labelled open for image file names
     * and play for any other name. It then installs click handlers on that side's three buttons
     * and fills the preview from uri.
     */
    public void setFile(String answer, String uri,boolean fileown) {
        getViewMessage().setVisibility(View.GONE); 
        getLaySharefile().setVisibility(View.VISIBLE);
        getViewTimestampIncoming2().setVisibility(View.GONE);
        getViewTimestampOutgoing2().setVisibility(View.GONE);
        if (fileown) {
            getLaySharefileAlias().setVisibility(View.VISIBLE);      
            getLaySharefileAlias2().setVisibility(View.GONE);
            if (!VPHOUtil.isImageFileName(uri)) {
                getButtonOpen().setText(getButtonOpen().getResources().getString(R.string.play));
            } else {
                getButtonOpen().setText(getButtonOpen().getResources().getString(R.string.open));
            }
        } else {
            getLaySharefileAlias().setVisibility(View.GONE);     
            getLaySharefileAlias2().setVisibility(View.VISIBLE);
            if (!VPHOUtil.isImageFileName(uri)) {
                getButtonOpen2().setText(getButtonOpen().getResources().getString(R.string.play));
            } else {
                getButtonOpen2().setText(getButtonOpen().getResources().getString(R.string.open));
            }
        }
        if (fileown) {
            // Uses action id 104 for both the BeforeOnClick check and onClick. Before reporting,
            // it resets the own progress bar to 0 of 100 and calls setFileProgress(true), which
            // for the own side shows open and forward and hides the download button and the bar.
            getButtonDownload().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onButtonClickListener != null && onButtonClickListener.BeforeOnClick(ChatMessageViewHolder.this, mPosition, 104)) {
                        getProgressBar().setProgress(0);
                        getProgressBar().setMax(100);
                        setFileProgress(true);
                        onButtonClickListener.onClick(ChatMessageViewHolder.this, mPosition, 104);
                    }
                }
            });
            // The own-side open and forward handlers ask BeforeOnClick with 101 but report 102 and
            // 103 to onClick. A listener therefore sees 101 at the check and the specific id only
            // in onClick.
            getButtonOpen().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onButtonClickListener != null && onButtonClickListener.BeforeOnClick(ChatMessageViewHolder.this, mPosition, 101)) {
                        onButtonClickListener.onClick(ChatMessageViewHolder.this, mPosition, 102);
                    }
                }
            });
            getButtonForward().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onButtonClickListener != null && onButtonClickListener.BeforeOnClick(ChatMessageViewHolder.this, mPosition, 101)) {
                        onButtonClickListener.onClick(ChatMessageViewHolder.this, mPosition, 103);
                    }
                }
            });
        } else {
            // Uses 101 for both the check and the report. It resets the second progress bar to 0
            // of 100, then setFileProgress(false) shows that bar and the progress message and
            // hides every button, so download cannot be pressed again while the bar is up.
            getButtonDownload2().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onButtonClickListener != null && onButtonClickListener.BeforeOnClick(ChatMessageViewHolder.this, mPosition, 101)) {
                        getProgressBar2().setProgress(0);
                        getProgressBar2().setMax(100);
                        setFileProgress(false);
                        onButtonClickListener.onClick(ChatMessageViewHolder.this, mPosition, 101);
                    }
                }
            });
            // Same ids as the own-side open and forward handlers: check with 101, report 102 here
            // and 103 for forward.
            getButtonOpen2().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onButtonClickListener != null && onButtonClickListener.BeforeOnClick(ChatMessageViewHolder.this, mPosition, 101)) {
                        onButtonClickListener.onClick(ChatMessageViewHolder.this, mPosition, 102);
                    }
                }
            });
            getButtonForward2().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onButtonClickListener != null && onButtonClickListener.BeforeOnClick(ChatMessageViewHolder.this, mPosition, 101)) {
                        onButtonClickListener.onClick(ChatMessageViewHolder.this, mPosition, 103);
                    }
                }
            });
        }
        // Non-image names get a fixed placeholder by kind: audio, video, or anything else. Image
        // names are thumbnailed only when the file exists and is readable. An image file that
        // exists but cannot be read leaves the preview view exactly as it was.
        File previewfile = new File(uri);
        if (!VPHOUtil.isImageFileName(uri)) {
            if (VPHOUtil.isAudioFileName(uri)) {
                setDefaultAudioPreview();
            } else if (VPHOUtil.isVideoFileName(uri)) {
                setDefaultVideoPreview(uri);
            } else {
                setDefaultPreview();
            }
        } else {
            if (previewfile.exists()) {
                if (previewfile.canRead()) {
                    ImageView iv = getViewFilePreview();
                    Bitmap bmp = BitmapUtil.decodeResource(mRow.getResources(), R.drawable.placeholder_default_l);
                    // The placeholder is decoded first, so it is what gets shown if thumbnailing
                    // or rounding fails (getBitmapThumb returns null then). The view is resized to
                    // the rounded bitmap only when both steps succeed.
                    try {
                        // The thumbnail is bounded by 96 by 70 dp, converted to pixels for this
                        // device, and the rounding step gets a corner argument of 10.
                        Bitmap thumb = BitmapUtil.getBitmapThumb(mRow.getContext(), uri, BitmapUtil.dpToPixels(mRow.getContext(), 96), BitmapUtil.dpToPixels(mRow.getContext(), 70));
                        thumb = BitmapUtil.getRoundedCornerBitmap(thumb, ActiveFrame.getTabContext(), 10L);
                        // Sizing the view to the rounded thumbnail fits the preview to the image
                        // rather than to the fixed 96 by 70 dp box the placeholders use.
                        iv.setLayoutParams(new LinearLayout.LayoutParams(thumb.getWidth(), thumb.getHeight()));
                        bmp = thumb;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    iv.setImageBitmap(bmp);
                }
            } else {
                // When the image file does not exist, the default placeholder is shown in the
                // fixed 96 by 70 dp box.
                ImageView iv = getViewFilePreview();
                Bitmap bmp = BitmapUtil.decodeResource(mRow.getResources(), R.drawable.placeholder_default_l);
                iv.setLayoutParams(new LinearLayout.LayoutParams(BitmapUtil.dpToPixels(mRow.getContext(), 96), BitmapUtil.dpToPixels(mRow.getContext(), 70)));
                iv.setImageBitmap(bmp);
            }
        }
    }
    
    
    /**
     * Styles the bubble for one of three cases, checked in order. State 101 gives a centered
     * date-style balloon, half the display wide, with white 13sp text and no checkmark or
     * timestamps. Otherwise, when mOwnMsg is false, it gives the yellow balloon on the right with
     * the incoming timestamps. Otherwise it gives the gray balloon on the left with the outgoing
     * timestamps, plus a checkmark only when useCheckmark is true. Because state 101 is tested
     * first, ownMsg is stored but has no effect on that style.
     */
    public void setOwnMessage(boolean ownMsg,int state,int type,boolean useCheckmark,int txtSize,boolean isCentered) {
        this.mOwnMsg = ownMsg;
        LinearLayout lo = (LinearLayout) mRow.findViewById(R.id.speachballoon);
        if ((lo != null) && (state == 101)) {
            
            ((LinearLayout) mRow.findViewById(R.id.chatlineParentLayout)).setGravity(Gravity.CENTER);
            lo.setBackgroundResource(R.drawable.chatdates2);
            // Widths come from the display width in pixels. On a 1080-pixel display the balloon is
            // 1080 / 2 = 540 wide, and the text's maximum width is 1080 / 1.5 = 720.0, cast to
            // 720.
            LinearLayout.LayoutParams adaptLayout = new LinearLayout.LayoutParams(DeviceCompatibility.getDisplay(ActiveFrame.getMe()).getWidth() / 2, LayoutParams.MATCH_PARENT);
            adaptLayout.setMargins(0, 0, 0, 0);
            lo.setGravity(Gravity.CENTER);
            lo.setLayoutParams(adaptLayout);
            getViewMessage().setPadding(0, 0, 0, 0);
            getViewMessage().setMaxWidth((int) ((DeviceCompatibility.getDisplay(ActiveFrame.getMe()).getWidth() / 1.5)));
            getViewMessage().setTextSize(13);
            getViewMessage().setTextColor(Color.WHITE);
            this.mRow.setPadding(0, 15, 0, 0);
            getViewCheckmark(1).setVisibility(View.GONE);
            
            getViewTimestampIncoming().setVisibility(View.GONE);
            getViewTimestampOutgoing().setVisibility(View.GONE);

            getViewTimestampIncoming2().setVisibility(View.GONE);
            getViewTimestampOutgoing2().setVisibility(View.GONE);


        } else if (this.mOwnMsg != true) {
            // For incoming messages, isCentered changes only the balloon's own gravity, centered
            // horizontally instead of right. The parent stays bottom-right in both cases.
            if (isCentered) {
                ((LinearLayout) mRow.findViewById(R.id.chatlineParentLayout)).setGravity(Gravity.BOTTOM  | Gravity.RIGHT);
        
                lo.setBackgroundResource(R.drawable.chatyellowbubble);
                LinearLayout.LayoutParams adaptLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                adaptLayout.setMargins(0, 0, 0, 0);
                lo.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                lo.setLayoutParams(adaptLayout);
        
        
            } else {
            
                ((LinearLayout) mRow.findViewById(R.id.chatlineParentLayout)).setGravity(Gravity.BOTTOM  | Gravity.RIGHT);
                lo.setBackgroundResource(R.drawable.chatyellowbubble);
                LinearLayout.LayoutParams adaptLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                adaptLayout.setMargins(0, 0, 0, 0);
                lo.setGravity(Gravity.BOTTOM  | Gravity.RIGHT);
                lo.setLayoutParams(adaptLayout);
            }
            getViewMessage().setPadding(0, 0, 0, 0);
            getViewMessage().setMaxWidth((int) ((DeviceCompatibility.getDisplay(ActiveFrame.getMe()).getWidth() / 1.5)));
            // Text size comes from txtSize here, unlike the date style's fixed 13.
            getViewMessage().setTextSize(txtSize);
            getViewMessage().setTextColor(Color.BLACK);
            this.mRow.setPadding(0, 15, 0, 0);
            // getViewCheckmark(1) returns the outgoing checkmark, which is hidden for incoming
            // messages whatever useCheckmark says.
            getViewCheckmark(1).setVisibility(View.GONE);
            
            getViewTimestampIncoming().setVisibility(View.VISIBLE);
            getViewTimestampOutgoing().setVisibility(View.GONE);

            getViewTimestampIncoming2().setVisibility(View.VISIBLE);
            getViewTimestampOutgoing2().setVisibility(View.GONE);

        } else {
            // For own messages, isCentered likewise changes only the balloon's gravity; the parent
            // stays bottom-left.
            if (isCentered) { 
                ((LinearLayout) mRow.findViewById(R.id.chatlineParentLayout)).setGravity(Gravity.BOTTOM | Gravity.LEFT);
                lo.setBackgroundResource(R.drawable.chatgraybubble);
                LinearLayout.LayoutParams adaptLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                lo.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                adaptLayout.setMargins(0, 0, 0, 0);
                lo.setLayoutParams(adaptLayout);

            } else {
            
                ((LinearLayout) mRow.findViewById(R.id.chatlineParentLayout)).setGravity(Gravity.BOTTOM | Gravity.LEFT);
                lo.setBackgroundResource(R.drawable.chatgraybubble);
                LinearLayout.LayoutParams adaptLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                lo.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                adaptLayout.setMargins(0, 0, 0, 0);
                lo.setLayoutParams(adaptLayout);
            }

            getViewMessage().setPadding(0, 0, 0, 0);
            getViewMessage().setMaxWidth((int) (DeviceCompatibility.getDisplay(ActiveFrame.getMe()).getWidth() / 1.5));
            getViewMessage().setTextSize(txtSize);
            this.mRow.setPadding(0, 15, 0, 0);
            // Only own, non-date messages can show the outgoing checkmark; its image still follows
            // mCurrentStatus.
            if (useCheckmark) {
                getViewCheckmark(1).setVisibility(View.VISIBLE);
            } else {
                getViewCheckmark(1).setVisibility(View.GONE);
            }
            // Wrap-content width with match-parent height, applied only to the plain outgoing
            // timestamp view below.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            getViewMessage().setTextColor(Color.BLACK);

            getViewTimestampIncoming().setVisibility(View.GONE);
            getViewTimestampOutgoing().setVisibility(View.VISIBLE);
            getViewTimestampIncoming2().setVisibility(View.GONE);
            getViewTimestampOutgoing2().setVisibility(View.VISIBLE);

            getViewTimestampOutgoing().setLayoutParams(textParams);


        }



    }
    
    /**
     * Toggles only the incoming checkmark (getViewCheckmark(0)); the call also refreshes the image
     * on both checkmarks from mCurrentStatus.
     */
    public void setChecker(boolean s) {
        if (s == true) {
            ChatMessageViewHolder.this.getViewCheckmark(0).setVisibility(View.VISIBLE);
        } else {
            ChatMessageViewHolder.this.getViewCheckmark(0).setVisibility(View.GONE);
        }
        return;
    }



    /**
     * Pre-transfer state. Only the chosen side's download button shows; all other buttons and both
     * progress bars on both sides are hidden, and the incoming checkmark is hidden. The progress
     * message is hidden only on the other-side path.
     */
    public void setFileDownload(boolean fileownMsg) {
        
        if (fileownMsg) {
            getButtonDownload().setVisibility(View.VISIBLE);
            getButtonOpen().setVisibility(View.GONE);
            getButtonForward().setVisibility(View.GONE);
            getProgressBar().setVisibility(View.GONE);
            
            getButtonDownload2().setVisibility(View.GONE);
            getButtonOpen2().setVisibility(View.GONE);
            getButtonForward2().setVisibility(View.GONE);
            getProgressBar2().setVisibility(View.GONE);
            setChecker(false);
        } else {
            
            getButtonDownload2().setVisibility(View.VISIBLE);
            getButtonOpen2().setVisibility(View.GONE);
            getButtonForward2().setVisibility(View.GONE);
            getProgressBar2().setVisibility(View.GONE);
            getViewProgressMessage().setVisibility(View.GONE);
            
            getButtonDownload().setVisibility(View.GONE);
            getButtonOpen().setVisibility(View.GONE);
            getButtonForward().setVisibility(View.GONE);
            getProgressBar().setVisibility(View.GONE);
            setChecker(false);
            
        }

    }
    
    /**
     * Transfer state. For the own side it shows open and forward, hides the bar and turns the
     * incoming checkmark on. For the other side it shows the second progress bar and the progress
     * message, hides every button and turns the checkmark off.
     */
    public void setFileProgress(boolean ownfileMsg) {
        
        if (ownfileMsg) {
            getButtonDownload().setVisibility(View.GONE);
            getButtonOpen().setVisibility(View.VISIBLE);
            getButtonForward().setVisibility(View.VISIBLE);
            getProgressBar().setVisibility(View.GONE);
            
            getButtonDownload2().setVisibility(View.GONE);
            getButtonOpen2().setVisibility(View.GONE);
            getButtonForward2().setVisibility(View.GONE);
            getProgressBar2().setVisibility(View.GONE);
            setChecker(true);
           
        } else {
            getButtonDownload2().setVisibility(View.GONE);
            getButtonOpen2().setVisibility(View.GONE);
            getButtonForward2().setVisibility(View.GONE);
            getProgressBar2().setVisibility(View.VISIBLE);
            getViewProgressMessage().setVisibility(View.VISIBLE);
            
            getButtonDownload().setVisibility(View.GONE);
            getButtonOpen().setVisibility(View.GONE);
            getButtonForward().setVisibility(View.GONE);
            getProgressBar().setVisibility(View.GONE);
            setChecker(false);
            
        }
      

    }
    
    /**
     * Finished state: open and forward show on the chosen side, and both bars and the other side's
     * controls are hidden. The checkmark is turned on only when mCurrentStatus is above 2, for
     * example 3 or 6; for 0 to 2 its visibility is left as an earlier call set it.
     */
    public void setFileOpenForward(boolean ownfileMsg) {
        if (ownfileMsg) {
            getButtonDownload().setVisibility(View.GONE);
            getButtonOpen().setVisibility(View.VISIBLE);
            getButtonForward().setVisibility(View.VISIBLE);
            getProgressBar().setVisibility(View.GONE);
            
            getButtonDownload2().setVisibility(View.GONE);
            getButtonOpen2().setVisibility(View.GONE);
            getButtonForward2().setVisibility(View.GONE);
            getProgressBar2().setVisibility(View.GONE);
            if (mCurrentStatus > 2) {
                setChecker(true);
            }
        } else {
            getButtonDownload2().setVisibility(View.GONE);
            getButtonOpen2().setVisibility(View.VISIBLE);
            getButtonForward2().setVisibility(View.VISIBLE);
            getProgressBar2().setVisibility(View.GONE);
            getViewProgressMessage().setVisibility(View.GONE);
            
            getButtonDownload().setVisibility(View.GONE);
            getButtonOpen().setVisibility(View.GONE);
            getButtonForward().setVisibility(View.GONE);
            getProgressBar().setVisibility(View.GONE);
            if (mCurrentStatus > 2) {
                setChecker(true);
            }
        }
        // Tapping the preview acts like the open buttons: check with 101, report 102. This is the
        // only method here that gives the preview a click handler.
        ImageView preview = getViewFilePreview();
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onButtonClickListener != null && onButtonClickListener.BeforeOnClick(ChatMessageViewHolder.this, mPosition, 101)) {
                    onButtonClickListener.onClick(ChatMessageViewHolder.this, mPosition, 102);
                }
            }
        });
    }


    /**
     * Updates both bars together, and only while max is strictly greater than progress. A call
     * such as setProgress(100, 100), or any call with max 0, leaves both bars as they were.
     */
    public void setProgress(int progress, int max) {
        if (max > progress) {
            getProgressBar2().setProgress(progress);
            getProgressBar2().setMax(max);

            getProgressBar().setProgress(progress);
            getProgressBar().setMax(max);
        }
    }
    



    /**
     * The profile picture resource sets the output size. A non-null foreground is scaled to
     * exactly that width and height, without keeping its aspect ratio, and rounded with corner
     * argument 10; a null foreground shows the profile picture itself. The view's layout params
     * are not touched, so it keeps the size setFile gave it.
     */
    public void setFilePreview(Bitmap foreground) {
        Bitmap bmp = BitmapUtil.decodeResource(mRow.getResources(), R.drawable.profilepicture);

        int w = bmp.getWidth();
        int h = bmp.getHeight();

        if (foreground != null) {
            bmp = Bitmap.createScaledBitmap(foreground, w, h, true);
            bmp = BitmapUtil.getRoundedCornerBitmap(bmp, w, h, ActiveFrame.getTabContext(), 10L);
        }

        ImageView iv = getViewFilePreview();
        iv.setImageBitmap(bmp);
    }

    /**
     * Null bytes, or bytes BitmapFactory cannot decode (decodeByteArray returns null then), fall
     * through to the profile picture.
     */
    public void setFilePreview(byte[] rawfileData) {
        Bitmap foreground = null;

        if (rawfileData != null) {
            foreground = BitmapFactory.decodeByteArray(rawfileData, 0, rawfileData.length);
        }
        setFilePreview(foreground);
    }

    /**
     * Any value below 0 is ignored and leaves the preview unchanged; other values must name a
     * drawable resource for the decode.
     */
    public void setPhotoResource(int value) {
        if (value > -1) {
            Bitmap bmp = BitmapUtil.decodeResource(mRow.getResources(), value);
            setFilePreview(bmp);
        }
    }
    

    /**
     * The three default previews share the fixed 96 by 70 dp box and differ only in the drawable
     * shown.
     */
    protected void setDefaultPreview() {
        ImageView iv = getViewFilePreview();

        iv.setLayoutParams(new LinearLayout.LayoutParams(BitmapUtil.dpToPixels(mRow.getContext(), 96), BitmapUtil.dpToPixels(mRow.getContext(), 70)));
        iv.setImageResource(R.drawable.profilepicture);
    }

    protected void setDefaultAudioPreview() {
        ImageView iv = getViewFilePreview();

        iv.setLayoutParams(new LinearLayout.LayoutParams(BitmapUtil.dpToPixels(mRow.getContext(), 96), BitmapUtil.dpToPixels(mRow.getContext(), 70)));
        iv.setImageResource(R.drawable.placeholder_audionote_l);
    }
     
    protected void setDefaultVideoPreview(String uri) {
        ImageView iv = getViewFilePreview();

        iv.setLayoutParams(new LinearLayout.LayoutParams(BitmapUtil.dpToPixels(mRow.getContext(), 96), BitmapUtil.dpToPixels(mRow.getContext(), 70)));
        iv.setImageResource(R.drawable.placeholder_videonote_l);
    }



    
    
    /**
     * BeforeOnClick gates each file-control click: false stops it before any progress reset or
     * state change, while true lets the holder prepare the UI and then call onClick. File controls
     * use action ids 101 to 104; the resend button uses 0 and skips BeforeOnClick.
     */
    public interface OnButtonClickListener {
        public boolean BeforeOnClick(ChatMessageViewHolder holder, int position, int actionId);
        public void onClick(ChatMessageViewHolder holder, int position, int actionId);
    }
    
}
