// Stand-in for the copy of the old Facebook Android SDK (com.altetia.facebook.DialogError): the error a
// DialogListener's onError receives.
package com.altetia.facebook;

public class DialogError extends Throwable {
}
