package com.altetia.ui.profile;

/**
 * Lists authorized contacts like CallForwardToVphoListActivity. Picking one stores its VName under the config key
 * EXTRA_VNAME_TO_BLOCK and goes back to the block list, which reads the key on resume and blocks.
 */
public class BlockContactActivity extends CallForwardToVphoListActivity {

	@Override
	protected String getResultKey() {
		return "EXTRA_VNAME_TO_BLOCK";
	}
}
