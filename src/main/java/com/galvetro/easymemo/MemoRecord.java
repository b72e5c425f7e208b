package com.galvetro.easymemo;

/**
 * Plain holder for one list row; color index, state code and priority start at 0.
 */
class MemoRecord {
	public MemoRecord()
	{
		this.priority = 0;
		this.colorIndex = 0;
		this.stateCode = 0;
	}
	boolean checked;
	byte colorIndex;
	byte stateCode;
	byte modeCode;	// mode code
	short priority;
	short position;  // memo position
	String pidText; // pid in text form
	String title;   // custom title
	String desc;   // custom desc
	String apday;  // registered day
	String memoText; // memo content
	String ring;     // ringtone
	String imagePath;      // background image resource
}
