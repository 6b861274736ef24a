/*
 * Shows every visible bus stop in a list and narrows it as the user types into a search field.
 * Each keystroke rebuilds a filtered list from the full list. Name prefix matches rank before
 * in-name matches, stop numbers are the fallback, and the matched text is colored on each stop's
 * spannables before a new adapter is swapped in. A tap either opens the stop's timetable or, in
 * selection mode, returns the stop id to the caller. A long press opens an action dialog whose
 * route-picker entry comes back through onActivityResult, with selectedStop carrying the stop
 * between the two.
 */
package com.melvadex.mybus;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.db.TimetableDb;
import app.db.TransitStore;
import app.mybus.ui.ActionDialog;
import app.mybus.ui.AppSettings;

public class BusStopAllListActivity extends ListActivity {
    /**
     * Read from the launching intent's "selectionMode" extra in onCreate; when true, taps return a
     * stop id instead of opening a timetable, and long presses do nothing.
     */
    boolean selectionMode = false;
    /**
     * Full stop list from StopCache, shown through allStopsAdapter until the first search edit;
     * every search scans it by index.
     */
    List allStops = null;
    /**
     * Null until the first text change, then cleared and refilled in place on each later change.
     */
    List filteredStops = null;
    BusStopAdapter allStopsAdapter;
    BusStopAdapter filteredAdapter;
    /**
     * Set by a tap or long press and read later by the dialog actions and by onActivityResult
     * after route selection.
     */
    BusStop selectedStop;
    EditText searchField;
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Keyed by the stop's index in allStops, so a stop matched by more than one pass is
            // stored once. A LinkedHashMap keeps first-insertion order, and putting an existing
            // key again does not move it, so prefix matches stay ahead of in-name matches.
            LinkedHashMap temporaryStops = new LinkedHashMap();
            // Uppercased with the default locale, as the names are, so matching ignores case. An
            // empty search string is a prefix of every name, so clearing the field lists all stops
            // again.
            String searchString = searchField.getText().toString().toUpperCase(Locale.getDefault());

            // reset any previous highlighting
            for (int i = 0; i < allStops.size(); i++) {
                BusStop stop = (BusStop)allStops.get(i);
                // Plain spannables drop any color set by an earlier search, so only the current
                // match is highlighted.
                stop.setNameSpannable(new SpannableString(stop.getName()));
                stop.setNumberSpannable(new SpannableString(stop.getNumber()));
            }

            // names starting with the search text come first
            for (int i = 0; i < allStops.size(); i++) {
                BusStop stop = (BusStop)allStops.get(i);
                String stopName = stop.getName().toUpperCase(Locale.getDefault());

                // Both the raw uppercase name and its accent-free form are tried. For example,
                // typing NAM finds Náměstí, because NÁMĚSTÍ becomes NAMESTI, which starts with
                // NAM.
                if (stopName.startsWith(searchString) || stripDiacritics(stopName).startsWith(searchString)) {
                    if ( !temporaryStops.containsKey(i)) {
                        highlightNameMatch(stop, searchString);
                        temporaryStops.put(i, stop);
                    }
                }
            }

            // from three characters on, also match anywhere in the name
            if (searchString.length() >= 3) {
                for (int i = 0; i < allStops.size(); i++) {
                    BusStop stop = (BusStop)allStops.get(i);
                    String stopName = stop.getName().toUpperCase(Locale.getDefault());

                    // A stop already added as a prefix match is highlighted again and put again
                    // under the same key, which keeps its earlier place in the order.
                    if (stopName.contains(searchString) || stripDiacritics(stopName).contains(searchString)) {
                        highlightNameMatch(stop, searchString);
                        temporaryStops.put(i, stop);
                    }
                }
            }

            // no name matched, fall back to the stop number
            if (temporaryStops.isEmpty()) {
                for (int i = 0; i < allStops.size(); i++) {
                    BusStop stop = (BusStop)allStops.get(i);
                    // Numbers are compared by prefix as stored, without uppercasing or accent
                    // stripping.
                    if (stop.getNumber().startsWith(searchString)) {
                        highlightNumberMatch(stop, searchString);
                        temporaryStops.put(i, stop);
                    }
                }
            }

