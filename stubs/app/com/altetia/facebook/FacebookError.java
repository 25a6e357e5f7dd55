// Stand-in for the copy of the old Facebook Android SDK (com.altetia.facebook.FacebookError): the error a
// DialogListener's onFacebookError receives.
package com.altetia.facebook;

public class FacebookError extends RuntimeException {
}
