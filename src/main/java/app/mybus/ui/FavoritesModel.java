/*
 * Holds the ordered list of favorite stops for the current city and saves every change. The list
 * is filled from StopCache for the city id in AppSettings. Each move or remove then writes the
 * whole order to TransitStore for that city, as a list of stop ids.
 */
package app.mybus.ui;

import android.content.Context;

import com.melvadex.mybus.BusStop;
import com.melvadex.mybus.StopCache;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.bus.api.RestResult;
import app.db.TransitStore;

public class FavoritesModel extends RestResult {
    private int cityId;
    private Context context;
    private List stops;
    private BusStop removedStop;
    private int removedIndex;

    public FavoritesModel(Context context) {
        this.removedIndex = -1;
        // With a null context the constructor stops here, leaving context, the stop list and the
        // city id unset.
        if (context == null) {
            return;
        }
        this.context = context;
        this.stops = new LinkedList<>();
        this.cityId = AppSettings.getInstance(context).getCityId();
        StopCache.getInstance(context).fillStops(stops, cityId);
    }

    private List toIds(List stops) {
        List ids = new ArrayList();
        for (BusStop stop : (List<BusStop>) stops) {
            ids.add(stop.getId());
        }
        return ids;
    }

    public int size() {
        return stops.size();
    }

    public BusStop get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }
        return (BusStop) stops.get(index);
    }

    public void move(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }
        BusStop stop = (BusStop) stops.remove(fromPosition);
        stops.add(toPosition, stop);
        // A move clears the recorded removal index back to -1.
        removedIndex = -1;
        TransitStore.getInstance(context).saveFavoriteStops(toIds(stops), cityId);
    }

    /**
     * Passes the same list instance to fillStops for the city now set in AppSettings, so an
     * adapter already holding this model reads the refreshed list once it is notified.
     */
    public void reload(Context context) {
        cityId = AppSettings.getInstance(context).getCityId();
        StopCache.getInstance(context).fillStops(stops, cityId);
    }

    public void remove(int index) {
        // Records the removed stop and its index before saving the new order. The index must be in
        // range, or List.remove throws.
        removedStop = (BusStop) stops.remove(index);
        removedIndex = index;
        TransitStore.getInstance(context).saveFavoriteStops(toIds(stops), cityId);
    }
}
