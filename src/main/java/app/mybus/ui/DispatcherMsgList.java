/*
 * Holds the dispatcher messages loaded from TransitStore and gives indexed, bounds-checked access
 * and removal.
 */
package app.mybus.ui;

import android.content.Context;

import app.bus.api.RestResult;
import app.db.TransitStore;

import java.util.List;

public class DispatcherMsgList extends RestResult {

	public DispatcherMsgList(Context context) {
	    // A null context skips loading, which leaves messages null.
	    if(context == null) {
	        return;
	    }
        TransitStore transStore = TransitStore.getInstance(context);
        messages = transStore.getDispatcherMessages();
    }
	
	public int getSize() {
		return messages.size();
	}
	
	public DispatcherMessage getMessage(int position) {
		// Valid positions run from 0 to getSize() - 1.
		if ( position < 0 || position >= getSize() ) {
			throw new IndexOutOfBoundsException("index = " + position);
		}
		return (DispatcherMessage)messages.get(position);
	}
	
	public void removeAt(int position) {
	    // Remembers the removed message and its index; List.remove throws for an index outside the
	    // list.
	    selectedMessage = (DispatcherMessage)messages.remove(position);
        selectedIndex = position;
	}
	
	private List messages;
	
	private DispatcherMessage selectedMessage;
    private int selectedIndex = -1;

}
