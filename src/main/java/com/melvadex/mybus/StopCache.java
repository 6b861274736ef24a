/*
 * Keeps one process-wide list of BusStop objects for the city currently chosen in AppSettings,
 * loaded from TimetableDb, and answers lookups against it. Favorite stops are stored per city in
 * TransitStore as ids; getStopAt, countStops and fillStops turn those ids into cached BusStop
 * objects, and buildRouteList turns a route's ordered stop ids into chained journeys. getInstance
 * loads the list on first use, and reload must run again after the city changes, since every
 * lookup searches only the last loaded list.
 */
package com.melvadex.mybus;

import android.content.Context;

import app.db.TimetableDb;
import app.db.TransitStore;
import app.mybus.ui.AppSettings;
import app.mybus.ui.BusStopCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class StopCache {
    private static StopCache instance;
    List items = null;
    private Context context = null;

    StopCache(Context context)
    {
        items = new ArrayList();
        this.context = context;
    }

    /**
     * Synchronized so two threads cannot both create and load the first instance; the context
     * passed on later calls is ignored.
     */
    public synchronized static StopCache getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new StopCache(context);
            instance.reload();
        }
        return instance;
    }

    /**
     * Linear search returning the first match, or null when the id is not among the loaded stops.
     */
    public BusStop findById(int id)
    {
        for (BusStop s: (List<BusStop>) items)
        {
            if (s.getId() == id)
                return s;
        }
        return null;
    }

    public List buildRouteList(String line, String variant, int subVariant)
    {
        List list = new ArrayList();
        // Example: ids 5, 9, 7 where 9 is not loaded give two journeys, 5 to 7 and then 7, whose
        // destination is never set because nothing follows it.
        List stopIds = TimetableDb.getInstance().getRouteIds(line, variant, subVariant);
        RouteData routeData = new RouteData();
        RouteData.Journey previous = null;
        for (Iterator iterator = stopIds.iterator(); iterator.hasNext(); )
        {
            int stopId = ((Integer)iterator.next()).intValue();
            BusStop stop = findById(stopId);
            RouteData.Journey journey = routeData.new Journey();
            if (stop != null) {
                journey.setFrom(stop);
                // previous is the last journey that was kept, so the chain skips over unknown ids
                // without a gap.
                if (previous != null)
                    previous.setTo(journey.getFromStop());
                list.add(journey);
                previous = journey;
            }
        }
        return list;
    }

    public List getItems()
    {
        return Collections.unmodifiableList(items);
    }

    public BusStop getStopAt(int cityId, int position)
    {
        BusStop stop = null;
        int stopId = 0;
        List favoriteIds = TransitStore.getInstance(context).getFavoriteStopIds(cityId);
        // An out-of-range position returns null before any lookup.
        if (position < 0 || position >= favoriteIds.size())
            return stop;
        int counter = 0;
        for (Iterator iterator = favoriteIds.iterator(); iterator.hasNext(); ) {
            stopId = (Integer) iterator.next();
            // Stops at the id with the given index, so position 2 in favorites [4, 8, 6] selects
            // 6; in the loop below the last stop with that id wins.
            if (counter++ == position)
                break;
        }
        for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
            BusStop s = (BusStop) iterator.next();
            if (s.getId() == stopId)
                stop = s;
        }
        return stop;
    }

    public int countStops(int cityId)
    {
        return TransitStore.getInstance(context).getFavoriteStopIds(cityId).size();
    }

    public List getVisibleItems()
    {
        List list = new ArrayList();
        for (Iterator iterator = items.iterator(); iterator.hasNext(); )
        {
            BusStop stop = (BusStop)iterator.next();
            if (stop.isActive())
                list.add(stop);
        }
        return list;
    }

    public void reload()
    {
        // items is emptied before TimetableDb.loadStops receives it, so it holds only what that
        // call puts in.
        items.clear();
        int cityId = AppSettings.getInstance(context).getCityId();
        TimetableDb.getInstance().loadStops(context, cityId, items);
        BusStopCache.getInstance(context).reload();
    }

    public void fillStops(List stops, int cityId)
    {
        stops.clear();
        List favoriteIds = TransitStore.getInstance(context).getFavoriteStopIds(cityId);
        TransitStore.getInstance(context).saveFavoriteStops(favoriteIds, cityId);
        for (Iterator iterator = favoriteIds.iterator(); iterator.hasNext();)
        {
            int favoriteId = ((Integer)iterator.next()).intValue();
            // Results follow the stored favorite order, and favorite ids with no loaded stop are
            // skipped; the caller's list is cleared first.
            for (int j = 0; j < items.size(); j++)
            {
                BusStop stop = (BusStop)items.get(j);
                if (favoriteId == stop.getId())
                {
                    stops.add(stop);
                    break;
                }
            }

        }
    }
}