            if (filteredStops == null) {
                filteredStops = new ArrayList();
            } else {
                filteredStops.clear();
            }
            // Values come out of the map in ranked order; the adapter below is given this same
            // list object.
            filteredStops.addAll(temporaryStops.values());
            // A fresh adapter is set on every change, so once a search has run, allStopsAdapter
            // stays bound to allStops but is no longer the one shown.
            filteredAdapter = new BusStopAdapter(BusStopAllListActivity.this, R.layout.bus_stop_all_list_item, filteredStops);
            setListAdapter(filteredAdapter);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Maps the listed accented Latin letters, upper and lower case, to plain ASCII letters, one
     * char for one char. The result therefore has the same length as the input, and an index found
     * in it points at the same character of the original name. Characters not listed pass through
     * unchanged.
     */
    private String stripDiacritics(String s) {
        return s.replace('á', 'a')
                .replace('Á', 'A')
                .replace('č', 'c')
                .replace('Č', 'C')
                .replace('ď', 'd')
                .replace('Ď', 'D')
                .replace('é', 'e')
                .replace('É', 'E')
                .replace('ě', 'e')
                .replace('Ě', 'E')
                .replace('í', 'i')
                .replace('Í', 'I')
                .replace('ň', 'n')
                .replace('Ň', 'N')
                .replace('ó', 'o')
                .replace('Ó', 'O')
                .replace('ř', 'r')
                .replace('Ř', 'R')
                .replace('š', 's')
                .replace('Š', 'S')
                .replace('ť', 't')
                .replace('Ť', 'T')
                .replace('ú', 'u')
                .replace('Ú', 'U')
                .replace('ů', 'u')
                .replace('Ů', 'U')
                .replace('ý', 'y')
                .replace('Ý', 'Y')
                .replace('ž', 'z')
                .replace('Ž', 'Z')
                .replace('ą', 'a')
                .replace('Ą', 'A')
                .replace('ć', 'c')
                .replace('Ć', 'C')
                .replace('ę', 'e')
                .replace('Ę', 'E')
                .replace('ł', 'l')
                .replace('Ł', 'L')
                .replace('ń', 'n')
                .replace('Ń', 'N')
                .replace('ó', 'o')
                .replace('Ó', 'O')
                .replace('ś', 's')
                .replace('Ś', 'S')
                .replace('ź', 'z')
                .replace('Ź', 'Z')
                .replace('ż', 'z')
                .replace('Ż', 'Z')
                .replace('á', 'a')
                .replace('Á', 'A')
                .replace('ä', 'a')
                .replace('Ä', 'A')
                .replace('č', 'c')
                .replace('Č', 'C')
                .replace('ď', 'd')
                .replace('Ď', 'D')
                .replace('é', 'e')
                .replace('É', 'E')
                .replace('í', 'i')
                .replace('Í', 'I')
                .replace('ĺ', 'l')
                .replace('Ĺ', 'L')
                .replace('ľ', 'l')
                .replace('Ľ', 'L')
                .replace('ň', 'n')
                .replace('Ň', 'N')
                .replace('ó', 'o')
                .replace('Ó', 'O')
                .replace('ô', 'o')
                .replace('Ô', 'O')
                .replace('ŕ', 'r')
                .replace('Ŕ', 'R')
                .replace('š', 's')
                .replace('Š', 'S')
                .replace('ť', 't')
                .replace('Ť', 'T')
                .replace('ú', 'u')
                .replace('Ú', 'U')
                .replace('ý', 'y')
                .replace('Ý', 'Y')
                .replace('ž', 'z')
                .replace('Ž', 'Z');
    }

