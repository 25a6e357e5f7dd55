/*
 * Defines the integer codes for the VoIP notification messages passed between components, and a
 * lookup that turns a code back into the text of its constant name. Each message code is a zero
 * base plus an offset, grouped into bands: 1 to 51 for server and call notices, 100 to 102 for
 * display, ISDN and error notices, 200 to 208 for application notices, and 300 to 302 for video
 * window notices. Two refusal reason codes are plain literals in a separate numbering.
 * convertVpMsg is a pure switch over these constants with no shared state, so it needs no call
 * order and no setup.
 */
package com.altetia.constant;

/**
 * Voip消息映射关系
 */
public class VPMSG {
	
	/**
	 * Every message code is VPMSG_BASE plus a fixed offset, so changing the base shifts all
	 * message codes together; REASON_NORMAL and REASON_BUSY are literals and would not move with
	 * it.
	 */
	public static final int VPMSG_BASE  						= (0);

	/**
	 * notify message between serverdatarecver and userappcontroll
	 */
	public static final int VPMSG_SERVERSLISTCHANGED 			= (VPMSG_BASE+1);
	public static final int VPMSG_SERVERSTATUS 					= (VPMSG_BASE+2);
	public static final int VPMSG_CALLFORWARDING 				= (VPMSG_BASE+3);
	public static final int VPMSG_SERVERTRANSFERFINISHED 		= (VPMSG_BASE+4);
	public static final int VPMSG_INVALIDADDR 					= (VPMSG_BASE+5);
	public static final int VPMSG_SERVERNOTRESPONDING 			= (VPMSG_BASE+6);
	public static final int VPMSG_RESOLVED 						= (VPMSG_BASE+7);
	public static final int VPMSG_USERALERTED 					= (VPMSG_BASE+8);
	public static final int VPMSG_CALLREFUSED 					= (VPMSG_BASE+9);
	public static final int VPMSG_CALLACCEPTED 					= (VPMSG_BASE+10);
	public static final int VPMSG_CALLACCEPTEDBYUSER 			= (VPMSG_BASE+11);
	public static final int VPMSG_CONNECTFINISHED 				= (VPMSG_BASE+12);
	public static final int VPMSG_CALLESTABLISHED 				= (VPMSG_BASE+13);
	public static final int VPMSG_CALLSETUPFAILED 				= (VPMSG_BASE+14);
	public static final int VPMSG_CONNECTTIMEOUT 				= (VPMSG_BASE+15);
	public static final int VPMSG_CALLDISCONNECTED 				= (VPMSG_BASE+16);
	public static final int VPMSG_CALLENDED 					= (VPMSG_BASE+17);
	public static final int VPMSG_NEWCALL 						= (VPMSG_BASE+18);
	public static final int VPMSG_KEYPAD 						= (VPMSG_BASE+19);
	public static final int VPMSG_AUDIOMSGCOMPLETE 				= (VPMSG_BASE+20);
	public static final int VPMSG_REMOTELYCONFERENCED 			= (VPMSG_BASE+21);
	public static final int VPMSG_REMOTELYUNCONFERENCED 		= (VPMSG_BASE+22);
	public static final int VPMSG_REMOTELYHELD 					= (VPMSG_BASE+23);
	public static final int VPMSG_REMOTELYRESUMED 				= (VPMSG_BASE+24);
	public static final int VPMSG_CONFERENCEESTABLISHED 		= (VPMSG_BASE+25);
	public static final int VPMSG_CONFERENCEFAILED 				= (VPMSG_BASE+26);
	public static final int VPMSG_CONFERENCEREQ 				= (VPMSG_BASE+27);
	public static final int VPMSG_CONFERENCECALLESTABLISHED 	= (VPMSG_BASE+28);
	public static final int VPMSG_LOCALCONFERENCEREQ 			= (VPMSG_BASE+29);
	public static final int VPMSG_CONFERENCEEND 				= (VPMSG_BASE+30);
	public static final int VPMSG_CALLTRANSFERRED 				= (VPMSG_BASE+31);
	public static final int VPMSG_CHAT 							= (VPMSG_BASE+32);
	public static final int VPMSG_CHATACK 						= (VPMSG_BASE+33);
	public static final int VPMSG_SENDFILEACK_REFUSED 			= (VPMSG_BASE+34);
	public static final int VPMSG_SENDFILEACK_USERALERTED 		= (VPMSG_BASE+35);
	public static final int VPMSG_SENDFILEACK_ACCEPTED 			= (VPMSG_BASE+36);
	public static final int VPMSG_FTPROGRESS 					= (VPMSG_BASE+37);
	public static final int VPMSG_FTTIMEOUT 					= (VPMSG_BASE+38);
	public static final int VPMSG_FTTXCOMPLETE 					= (VPMSG_BASE+39);
	public static final int VPMSG_FTRXCOMPLETE 					= (VPMSG_BASE+40);
	public static final int VPMSG_SENDFILEREQ 					= (VPMSG_BASE+41);
	public static final int VPMSG_SENDFILESUCCESS 				= (VPMSG_BASE+42);
	public static final int VPMSG_SENDFILEFAILED 				= (VPMSG_BASE+43);
	public static final int VPMSG_HELD 							= (VPMSG_BASE+44);
	public static final int VPMSG_RESUMED 						= (VPMSG_BASE+45);
	public static final int VPMSG_REQUESTREFUSED 				= (VPMSG_BASE+46);
	public static final int VPMSG_QUERYONLINEACK 				= (VPMSG_BASE+47);
	public static final int VPMSG_CREDIT 						= (VPMSG_BASE+48);
	public static final int VPMSG_MEASUREBANDWIDTH 				= (VPMSG_BASE+49);
	/**
	 * Offsets 1 through 50 are contiguous and 51 follows directly below; a new code added to
	 * convertVpMsg must not reuse any value, because the switch rejects two case labels with the
	 * same value at compile time.
	 */
	public static final int VPMSG_NATTYPE 						= (VPMSG_BASE+50);

	
	/**
	 * SO-DCS定义的额外消息
	 */
	public static final int VPMSG_SERVERTRANSFERPERCENT			=(VPMSG_BASE+51);
	
