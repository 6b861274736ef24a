/*
 * Keeps one FavoritesModel across configuration changes. setRetainInstance(true) lets the
 * fragment, and with it the model built in onCreate, survive activity recreation.
 */
package app.mybus.ui;

import android.os.Bundle;

import app.bus.api.RestResult;
import fragment.BaseFragment;

public class FavoritesDataFragment extends BaseFragment {
    private RestResult model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        model = new FavoritesModel(getContext());
    }

    public RestResult getModel() {
        return model;
    }
}
