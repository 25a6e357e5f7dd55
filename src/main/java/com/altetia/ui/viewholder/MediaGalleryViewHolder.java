package com.altetia.ui.viewholder;

import android.view.View;
import android.widget.ImageView;

import com.altetia.R;
import com.altetia.bean.MediaFileEntry;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOContactManager;
import com.altetia.util.BitmapUtil;

public class MediaGalleryViewHolder {
	
	private static final String LOG_TAG = "VPHO:MediaGalleryViewHolder";
	
	private View mRow;
	
	private ImageView ivGallery1;
	
	public MediaGalleryViewHolder(View _row){
		mRow = _row;
	}
	
	public static int getResourceId(){
		return R.layout.gallery_row_item;
	}
	
	public ImageView getIvGallery(){
		if(ivGallery1 == null)
			ivGallery1 = (ImageView)mRow.findViewById(R.id.gallery_image1);
		return ivGallery1;
	}
	
	/**
	 * The entry must not be null. Photo thumbnails are decoded again on every call, sized to 100
	 * dp in each direction for the current screen density.
	 */
	public void setImage(MediaFileEntry entry){
		// A received file (not the owner's) holds a bare name and lies in VPHOFiles under the home
		// directory, as in MediaGalleryActivity.
		String fileName = entry.getFileName();
		if(!entry.getvName().equals(VPHOContactManager.getInstance().getOwnerVName()))
			fileName = VPHOConstant.VPHOHomeDir + "/" + "VPHOFiles" + "/" + fileName;
		// Type 2 is audio, type 3 is video; anything else is shown as a photo thumbnail
		if(entry.getType() == 2)
			getIvGallery().setImageResource(R.drawable.gallery_icon_audio);
		else if(entry.getType() == 3)
			getIvGallery().setImageResource(R.drawable.gallery_video_icon);
		else
			getIvGallery().setImageBitmap(BitmapUtil.getBitmapThumb(mRow.getContext(), fileName, BitmapUtil.dpToPixels(mRow.getContext(), 100), BitmapUtil.dpToPixels(mRow.getContext(), 100)));
	}

}
