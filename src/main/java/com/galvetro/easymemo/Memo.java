package com.galvetro.easymemo;

import java.io.Serializable;

/**
 * Serializable so a memo can be passed as one object; ppid, pid and apday mirror the memos table
 * columns.
 */
public class Memo implements Serializable{
	int ppid;
	int pid;
	int rank;
	int state;
	int mode;
	int color;
	String memo;
	String apday;

    /**
     * The parameter order follows MemoDatabase.insertMemo, with color before apday, but ppid comes
     * first and pid second.
     */
    Memo(int ppid, int pid, int rank, int color, String apday, int state, int mode, String memo) {
    	this.ppid = ppid;
    	this.pid = pid;
    	this.rank = rank;
    	this.color = color;
    	this.apday = apday;
    	this.state = state;
    	this.mode = mode;
    	this.memo = memo;
    }
}
