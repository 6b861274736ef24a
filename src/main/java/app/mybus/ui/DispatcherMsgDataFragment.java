/*
 * Creates a DispatcherMsgList from the activity once in onCreate and, being retained, keeps it
 * across activity recreation; getDataSource hands it out typed as RestResult.
 */
package app.mybus.ui;

import android.os.Bundle;

import app.bus.api.RestResult;

import fragment.BaseFragment;

public class DispatcherMsgDataFragment extends BaseFragment {
	public DispatcherMsgDataFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		dataSource = new DispatcherMsgList(getActivity());
	}

    public RestResult getDataSource() {
		return dataSource;
	}

    private RestResult dataSource;
}