	/**
	 * No code uses offsets 52 to 99, so this display-info code opens a new band at 100 rather than
	 * continuing the sequence above.
	 */
	public static final int VPMSG_DISPLAYINFO					=(VPMSG_BASE+100); 
	
	/**
	 * notify message between Call and userappcontroll
	 */
	public static final int VPMSG_ISDNINFO 						= (VPMSG_BASE+101);
	/**
	 * SO-DCS的错误码
	 */
	public static final int VPMSG_SSERROR 						= (VPMSG_BASE+102);
	
	/**
	 * notify message between userappcontroll and userapp
	 */
	public static final int VPMSG_NOTIFYLOGON 					= (VPMSG_BASE+200);
	public static final int VPMSG_NEWVOICEMSG 					= (VPMSG_BASE+201);
	/**
	 * 通讯录更新信息
	 */
	public static final int VPMSG_ABUPDATE 						= (VPMSG_BASE+202);
	public static final int VPMSG_USERSEARCH 					= (VPMSG_BASE+203);
	public static final int VPMSG_CALLREQUEST 					= (VPMSG_BASE+204);
	/**
	 * Offsets 205 and 207 are unused; this code and VPMSG_PRICEINFO have no case in convertVpMsg,
	 * so passing 206 or 208 returns the digits "206" or "208" instead of a name.
	 */
	public static final int VPMSG_QUERYONLINEACKSINGLE          = (VPMSG_BASE+206);
	public static final int VPMSG_PRICEINFO						= (VPMSG_BASE+208);
	
	/**
	 * message between VideoWindow and RefreshableVideoMessage
	 */
	public static final int VPMSG_WINDOWCLOSED 					= (VPMSG_BASE+300);
	/**
	 * Video codes continue at 301 and 302 from the window-closed code at 300; all three are
	 * handled by convertVpMsg.
	 */
	public static final int VPMSG_VIDEOSTARTERROR 				= (VPMSG_BASE+301);
	public static final int VPMSG_VIDEOSTARTOK 					= (VPMSG_BASE+302);

	// 拒绝原因码
	public static final int REASON_NORMAL 						= 0; // 不指定原因
	/**
	 * Reason codes share numeric values with message codes: REASON_NORMAL is 0, equal to
	 * VPMSG_BASE, and REASON_BUSY is 6, equal to VPMSG_SERVERNOTRESPONDING, so
	 * convertVpMsg(REASON_BUSY) returns "VPMSG_SERVERNOTRESPONDING" and
	 * convertVpMsg(REASON_NORMAL) returns "0".
	 */
	public static final int REASON_BUSY 						= 6; // 用户忙
	
