/*
 * Lists the user's favorite stops through two fragments added by tag: a data fragment holding the
 * FavoritesModel, and a list fragment that draws it and calls back into this activity on taps and
 * long presses. refreshFavorites reloads the model, shows the empty-state text when there are no
 * stops, and redraws the list. It runs on every resume and after edits made from the action
 * dialog. In selection mode a tap returns the stop id to the caller instead of opening a
 * timetable.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.db.TimetableDb;
import app.db.TransitStore;
import app.mybus.ui.ActionDialog;
import app.mybus.ui.AppSettings;
import app.mybus.ui.BusStopFavoritesFragment;
import app.mybus.ui.FavoritesModel;
import app.mybus.ui.FavoritesDataFragment;

public class BusStopFavoritesListActivity extends AppCompatActivity {
    boolean selectionMode = false;
    BusStop selectedStop;
    View container;
    TextView emptyView;

    /**
     * Reloads first, so the size check and the list fragment's redraw both see current favorites.
     * Expects the fragment tagged "list view" to be present.
     */
    private void refreshFavorites() {
        getDataProvider().reload(this);
        emptyView.setVisibility(getDataProvider().size() > 0 ? View.GONE : View.VISIBLE);
        ((BusStopFavoritesFragment)getSupportFragmentManager().findFragmentByTag("list view")).refresh();
    }

    /**
     * Each call looks up the fragment by tag, which also finds the instance the fragment manager
     * restores after the activity is recreated.
     */
    public FavoritesModel getDataProvider() {
        return (FavoritesModel)((FavoritesDataFragment)getSupportFragmentManager().findFragmentByTag("data provider")).getModel();
    }

    /**
     * Positions index the model directly. Unlike the other stop lists, the timetable opens only
     * when the stop has departures; otherwise only the toast appears.
     */
    public void onStopClick(int position) {
        selectedStop = getDataProvider().get(position);
        if (!selectionMode) {
            if (!TimetableDb.getInstance().hasDepartures(selectedStop.getId())) {
                Toast.makeText(this, R.string.no_departures, Toast.LENGTH_SHORT).show();
            } else {
                TransitUtils.openTimetableForStop(this, selectedStop);
            }
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("bus_stop_id", selectedStop.getId());
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, returnIntent);
            } else {
                getParent().setResult(Activity.RESULT_OK, returnIntent);
            }
            finish();
        }
    }

    public boolean onStopLongClick(int position) {
        // Dialog entries map to actions as in the other stop lists; the favorite state is read
        // once here and decides what entry 6 does.
        selectedStop =(BusStop)getDataProvider().get(position);
        boolean isFavorite = TransitStore.getInstance(getApplicationContext()).isFavoriteStop(selectedStop, AppSettings.getInstance(BusStopFavoritesListActivity.this).getCityId());
        ActionDialog.show(this, isFavorite, selectedStop.getName(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemIndex) {
                switch (itemIndex) {
                    case 0:
                        TransitUtils.openTimetableForStop(BusStopFavoritesListActivity.this, selectedStop);
                        break;
                    case 1:
                        Intent intent = new Intent(BusStopFavoritesListActivity.this, SelectRouteActivity.class);
                        intent.putExtra("bus_stop_routes", selectedStop.getRoutesA() + "," + selectedStop.getRoutesR() + "," + selectedStop.getRoutesT());
                        startActivityForResult(intent, 0);
                        break;
                    case 2:
                        TransitUtils.openMapForStop(BusStopFavoritesListActivity.this, selectedStop);
                        break;
                    case 3:
                        TransitUtils.openGoogleNavigation(BusStopFavoritesListActivity.this, selectedStop);
                        break;
                    case 4:
                        TransitUtils.createHomeShortcut (BusStopFavoritesListActivity.this, selectedStop);
                        break;
                    case 5:
                        // The list is redrawn once the dialog closes, after the comment is saved.
                        TransitUtils.showCommentDialog(BusStopFavoritesListActivity.this, selectedStop).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface d) {
                                refreshFavorites();
                            }
                        });
                        break;
                    case 6:
                        if (isFavorite) {
                            TransitUtils.removeFavorite(BusStopFavoritesListActivity.this, selectedStop);
                            // Removing refreshes at once so the stop leaves this list; adding does
                            // not refresh.
                            refreshFavorites();
                        } else {
                            TransitUtils.addFavorite(BusStopFavoritesListActivity.this, selectedStop);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        return true;
    }

    public void onStopUnselected(int position) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the route picker from dialog entry 1, and selectedStop still holds
        // that stop.
        if ((requestCode == 0)&&(resultCode == RESULT_OK)) {
            String selectedRoutes = data.getExtras().getString("selected_routes");
            boolean useDetails = data.getExtras().getBoolean("notes_details");
            TransitUtils.sendSchedule(this, selectedStop, selectedRoutes, useDetails);
        }
    }

    @Override
    public void onBackPressed() {
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_DITHER );

        setContentView(R.layout.bus_stop_favorites_list);
        container = findViewById(R.id.container);

        emptyView = findViewById(R.id.tvNoBusStopFavorites);

        Bundle extras = getIntent().getExtras();

        if ((extras != null) && (extras.containsKey("selectionMode"))) {
            selectionMode = extras.getBoolean("selectionMode");
        }

        // Fragments are added only on a first start; after recreation the fragment manager
        // restores both under the same tags.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(new FavoritesDataFragment(), "data provider").commit();
            Bundle args = new Bundle();
            // Tells the list fragment whether the activity was opened to pick a stop.
            args.putBoolean("startedForResult", selectionMode);
            BusStopFavoritesFragment listFragment = new BusStopFavoritesFragment();
            listFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, listFragment, "list view").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up favorites changed while this screen was not in front.
        refreshFavorites();
    }

}
