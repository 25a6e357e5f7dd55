/*
 * String helpers: PIN extraction from an SMS, locale-aware dates and times, PIN and number
 * validation, and duration formatting. There are also chat-preview labels, conversion between "+"
 * numbers and a "VN"-prefixed form, a keyed MD5 hex digest of a password, and clipboard access.
 * addVN and convertRawPhoneNumberToVName produce the VN form, and removeVN turns it back into a
 * "+" number.
 */
package com.altetia.util;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.altetia.R;
import com.altetia.bean.Country;
import com.altetia.manager.VPHOContactManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	private static final String LOG_TAG = "VPHO:StringUtils";
	/**
	 * Appended to the password before hashing in getSysPass, so changing it changes every derived
	 * value.
	 */
	private static String SYS_PASS_KEY = "SYS_PASS_KEY_PLACEHOLDER";

	/**
	 * Assumed message content is in the following format: "VPHO#1234"
	 * "#1234" is the pin, if not correct pls return a empty text
	 */

	public static String checkSmsContent(String msg) {
		int i;
		String pinStr = "";
		char[] strChar;
		boolean pinNo;

		// Takes the first digit anywhere in the message plus the next three characters.
		// "VPHO#1234" gives "1234". "VPHO2 #1234" gives "" because "2 #1" fails parseInt.
		if (msg.contains("VPHO")) {
			strChar = msg.toCharArray();

			for (i = 0; i < strChar.length; i++) {
				if (strChar[i] >= 48 && strChar[i] <= 57) {
					pinNo = true;
				} else {
					pinNo = false;
				}

				if (pinNo) {
					// The fourth character, at i + 3, must be a valid index, or there is no room
					// for a four-character PIN.
					if (i + 3 >= strChar.length) {
						return "";
					}
					pinStr = "" + strChar[i] + strChar[i + 1] + strChar[i + 2]
							+ strChar[i + 3];

					try {
						Integer.parseInt(pinStr);
					} catch (Exception e) {
						return "";
					}
					return pinStr;
				}

			}

		}

		return "";
	}

	public static String integerToString(int toString) {
		return "" + toString;
	}
	
	public static String getLocaleDate(Context context, Date date) {

		return DateFormat.getMediumDateFormat(context).format(date);

	}

	public static String getLocaleTime(Context context, Date date) {
		String result = null;
		try {
			result = DateFormat.getTimeFormat(context).format(date);
		} catch (Exception e) {
			// If the locale time format throws, the default SimpleDateFormat pattern is used
			// instead.
			result = (new SimpleDateFormat()).format(date).toString();
		}
		return result;
	}

	public static String getLocaleTimeAndDate(Context context, Date date) {
		return getLocaleDate(context, date) + " "
				+ getLocaleTime(context, date);
	}

	public static String getLocaleTimeOrDate(Context context, Date date,
			Date today) {

		String currentDate = StringUtil.getLocaleDate(context, today);

		// Yesterday is today minus 24 hours. Both are compared as formatted medium dates, so the
		// time of day does not matter.
		String yesterday = StringUtil.getLocaleDate(context, new Date(
				today.getTime() - 1000 * 60 * 60 * 24));

		String dateString = StringUtil.getLocaleDate(context, date);

		// Today shows only the time, yesterday the literal "Yesterday", and any other day the
		// medium date.
		if (currentDate.equals(dateString)) {
			dateString = StringUtil.getLocaleTime(context, date);
		} else if (yesterday.equals(dateString)) {
			dateString = "Yesterday";
		}

		return dateString;
	}
	
	public static int stringToInteger(String sIn) {
		// Unparsable or null input returns -1, which callers cannot tell apart from a parsed "-1".
		int iOut = -1;
		try {
			iOut = Integer.valueOf(sIn);
		} catch(NumberFormatException e) {
		}
		
		return iOut;
	}
	
	
	public static boolean isPinCorrect(String pin) {	
		// matches() needs the whole input to fit, so only exactly four digits pass.
		Pattern pattern = Pattern.compile("\\d{4}$");
		Matcher matcher = pattern.matcher(pin);
		return matcher.matches();
	}

	
	public static boolean isPhoneNumberCorrect(String phoneNumber) {
		// Only "+" followed by 9 to 20 digits passes: "+33612345678" does, while "0612345678" and
		// "+33 612345678" do not.
		if (!phoneNumber.startsWith("+")) return false;
		phoneNumber = phoneNumber.substring(1);
		Pattern pattern = Pattern.compile("\\d{9,20}$");
		Matcher matcher = pattern.matcher(phoneNumber);
		return matcher.matches();
	}
	
  public static String getElapsedTimeHoursMinutesSecondsString(long elapsedTime) {
        
      String retVal = "";
      if (elapsedTime < 0) {
          retVal = "00:00";
      }else {
        // format is "%02d". 3,725,000 ms gives 3725 s and "01:02:05"; 125,000 ms gives "02:05",
        // because a zero hour is left out.
        String format = String.format("%%0%dd", 2);
        elapsedTime = elapsedTime / 1000;
        String seconds = String.format(format, elapsedTime % 60);
        String minutes = String.format(format, (elapsedTime % 3600) / 60);
        String hours = String.format(format, elapsedTime / 3600);
        if(hours.equalsIgnoreCase("00"))
        	retVal = minutes + ":" + seconds;
        else
        	retVal = hours + ":" + minutes + ":" + seconds;
      }
      return retVal;
  }	
  
  public static String cleanLastMessage(String msg, Context context) {
	 
	 if (msg == null) msg ="";

	  // Image, audio and video file names, checked in that order, are replaced by a localized
	  // label for the chat preview.
	  if (VPHOUtil.isImageFileName(msg)) {
		  msg = context.getString(R.string.chatmsg_picture);
	  } else {
		  if (VPHOUtil.isAudioFileName(msg)) {
			  msg = context.getString(R.string.chatmsg_audio);
		  } else {
			   if (VPHOUtil.isVideoFileName(msg)) {
				   msg = context.getString(R.string.chatmsg_video);
			   } else {
				   // ordinary text is kept as it is
			   }
		  }
	  }
	  
	  return msg;
  }
  
  public static String removeVN(String s) {
     if (s == null) return "";
	 else {
	   s = s.trim();	 
	   // Although "VN" may appear anywhere, the text after the first two characters must be 9 to
	   // 20 digits. In practice only a leading "VN" converts: "VN33612345678" becomes
	   // "+33612345678", while "VN123" stays unchanged.
	   if (s.contains("VN")) {
		  String tmp = s.substring(2);
		  Pattern pattern = Pattern.compile("\\d{9,20}$");
		  Matcher matcher = pattern.matcher(tmp);
		  if (matcher.matches()) {
			  s = s.replace("VN", "+");
		  }
      }
  }
  
  return s;
}
  
