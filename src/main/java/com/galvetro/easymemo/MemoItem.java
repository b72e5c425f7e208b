package com.galvetro.easymemo;

/**
 * One row of a MemoStore list: a memo (type 1) or a calendar event (type 2). For an event, cid is
 * its calendar id and linkedEventId its event id.
 */
public class MemoItem {
	long id;
	/**
	 * In state, bit 0x100 marks a memo with an alarm. For example, 0x102 is state 2 with an alarm.
	 */
	int pid, ppid, rank, color, state, mode;
	String apday, text;
	/**
	 * The nine-argument constructor always makes a memo.
	 */
	int type = 1;
	int cid, linkedEventId;

	MemoItem(long id, int pid, int ppid, int rank, int color, int state, int mode, String apday, String text) {
		this.id = id;
		this.pid = pid;
		this.ppid = ppid;
		this.rank = rank;
		this.color = color;
		this.state = state;
		this.mode = mode;
		this.apday = apday;
		this.text = text;
	}

	/**
	 * The event form. The nine shared fields are filled by the memo constructor.
	 */
	MemoItem(long id, int pid, int ppid, int rank, int color, int state, int mode, String apday, String text,
			int type, int cid, int linkedEventId, int start) {
		this(id, pid, ppid, rank, color, state, mode, apday, text);
		this.type = type;
		this.cid = cid;
		this.linkedEventId = linkedEventId;
	}
}
