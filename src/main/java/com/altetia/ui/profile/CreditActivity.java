package com.altetia.ui.profile;

import com.altetia.ui.misc.GenericWebViewActivity;

/**
 * The credit order page: the web page named by the String extra EXTRA_WEBVIEW_URL, shown as
 * GenericWebViewActivity shows it.
 */
public class CreditActivity extends GenericWebViewActivity {
}