	/**
	 * Returns the exact identifier of the constant whose value equals msg, or the decimal digits
	 * of msg when no case matches; the switch works because each case label is a static final int
	 * initialized from constants, which makes it a compile-time constant.
	 */
	public static String convertVpMsg(int msg){
		// Starts as null, but every case and the default branch assign it before the break, so the
		// method never returns null.
		String vpmsg = null;
		// Case order does not follow numeric order, for example VPMSG_CONNECTFINISHED (offset 12)
		// is matched near the end, so to find a code that lacks a case, compare names with the
		// constant list rather than counting offsets.
		switch(msg){
			// Remoteable Notify ReMessage
			case VPMSG_SERVERSLISTCHANGED:         vpmsg="VPMSG_SERVERSLISTCHANGED";     break; 
			case VPMSG_SERVERSTATUS:               vpmsg="VPMSG_SERVERSTATUS";           break; 
			case VPMSG_CALLFORWARDING:             vpmsg="VPMSG_CALLFORWARDING";         break; 
			case VPMSG_SERVERTRANSFERFINISHED:     vpmsg="VPMSG_SERVERTRANSFERFINISHED"; break; 
			case VPMSG_INVALIDADDR:                vpmsg="VPMSG_INVALIDADDR";            break; 
			case VPMSG_SERVERNOTRESPONDING:        vpmsg="VPMSG_SERVERNOTRESPONDING";    break; 
			case VPMSG_RESOLVED:                   vpmsg="VPMSG_RESOLVED";               break; 
			case VPMSG_USERALERTED:                vpmsg="VPMSG_USERALERTED";            break; 
			case VPMSG_CALLREFUSED:                vpmsg="VPMSG_CALLREFUSED";            break; 
			case VPMSG_CALLACCEPTED:               vpmsg="VPMSG_CALLACCEPTED";           break; 
			case VPMSG_CALLACCEPTEDBYUSER:         vpmsg="VPMSG_CALLACCEPTEDBYUSER";     break; 
			case VPMSG_CALLESTABLISHED:            vpmsg="VPMSG_CALLESTABLISHED";        break; 
			case VPMSG_CALLSETUPFAILED:            vpmsg="VPMSG_CALLSETUPFAILED";        break; 
			case VPMSG_CONNECTTIMEOUT:             vpmsg="VPMSG_CONNECTTIMEOUT";         break; 
			case VPMSG_CALLDISCONNECTED:           vpmsg="VPMSG_CALLDISCONNECTED";       break; 
			case VPMSG_CALLENDED:                  vpmsg="VPMSG_CALLENDED";              break; 
			case VPMSG_NEWCALL:                    vpmsg="VPMSG_NEWCALL";                break; 
			case VPMSG_KEYPAD:                     vpmsg="VPMSG_KEYPAD";                 break; 
			case VPMSG_AUDIOMSGCOMPLETE:           vpmsg="VPMSG_AUDIOMSGCOMPLETE";      break; 
			case VPMSG_REMOTELYCONFERENCED:        vpmsg="VPMSG_REMOTELYCONFERENCED";    break; 
			case VPMSG_REMOTELYUNCONFERENCED:      vpmsg="VPMSG_REMOTELYUNCONFERENCED";  break; 
			case VPMSG_REMOTELYHELD:               vpmsg="VPMSG_REMOTELYHELD";           break; 
			case VPMSG_REMOTELYRESUMED:            vpmsg="VPMSG_REMOTELYRESUMED";        break; 
			case VPMSG_CONFERENCEESTABLISHED:      vpmsg="VPMSG_CONFERENCEESTABLISHED";  break; 
			case VPMSG_CONFERENCEFAILED:           vpmsg="VPMSG_CONFERENCEFAILED";       break; 
			case VPMSG_CONFERENCEREQ:              vpmsg="VPMSG_CONFERENCEREQ"; 		 break; 	
			case VPMSG_CONFERENCECALLESTABLISHED:  vpmsg="VPMSG_CONFERENCECALLESTABLISHED"; break; 
			case VPMSG_LOCALCONFERENCEREQ:         vpmsg="VPMSG_LOCALCONFERENCEREQ"; 	 break; 
			case VPMSG_CONFERENCEEND:              vpmsg="VPMSG_CONFERENCEEND"; 		 break; 
			case VPMSG_CALLTRANSFERRED:            vpmsg="VPMSG_CALLTRANSFERRED";        break; 
			case VPMSG_CHAT:                       vpmsg="VPMSG_CHAT"; 				  break; 
			case VPMSG_CHATACK:                    vpmsg="VPMSG_CHATACK";                break; 
			case VPMSG_SENDFILEACK_REFUSED:        vpmsg="VPMSG_SENDFILEACK_REFUSED"; 	 break; 
			case VPMSG_SENDFILEACK_USERALERTED:    vpmsg="VPMSG_SENDFILEACK_USERALERTED";break; 
			case VPMSG_SENDFILEACK_ACCEPTED:       vpmsg="VPMSG_SENDFILEACK_ACCEPTED";   break; 		
			case VPMSG_FTPROGRESS:                 vpmsg="VPMSG_FTPROGRESS"; 			 break; 
			case VPMSG_FTTIMEOUT:                  vpmsg="VPMSG_FTTIMEOUT"; 			 break; 
			case VPMSG_FTTXCOMPLETE:               vpmsg="VPMSG_FTTXCOMPLETE";           break; 
			case VPMSG_FTRXCOMPLETE:               vpmsg="VPMSG_FTRXCOMPLETE";		     break; 
			case VPMSG_SENDFILEREQ:                vpmsg="VPMSG_SENDFILEREQ";            break; 
			case VPMSG_SENDFILESUCCESS:            vpmsg="VPMSG_SENDFILESUCCESS"; 		 break; 	
			case VPMSG_SENDFILEFAILED:             vpmsg="VPMSG_SENDFILEFAILED"; 		 break; 	
		
			case VPMSG_HELD:                       vpmsg="VPMSG_HELD"; 				      break;	 
			case VPMSG_RESUMED:                    vpmsg="VPMSG_RESUMED"; 		     	  break; 	 
			case VPMSG_REQUESTREFUSED:             vpmsg="VPMSG_REQUESTREFUSED";         break; 	 
			case VPMSG_QUERYONLINEACK:             vpmsg="VPMSG_QUERYONLINEACK";         break; 	 
			case VPMSG_CREDIT:                     vpmsg="VPMSG_CREDIT";                 break; 	 
			case VPMSG_MEASUREBANDWIDTH:           vpmsg="VPMSG_MEASUREBANDWIDTH";       break; 		 
			case VPMSG_NATTYPE:                    vpmsg="VPMSG_NATTYPE"; 	  	         break; 	 
			// Offset 51 comes just after the 1 to 50 band, so it is matched here with those codes,
			// although it is declared in its own group.
			case VPMSG_SERVERTRANSFERPERCENT:      vpmsg="VPMSG_SERVERTRANSFERPERCENT";  break; 	 
			// The display-info code is the only one from the 100 band handled in this block; ISDN
			// info and the error code are matched further down.
			case VPMSG_DISPLAYINFO:                vpmsg="VPMSG_DISPLAYINFO";            break; 	 
			case VPMSG_CONNECTFINISHED:            vpmsg="VPMSG_CONNECTFINISHED";  		 break; 	 
			case VPMSG_NOTIFYLOGON:                vpmsg="VPMSG_NOTIFYLOGON"; 	         break; 	 
			case VPMSG_NEWVOICEMSG:                vpmsg="VPMSG_NEWVOICEMSG";            break; 
			case VPMSG_WINDOWCLOSED:               vpmsg="VPMSG_WINDOWCLOSED"; 	 	     break; 	 

			// Cases from here cover the remaining codes of the 100, 200 and 300 bands; each
			// assignment repeats the constant's identifier exactly, so renaming a constant means
			// editing its string here as well.
			case VPMSG_ABUPDATE:				vpmsg = "VPMSG_ABUPDATE";break;
			case VPMSG_USERSEARCH:				vpmsg = "VPMSG_USERSEARCH";break;
			case VPMSG_CALLREQUEST:				vpmsg = "VPMSG_CALLREQUEST";break;
			case VPMSG_ISDNINFO:				vpmsg = "VPMSG_ISDNINFO";break;
			case VPMSG_VIDEOSTARTERROR:			vpmsg = "VPMSG_VIDEOSTARTERROR";break;
			case VPMSG_VIDEOSTARTOK:			vpmsg = "VPMSG_VIDEOSTARTOK";break;

			/**
			 * SO-DCS的错误码
			 */
			case VPMSG_SSERROR:					vpmsg = "VPMSG_SSERROR";break;

			// String concatenation gives the decimal form of any unmatched value, including
			// negatives and unused offsets: 999 returns "999", -1 returns "-1", and 52 returns
			// "52".
			default:vpmsg=""+msg;          		             									 break; 	 
		}
		// The result is either one of the identifier strings above or a plain number, so a caller
		// can tell an unnamed code apart by checking whether the text starts with "VPMSG_".
		return vpmsg;
	}

}
