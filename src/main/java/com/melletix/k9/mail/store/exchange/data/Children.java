/*
 * Holds a single child string together with an id that stays -1 until setChildId runs.
 */
package com.melletix.k9.mail.store.exchange.data;

import java.io.Serializable;

public class Children implements Serializable {

	private String mChild;
    private long mChildId = -1;

	public long getChildId() {
		return mChildId;
	}

	public void setChildId(long childId) {
		mChildId = childId;
	}

	public String getChild() {
		return mChild;
	}

	public void setChild(String child) {
		mChild = child;
	}
	
}
