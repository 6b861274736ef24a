/*
 * Keeps one process-wide list of stops for the city chosen in AppSettings. The list is filled
 * through TimetableDb on first access and again on each reload, and callers can look stops up by
 * id.
 */
package app.mybus.ui;

import android.content.Context;

import app.db.TimetableDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BusStopCache {
    
    List stops = null;
    private static BusStopCache instance;
    private Context context = null;
    
    BusStopCache(Context context) {
        this.stops = new ArrayList();
        this.context = context;
    }
    
    /**
     * Only the first caller's context is stored and used for reloads; contexts passed on later
     * calls are ignored.
     */
    public static synchronized BusStopCache getInstance(Context context) {
        if(instance == null) {
            instance = new BusStopCache(context);
            instance.reload();
        }
        return instance;
    }
    
    public BusStop findStopById(int stopId) {
        // Scans the list in order, so with duplicate ids the first stop wins, and null means no
        // stop matched.
        for ( Iterator stopIt = stops.iterator(); stopIt.hasNext(); ) {
            BusStop busStop = (BusStop)stopIt.next();
            if (busStop.getStopId() == stopId) {
                return busStop;
            }
        }
        return null;
    }
    
    public List getStops() {
        return Collections.unmodifiableList(stops);
    }
    
    public void reload() {
        stops.clear();
        int cityId = AppSettings.getInstance(context).getCityId();
        TimetableDb.getInstance().loadNodes(this.context, cityId, stops);
    }
}