public static String addVN(String s) {
	// replace changes every "+", so "+33612345678" becomes "VN33612345678".
	if (s.startsWith("+")) {
		s = s.replace("+", "VN");
	}
	
	return s;
}

public static String getSysPass(String password) {
  // getBytes uses the platform default charset, and null is returned only when MD5 is unavailable.
  String syspass = password + SYS_PASS_KEY;
  try {
	byte[] syspassByte = syspass.getBytes();
	MessageDigest md = MessageDigest.getInstance("MD5");
	md.reset();
	md.update(syspassByte);
	byte[] syspassMD5Byte = md.digest();
	StringBuffer sb = new StringBuffer();
	
	// hex encoding, two lowercase digits per byte
	for (int i=0; i<syspassMD5Byte.length; i++) {
	   // ORing with 0x100 forces three hex digits, so substring(1,3) keeps two with a leading
	   // zero: byte 0x0A gives "10a" and then "0a", for 32 characters in all.
	   sb.append(Integer.toHexString((syspassMD5Byte[i] & 0xFF) | 0x100).substring(1,3));
    }
	
	return sb.toString();
  } catch (NoSuchAlgorithmException e) {
	e.printStackTrace();
  }
  return null;
}

public static String convertRawPhoneNumberToVName(String vNameRaw, Context context) {
       // URL-encoded "%2B" becomes "+". "%20", "%2F" and "%23" are dropped, along with '-', '*',
       // '(', ')', '.' and every 'N'.
       if (vNameRaw.contains("%20") || vNameRaw.contains("%2B") || vNameRaw.contains("-") || vNameRaw.contains("%2F") || vNameRaw.contains("%23") || vNameRaw.contains("*")
    		   || vNameRaw.contains("N") || vNameRaw.contains("(") || vNameRaw.contains(")") || vNameRaw.contains(".")) {
    	    	vNameRaw = vNameRaw.replace("%20", "").replace("%2B", "+").replace("-", "").replace("%2F", "").replace("%23", "").replace("*", "").replace("N", "")
    	    	.replace("(", "").replace(")", "").replace(".", "");
       }
    	    	
       if(vNameRaw.startsWith("0")) {
    	   // A leading "0" is replaced by "VN" plus the owner's country code without "+". If that
    	   // code is "+33", "0612345678" becomes "VN33612345678". The next check then no longer
    	   // fires, because the result starts with "VN".
    	   vNameRaw = "VN" + Country.getPhoneCodeByCountyPrefix(VPHOContactManager.getInstance().getOwnerCountry()).replace("+", "") + vNameRaw.substring(1);
       }
          
       if(vNameRaw.startsWith("+")) {
    	  vNameRaw = "VN" + vNameRaw.substring(1);
       } 

      return vNameRaw;
}

public static void copyToClipBoard(Context context, String txtToCopy) {
	// android.text.ClipboardManager is the text-only clipboard API; setText replaces the current
	// clip.
	ClipboardManager clipManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
	clipManager.setText(txtToCopy);
	Toast.makeText(context, "Text copied to clipboard." ,Toast.LENGTH_SHORT).show();
}

public static String pasteFromClipBoard(Context context) {
	ClipboardManager clipManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
	CharSequence clipText = clipManager.getText();
	// An empty clipboard returns "" rather than null.
	return clipText == null ? "" : clipText.toString();
}

}
