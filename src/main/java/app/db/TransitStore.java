/*
 * Reads and writes the app's local data in transit.db through one shared SQLiteDatabase: favorite
 * stops and lines per city, stop comments, dispatcher messages, and saved and recent journeys
 * between two points. getInstance or createInstance builds the single instance and opens the
 * database once through the helper, which runs any schema creation or upgrade; the other methods
 * assume that has happened. Most methods put integer ids straight into the SQL text and bind text
 * values. They catch and log exceptions, returning an empty list, empty string, null or false
 * instead.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvadex.mybus.BusStop;
import com.melvadex.mybus.RouteData;

import app.mybus.ui.DispatcherMessage;
import app.mybus.ui.StopInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TransitStore {
	
	/**
	 * Set by openDatabase and used by every query method; null before that call.
	 */
	private SQLiteDatabase database;
	private TransitDbHelper helper;
	private static TransitStore instance;
	
	/**
	 * Synchronized so concurrent first calls through this method end up with one instance.
	 */
	public static synchronized TransitStore getInstance(Context context) {
		if (instance == null) {
			createInstance(context);
		}
		return instance;
	}
	
	/**
	 * If an instance already exists it is returned unchanged, so the context passed on later calls
	 * is ignored.
	 */
	public static TransitStore createInstance(Context context) {
		if (instance == null) {
			instance = new TransitStore(context);
			// Opening here triggers TransitDbHelper's onCreate or onUpgrade before any query runs.
			instance.openDatabase();
		}
		return instance;
	}
	
	private TransitStore(Context context) {
		this.helper = new TransitDbHelper(context);
	}
	
	public void removeFavoriteLine(RouteData.Line line, int cityId) {		
		try {
			// Line codes are stored as text, so the code is bound in its string form to match the
			// value addFavoriteLine wrote.
			String query = "delete from ulubione_linie where id_miasta = " + cityId + " and numer = ?";
			database.execSQL(query, new Object[] { String.valueOf(line.getCode()) });		
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the stop's comment, or an empty string when there is none or the query fails;
	 * saveStopComment keeps at most one row per stop.
	 */
	public String getStopComment(int cityId, int stopId) {	
		String result = "";
		String query = "select komentarz from PRZYSTANKI_KOMENTARZE where id_miasta = " + cityId + " and id_przystanku = " + stopId;
		try {
			Cursor cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				result = cursor.getString(0);
			}
			cursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	public List getFavoriteLines(int cityId) {		
		List result = new ArrayList();
		String query = "select numer from ULUBIONE_LINIE where id_miasta = " + cityId;
		try {
			Cursor cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					String numer = cursor.getString(0);
					result.add(numer);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
		
	public List getFavoriteStopIds(int cityId) {		
		// SQLite table names ignore case, so ulubione is the ULUBIONE table; sort yields the order
		// saveFavoriteStops wrote.
		String query = "select id_przystanku from ulubione where id_miasta = " + cityId + " order by sort";
		List<Integer> result = new ArrayList<Integer>();
		try {
			Cursor cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					int idx = cursor.getInt(0);
					result.add(idx);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Replaces all stored messages with the list, which must hold DispatcherMessage objects;
	 * failures here reach the caller.
	 */
	public void saveDispatcherMessages(List messages) {
		database.execSQL("delete from dispatcher_msg");
		for (int i = 0; i < messages.size(); i++) {
			DispatcherMessage dm = (DispatcherMessage)messages.get(i);
			ContentValues cv = new ContentValues();
			cv.put("id", dm.getId());
			cv.put("msg", dm.getMessage());
			cv.put("lp", dm.getOrder());
			database.insert("dispatcher_msg", "id", cv);
		}
	}
	
	public void addFavoriteLine(RouteData.Line line, int cityId) {		
		
		try {
			// Checking first keeps a line from being stored twice for one city, since the table
			// has no unique constraint.
			if (hasFavoriteLine(line, cityId) == false) {
				String query = "insert into ulubione_linie (id_miasta,numer) " + 
							   "values (" + cityId + ",?) ";
				database.execSQL(query, new Object[] { String.valueOf(line.getCode()) });
			}
		}	
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean isFavoriteStop(BusStop stop, int cityId) {
		Cursor cursor = database.rawQuery("select 1 from ulubione where id_miasta = " + cityId + " and id_przystanku = " + stop.getId(), new String[] {});
		// Any matching row means the stop is a favorite; a query failure is not caught here.
		boolean result = cursor.getCount() != 0;
		cursor.close();
		return result;		
	}
	
	public boolean hasFavoriteLine(RouteData.Line line, int cityId) {
		boolean result = false;
		try {
			// A failed query leaves the result false, so addFavoriteLine would then attempt the
			// insert.
			Cursor cursor = database.rawQuery("select 1 from ulubione_linie where id_miasta = " + cityId + " and numer=?", new String[] { String.valueOf(line.getCode()) });
			result = cursor.getCount() != 0;
			cursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	public List getDispatcherMessages() {
		List messages = new ArrayList();
		Cursor cursor = database.rawQuery("select id, msg, lp from dispatcher_msg order by lp", null);
		if (cursor.moveToFirst()) {
			do {
				// Rows come back in lp order, the value saved from getOrder; the second
				// constructor argument is always an empty string.
				messages.add(new DispatcherMessage(cursor.getInt(0), "", cursor.getString(1), cursor.getInt(2)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return messages;
	}
	
	public void saveStopComment(int cityId, int stopId, String comment) {
		try {
			String query = "delete from PRZYSTANKI_KOMENTARZE where id_miasta = " + cityId + " and id_przystanku = " + stopId;
			database.execSQL(query);
			
			// A null or whitespace-only comment leaves the stop with no row, so saving blank text
			// deletes the comment.
			if (comment != null && comment.trim().length() > 0)	{
				query = "insert into PRZYSTANKI_KOMENTARZE(id_miasta, id_przystanku, komentarz) " + 
						"values (" + cityId + ", " + stopId + ", ?) ";			
				database.execSQL(query, new Object[] { comment });
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
		
		
	/**
	 * Does nothing if the stop is not a favorite; otherwise rewrites the list without it. The
	 * remaining stops keep their relative order and get sort values 0..n-1 again, e.g. [5, 12, 7]
	 * minus 12 is saved as 5 with sort 0 and 7 with sort 1.
	 */
	public void removeFavoriteStop(BusStop stop, int cityId) {
		if (isFavoriteStop(stop, cityId) == false) {
			return;
		}
		
		List favorites = getFavoriteStopIds(cityId);
		int index = -1;
		for (int i = 0; i < favorites.size(); i++) {
			int currId = ((Integer)favorites.get(i)).intValue();
			if (currId == stop.getId()) {
				index = i;
				break;
			}						
		}
		
		if (index == -1) {
			return;
		}
		else {
			// index is an int, so this removes by position, not by value.
			favorites.remove(index);
			saveFavoriteStops(favorites, cityId);
		}
	}

	public void deleteFavoriteConnection(int cityId, int transitId) {
		try {
			String query = "delete from polaczenia_ulubione where id_miasta = " + cityId + " and transit_id = " + transitId;
			database.execSQL(query);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void deleteHistoryConnection(int cityId, int transitId) {
		try {
			String query = "delete from polaczenia_historia where id_miasta = " + cityId + " and transit_id = " + transitId;
			database.execSQL(query);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * New favorites go to the front: with [12, 7] stored, adding 5 saves [5, 12, 7] with sort 0,
	 * 1, 2. A stop that is already a favorite keeps its place.
	 */
	public void addFavoriteStop(BusStop stop, int cityId) {
		if (isFavoriteStop(stop, cityId) == true) {
			return;
		}
		
		List favorites = getFavoriteStopIds(cityId);
		favorites.add(0, stop.getId());
				
		saveFavoriteStops(favorites, cityId);
	}
	
	/**
	 * Stores a saved journey under a transit_id one above the table's highest across all cities.
	 * An empty table gives coalesce(null, 0) + 1 = 1, and a maximum of 4 gives 5. Locale.US keeps
	 * a dot as the decimal separator in the SQL, and %f rounds each coordinate to six decimals. A
	 * null text is stored as the string null by String.valueOf.
	 */
	public void insertFavoriteConnection(int cityId, double from_lat, double from_lon, String from_txt, double to_lat, double to_lon, String to_txt) {
		try {
			// next free transit id in the table
			Cursor cursor = database.rawQuery("select coalesce(max(transit_id), 0) + 1 from polaczenia_ulubione", null);
			int newId = 0;
			if (cursor.moveToFirst()) {
				newId = cursor.getInt(0);
			}
			cursor.close();
		
			String query = "insert into polaczenia_ulubione(id_miasta, transit_id, from_lat, from_lon, from_txt, to_lat, to_lon, to_txt) values (" + 
							String.format(Locale.US, "%d, %d, %f, %f, ?, %f, %f, ?", cityId, newId, from_lat, from_lon, to_lat, to_lon) + 
							")";
		
			database.execSQL(query, new Object[] { String.valueOf(from_txt), String.valueOf(to_txt) });
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same steps as insertFavoriteConnection, but on the history table, whose ids grow separately.
	 */
	public void insertHistoryConnection(int cityId, double from_lat, double from_lon, String from_txt, double to_lat, double to_lon, String to_txt) {
		try {
			// next free transit id in the table
			Cursor cursor = database.rawQuery("select coalesce(max(transit_id), 0) + 1 from polaczenia_historia", null);
			int newId = 0;
			if (cursor.moveToFirst()) {
				newId = cursor.getInt(0);
			}
			cursor.close();
		
			String query = "insert into polaczenia_historia(id_miasta, transit_id, from_lat, from_lon, from_txt, to_lat, to_lon, to_txt) values (" + 
							String.format(Locale.US, "%d, %d, %f, %f, ?, %f, %f, ?", cityId, newId, from_lat, from_lon, to_lat, to_lon) + 
							")";
		
			database.execSQL(query, new Object[] { String.valueOf(from_txt), String.valueOf(to_txt) });
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Must run before any other method, since they all use database; createInstance calls it.
	 */
	public void openDatabase() {
		database = helper.getWritableDatabase();
	}	
	
	/**
	 * Finds a saved journey by city and exact endpoint texts, returning the first match, or null
	 * when none exists or the query fails.
	 */
	public StopInfo findFavoriteConnection(int cityId, String fromText, String toText) {
		StopInfo res = null;
		try {
			String[] args = { 
				Integer.toString(cityId),
				fromText,
				toText 
			};
	
			Cursor cursor = database.rawQuery("select id_miasta, transit_id, from_lat, from_lon, from_txt, to_lat, to_lon, to_txt " +
											  "from polaczenia_ulubione where id_miasta = ? and from_txt = ? and to_txt = ?", args);
			if (cursor.moveToFirst()) {
				res = new StopInfo(cursor.getInt(0), cursor.getInt(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getString(4), cursor.getDouble(5), cursor.getDouble(6), cursor.getString(7));
			}
			cursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}
	
	/**
	 * A null transitId lists all saved journeys of the city with the highest transit_id, the
	 * newest, first; a value narrows the result to that id.
	 */
	public List getFavoriteConnections(int cityId, Integer transitId) {
		List res = new ArrayList();
		try {
			String query = "select id_miasta, transit_id, from_lat, from_lon, from_txt, to_lat, to_lon, to_txt " +
					  "from polaczenia_ulubione where id_miasta = " + cityId;
		
			if (transitId != null) {
				query += (" and transit_id = " + transitId.intValue());	
			}
			query += " order by transit_id desc";
		
			Cursor cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					int city = cursor.getInt(0);
					int tr = cursor.getInt(1);
					double fr_lat = cursor.getDouble(2);
					double fr_lon = cursor.getDouble(3);
					String fr_txt = cursor.getString(4);
					double to_lat = cursor.getDouble(5);
					double to_lon = cursor.getDouble(6);
					String to_txt = cursor.getString(7);
					res.add(new StopInfo(city, tr, fr_lat, fr_lon, fr_txt, to_lat, to_lon, to_txt));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return res;
	}
	
	/**
	 * Same lookup as findFavoriteConnection, over the history table.
	 */
	public StopInfo findHistoryConnection(int cityId, String fromText, String toText) {
		StopInfo res = null;
		try {
			String[] args = { 
				Integer.toString(cityId),
				fromText,
				toText 
			};
	
			Cursor cursor = database.rawQuery("select id_miasta, transit_id, from_lat, from_lon, from_txt, to_lat, to_lon, to_txt " +
											  "from polaczenia_historia where id_miasta = ? and from_txt = ? and to_txt = ?", args);
			if (cursor.moveToFirst()) {
				res = new StopInfo(cursor.getInt(0), cursor.getInt(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getString(4), cursor.getDouble(5), cursor.getDouble(6), cursor.getString(7));
			}
			else {
				res = null;
			}
			cursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}
	
	public List getHistoryConnections(int cityId, Integer transitId) {
		List res = new ArrayList();
		try {
			String query = "select id_miasta, transit_id, from_lat, from_lon, from_txt, to_lat, to_lon, to_txt " +
					  	   "from polaczenia_historia where id_miasta = " + cityId;
		
			if (transitId != null) {
				query += (" and transit_id = " + transitId.intValue());	
			}
			// Returns at most the ten newest entries; older rows stay in the table.
			query += " order by transit_id desc limit 10";
		
			Cursor cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					int city = cursor.getInt(0);
					int tr = cursor.getInt(1);
					double fr_lat = cursor.getDouble(2);
					double fr_lon = cursor.getDouble(3);
					String fr_txt = cursor.getString(4);
					double to_lat = cursor.getDouble(5);
					double to_lon = cursor.getDouble(6);
					String to_txt = cursor.getString(7);
					res.add(new StopInfo(city, tr, fr_lat, fr_lon, fr_txt, to_lat, to_lon, to_txt));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Replaces the city's favorite stops with the list of Integer ids, saving each list position
	 * as sort so getFavoriteStopIds returns the same order. Only city, stop id and sort are
	 * written, so the other columns of rewritten rows stay null.
	 */
	public void saveFavoriteStops(List stopIds, int cityId) {
		try {
			database.execSQL("delete from ulubione where id_miasta = " + cityId);
			for (int i = 0; i < stopIds.size(); i++) {
				ContentValues cv = new ContentValues();
				cv.put("id_miasta", cityId);
				cv.put("id_przystanku", (Integer)stopIds.get(i));
				cv.put("sort", i);
				database.insert("ulubione", "id_przystanku", cv);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
}
