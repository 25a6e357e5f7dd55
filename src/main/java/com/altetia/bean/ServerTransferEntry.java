/*
 * Holds one file-transfer request: an operation code meant to be one of the TCPFT_ constants, a
 * database id, a file name and a vname string. All four are set once in the constructor and only
 * read afterward.
 */
package com.altetia.bean;

/**
 * 
 * class ServerTransferEntry server file transfer request entry
 */
public class ServerTransferEntry {
	/**
	 * Operation codes run from 0 to 12 with one value per transfer kind; the constructor does not
	 * check that op is one of them.
	 */
	public final static int TCPFT_RXMSG        = 0;
	public final static int TCPFT_TXGREETING   = 1;
	public final static int TCPFT_TXAB         = 2;
	public final static int TCPFT_RXAB         = 3;
	public final static int TCPFT_TXMYDETAILS  = 4;
	public final static int TCPFT_RXMYDETAILS  = 5;
	public final static int TCPFT_RXCONTACTS   = 6;
	public final static int TCPFT_TXCONTACTS   = 7;
	public final static int TCPFT_RXPICT       = 8;
	public final static int TCPFT_RXVPICT      = 9;
	public final static int TCPFT_TXPICT       = 10;
	public final static int TCPFT_RXFILE       = 11;
	public final static int TCPFT_TXFILE       = 12;
	private String fileName=null;
	private String vName=null;
	private long databaseId=0;
	private int op=0;
	
	/**
	 * Parameter order is id, op, filename, vname, which differs from the field order, so callers
	 * must match this signature.
	 */
	public ServerTransferEntry(long id, int op, String filename, String vname) {
		this.databaseId = id;
		this.vName = vname;
		this.op = op;
		this.fileName = filename;
	}
	
	public int getOp() {
		return op;
	}
	/**
	 * Returns the databaseId field under a shorter name.
	 */
	public long getId() {
		return databaseId;
	}
	public String getFilename() {
		return fileName;
	}
	public String getVname() {
		return vName;
	}
}