    /**
     * Colors the first occurrence of filter in the stop's name black. The index is searched in the
     * uppercased name, then in its accent-free form. Because stripDiacritics swaps single chars,
     * that index also marks the match in the original name: filter NAM in Náměstí gives index 0
     * and colors the first three characters. If neither form contains filter, the spannable set by
     * the reset stays as is.
     */
    private void highlightNameMatch(BusStop stop, String filter) {
        String stopName = stop.getName().toUpperCase(Locale.getDefault());
        int length = filter.length();
        int index = stopName.indexOf(filter);
        if (index == -1) {
            index = stripDiacritics(stopName).indexOf(filter);
        }

        if (index != -1) {
            Spannable highlightedName = new SpannableString(stop.getName());
            highlightedName.setSpan(new ForegroundColorSpan(Color.BLACK),
                    index, index + length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stop.setNameSpannable(highlightedName);
        }
    }

    /**
     * Works like highlightNameMatch for the stop number, coloring the first occurrence white with
     * no case or accent folding.
     */
    private void highlightNumberMatch(BusStop stop, String filter) {
        String number = stop.getNumber();
        int length = filter.length();
        int index = number.indexOf(filter);

        if (index != -1) {
            Spannable highlightedNumber = new SpannableString(stop.getNumber());
            highlightedNumber.setSpan(new ForegroundColorSpan(Color.WHITE),
                    index, index + length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stop.setNumberSpannable(highlightedNumber);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the route picker started from the long-press dialog, and selectedStop
        // still holds the stop chosen there. Other codes and cancelled results are ignored.
        if ((requestCode == 0)&&(resultCode == RESULT_OK)) {
            String selectedRoutes = data.getExtras().getString("selected_routes");
            boolean useDetails = data.getExtras().getBoolean("notes_details");
            TransitUtils.sendSchedule(this, selectedStop, selectedRoutes, useDetails);
        }
    }

    @Override
    public void onBackPressed() {
        // When hosted inside a parent activity, the back key is handed to the parent instead of
        // only finishing this child.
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

        setContentView(R.layout.bus_stop_all_list);
        searchField = findViewById(R.id.etSearchBus);
        searchField.addTextChangedListener(searchTextWatcher);

        // The initial list shows every visible stop; the search watcher later replaces this
        // adapter.
        allStops = StopCache.getInstance(getApplicationContext()).getVisibleItems();
        allStopsAdapter = new BusStopAdapter(this, R.layout.bus_stop_all_list_item, allStops);
        setListAdapter(allStopsAdapter);

        Bundle extras = getIntent().getExtras();

        // With no extras, or no such key, the mode stays false.
        if ((extras != null) && (extras.containsKey("selectionMode"))) {
            selectionMode = extras.getBoolean("selectionMode");
        }

        // Only browsing mode gets the long-press action menu.
        if (!selectionMode) {
            getListView().setOnItemLongClickListener(itemLongClickListener);
        }

    }

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
            // The item is read from the list view, so it comes from whichever adapter, full or
            // filtered, is currently shown.
            selectedStop =(BusStop)getListView().getItemAtPosition(position);

            // Favorite state is checked for the current city when the press happens and is
            // captured for the toggle in the last dialog entry.
            boolean isFavorite = TransitStore.getInstance(getApplicationContext()).isFavoriteStop(selectedStop, AppSettings.getInstance(BusStopAllListActivity.this).getCityId());

            // Dialog entries map to actions by index: 0 timetable, 1 route picker, 2 map, 3
            // navigation, 4 home shortcut, 5 comment, 6 favorite toggle. Any other index does
            // nothing.
            ActionDialog.show(BusStopAllListActivity.this, isFavorite, selectedStop.getName(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int itemIndex) {
                    switch (itemIndex) {
                        case 0:
                            TransitUtils.openTimetableForStop(BusStopAllListActivity.this, selectedStop);
                            break;
                        case 1:
                            Intent intent = new Intent(BusStopAllListActivity.this, SelectRouteActivity.class);
                            // The picker receives the stop's three route strings joined by commas.
                            intent.putExtra("bus_stop_routes", selectedStop.getRoutesA() + "," + selectedStop.getRoutesR() + "," + selectedStop.getRoutesT());
                            // Request code 0 matches the check in onActivityResult.
                            startActivityForResult(intent, 0);
                            break;
                        case 2:
                            TransitUtils.openMapForStop(BusStopAllListActivity.this, selectedStop);
                            break;
                        case 3:
                            TransitUtils.openGoogleNavigation(BusStopAllListActivity.this, selectedStop);
                            break;
                        case 4:
                            TransitUtils.createHomeShortcut (BusStopAllListActivity.this, selectedStop);
                            break;
                        case 5:
                            // The list is redrawn once the dialog closes, after the comment is saved.
                            TransitUtils.showCommentDialog(BusStopAllListActivity.this, selectedStop).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface d) {
                                    ((BusStopAdapter) getListAdapter()).notifyDataSetChanged();
                                }
                            });
                            break;
                        case 6:
                            // Uses the state read at long-press time, so the entry adds or removes
                            // according to what the dialog showed.
                            if (isFavorite) {
                                TransitUtils.removeFavorite(BusStopAllListActivity.this, selectedStop);
                            } else {
                                TransitUtils.addFavorite(BusStopAllListActivity.this, selectedStop);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

            return true;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the search watcher from the field.
        searchField.removeTextChangedListener(searchTextWatcher);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // In browsing mode a toast warns when the stop has no departures, but the timetable still
        // opens.
        selectedStop = (BusStop)getListView().getItemAtPosition(position);
        if (!selectionMode) {
            if (!TimetableDb.getInstance().hasDepartures(selectedStop.getId())) {
                Toast.makeText(this, R.string.no_departures, Toast.LENGTH_SHORT).show();
            }
            TransitUtils.openTimetableForStop(this, selectedStop);
        } else {
            // Hides the keyboard opened for the search field before returning.
            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("bus_stop_id", selectedStop.getId());

            // For a hosted child, the result is set on the parent activity instead of this one.
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, returnIntent);
            } else {
                getParent().setResult(Activity.RESULT_OK, returnIntent);
            }
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the full-list adapter on each return; while a search is active, the filtered
        // adapter is the one shown and is not notified here.
        allStopsAdapter.notifyDataSetChanged();

        searchField.requestFocus();
        // The keyboard request runs 500 ms after the field takes focus.
        searchField.postDelayed(showKeyboard, 500);
    }

    /**
     * Asks the input method to show the keyboard for the search field; posted from onResume.
     */
    Runnable showKeyboard = new Runnable() {
        public void run() {
            InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            mgr.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        }
    };

}
