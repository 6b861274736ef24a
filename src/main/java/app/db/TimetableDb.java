/*
 * Reads a read-only SQLite timetable file at App.schedulesDbPath and turns its rows into BusStop
 * objects and a RouteData tree of lines, variants, day types, hour slots and notes. getInstance
 * hands out one shared instance and opens the file only when it exists. After delete clears the
 * open flag, a later getInstance reopens the file once copyToFile has written it again. Every
 * query assumes the handle is open. On any exception a query prints the stack trace and returns a
 * default: an empty or partly filled list, null, 0, "" or the flag's default. loadTimetable calls
 * getDayType, getRouteInfo and getNotes for each odjazdy row and groups the results by day type.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvadex.mybus.App;
import com.melvadex.mybus.BusStop;
import com.melvadex.mybus.RouteData;
import com.melvadex.mybus.RouteData.Note;
import com.melvadex.mybus.RouteData.HourSlot;
import com.melvadex.mybus.RouteData.Variant;
import com.melvadex.mybus.RouteData.DayType;
import com.melvadex.mybus.RouteData.Line;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one lazily created shared instance, the SQLite handle and an open flag that getInstance
 * reads to decide whether to reopen.
 */
public class TimetableDb {
	private static TimetableDb instance;
	/**
	 * Null until open() succeeds; a query run before that throws inside its try block and returns
	 * its default.
	 */
	private SQLiteDatabase database;
	/**
	 * Set by open() and cleared only by delete(), so it does not notice a handle closed by other
	 * means.
	 */
	private boolean open =false;
	/**
	 * Copied from App.schedulesDbPath when the instance is built, so a later change to that static
	 * value is not seen by an existing instance.
	 */
	private String dbPath = App.schedulesDbPath;
	
	
	
	public TimetableDb(){}
	
	
	
	private boolean hasDirectionColumn(){
		boolean result = false;
		try {
		    Cursor cursor =  database.rawQuery("PRAGMA table_info('przystanki')", null );
		    while( cursor.moveToNext() ){
		        if(cursor.getString(cursor.getColumnIndex("name")).trim().equalsIgnoreCase("kierunek") ){
		            result = true;
		            break;
		        }
		    }
		    cursor.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
	}
	

	/**
	 * The first call builds the instance and opens it if the file exists. Later calls reopen only
	 * when the file exists and the flag is false, for example after delete() and then
	 * copyToFile(). Errors from open() are printed and the instance is returned unopened.
	 */
	public static synchronized TimetableDb getInstance(){
		if( instance == null ){
			instance = new TimetableDb();
			try {
				if(instance.databaseExists()){
					instance.open();
				}
			} catch (Exception e) {
					e.printStackTrace();
			}
		}else{
			try {
				if(instance.databaseExists() && !instance.isOpen()){
					instance.open();
				}
			} catch (Exception e) {
					e.printStackTrace();
			}
		}
		
		return instance;
	}
		
	
	/**
	 * Opens read-only; if openDatabase throws, the exception reaches the caller and the flag is
	 * not set.
	 */
	public void open(){
		database =  SQLiteDatabase.openDatabase( dbPath, null, SQLiteDatabase.OPEN_READONLY );
		open = true;
	}

	/**
	 * Clears result and fills it with one BusStop per przystanki row, ordered by sort. Column 6 is
	 * non-null only when the stop id occurs in odjazdy. Column 12 is the street name, or '' when
	 * streets are disabled. Column 13 is kierunek, or the literal '' when that column is missing.
	 */
	public void loadStops(Context ctx, int cityId, List result){
		// A quoted SQL empty-string literal, so column 13 always exists and getString(13) yields
		// "" when there is no kierunek column.
		String emptyStr = "\'\'";
		String directionColumn = emptyStr;
		if( hasDirectionColumn() ){
		    directionColumn = "kierunek";
		}
		
		String q = "";
		// The left join on ulice via id_ul keeps stops without a street, and coalesce turns their
		// missing name into ''.
		if(isStreetsEnabled()){
			q = "\tselect p.id ,rtrim(p.numer), p.nazwa, p.odjazdy, p.lon, p.lat, o.bus_stop_id, p.transport, linieA,linieT,linieR, sort, coalesce(u.nazwa, ''), " + directionColumn +
					"     from przystanki  p" +
					"     left outer join (select distinct bus_stop_id from odjazdy ) o on o.bus_stop_id=p.id " +
					"\t\t     left outer join ulice u on u.id = p.id_ul " +
					"  order by p.sort  asc";
		}else{
			q = "\tselect p.id ,rtrim(p.numer), p.nazwa, p.odjazdy, p.lon, p.lat, o.bus_stop_id, p.transport, linieA,linieT,linieR, sort, '', " + directionColumn +
					"     from przystanki  p" +
					"     left outer join (select distinct bus_stop_id from odjazdy ) o on o.bus_stop_id=p.id " +
					"\t\t    order by p.sort  asc";
		}
		
		try {
			// Cleared inside the try, so a failing query leaves an empty list and a failure
			// mid-loop leaves the stops read so far.
			result.clear();
			
			Cursor cursor  = database.rawQuery(q, null);
			if( cursor.moveToFirst() ){
				do{
					int id = cursor.getInt(0);
					String numer = cursor.getString(1);
					String nazwa = cursor.getString(2);
					double lon = cursor.getDouble(4);
					double lat = cursor.getDouble(5);
					boolean real = !cursor.isNull(6);
					String transport = cursor.getString(7);
					String linieA = cursor.getString(8);
					String linieT = cursor.getString(9);
					String linieR = cursor.getString(10);
					int sort = cursor.getInt(11);
					String ulica = cursor.getString(12);
					
					String kierunek = cursor.getString(13);
					
					// Stop comments come from TransitStore, keyed by the caller's cityId and this
					// row's stop id.
					TransitStore ts = TransitStore.getInstance(ctx);
					String bstopComment = ts.getStopComment(cityId, id);
					
					BusStop bstop = new BusStop(id, numer, nazwa,ulica,kierunek, bstopComment, real, lon, lat, transport);
					bstop.setRoutesA(linieA);
					bstop.setRoutesR(linieR);
					bstop.setRoutesT(linieT);
					bstop.setOrder(sort);
					result.add(bstop);
				}while(cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	
	/**
	 * Reads every wezly row into an app.mybus.ui.BusStop with a right-trimmed name. There is no
	 * order clause, so the order is whatever SQLite returns.
	 */
	public void loadNodes(Context ctx, int cityId, List result){
	    
	    String q = "select w.id, rtrim(w.nazwa), w.lon, w.lat from wezly w";
	    
	    try {
	        result.clear();
	        
	        Cursor cursor  = database.rawQuery(q, null);
	        if( cursor.moveToFirst() ){
	            do{
	                int id = cursor.getInt(0);
	                String nazwa = cursor.getString(1);
	                double lon = cursor.getDouble(2);
	                double lat = cursor.getDouble(3);
	                app.mybus.ui.BusStop node = new app.mybus.ui.BusStop(id, nazwa, lon, lat);
	                    
	                result.add(node);
	            }while(cursor.moveToNext());
	        }
	        cursor.close();
	    } catch (Exception e) {
	            e.printStackTrace();
	    }
	}

	/**
	 * Clears the three lists, then reads distinct (numer, transport) pairs from kierunki ordered
	 * by kod and sorts them by transport. onlyBasic keeps rows with podstawowy='T', and
	 * onlyFavorites drops lines that are not favourites.
	 */
	public void loadDirections(Context ctx, int cityId, List others, List routesR, List routesT, boolean onlyBasic, boolean onlyFavorites ){
		others.clear();
		routesT.clear();
		routesR.clear();
		
		TransitStore ts = TransitStore.getInstance(ctx);
		List favList = ts.getFavoriteLines(cityId);
		
		// A null favourite list counts as empty, so no line is marked selected, and with
		// onlyFavorites nothing is added.
		if( favList == null ) favList = new ArrayList();
		
		String q = "select distinct numer, transport from kierunki  ";
		
		if(onlyBasic){
			q += " where podstawowy='T' ";
		}
		
		q += " order by kod asc";
		
		RouteData routeData = new RouteData();
		
		// The try-with-resources closes the cursor even when a row throws.
		try (Cursor cursor  = database.rawQuery(q, null)) {
			if( cursor.moveToFirst() ){
				do{
					boolean fav = false;
					String number = cursor.getString(0);
					String transport = cursor.getString(1);
					
					// The match uses exact String equality with no trimming, so a favourite "12"
					// matches numer "12" but not "12 ".
					for(Object stop : favList ){
						if(number.equals(stop)){
							fav = true;
							break;
						}
					}
					
					if(onlyFavorites && !fav) continue;
					
					
					RouteData.Line stop = routeData.new Line(number, transport);
					stop.setSelected(fav);
					// Transport "T" goes to routesT and "R" to routesR; any other value goes to
					// others. A null transport throws and ends the loop, leaving the lists partly
					// filled.
					if(transport.equals("T")){
						routesT.add(stop);
					}else if(transport.equals("R")){
						routesR.add(stop);
					}else{
						others.add(stop);
					}
				}while(cursor.moveToNext());
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	
	/**
	 * Copies the stream into dbPath in 1 KB chunks, overwriting any existing file. A
	 * FileNotFoundException from opening the output reaches the caller. Read and write errors are
	 * printed and swallowed, which can leave a partly written file. The input stream is closed in
	 * every case.
	 */
	public void copyToFile(InputStream inputStream) throws FileNotFoundException{
		try {
			OutputStream outStream = new FileOutputStream(dbPath);
			try {
				try {
					byte[] buffer = new byte[1024];
					int length;
					while ((length = inputStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, length);
					}
					outStream.flush();
				}finally{
					// Closing inside finally releases the file even when a read or write throws.
					outStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}finally{
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	
	/**
	 * Takes generacja from the first wersje row; 0 when the table is empty or the query fails.
	 */
	public int getGeneration(){
		int result = 0;
		try {
			Cursor cursor  = database.rawQuery("select generacja from wersje;", null);
			if( cursor.moveToFirst() ){
				result = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception e) {
				e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same pattern as getGeneration, using id_wersja.
	 */
	public int getVersionId(){
		int result = 0;
		try {
			Cursor cursor  = database.rawQuery("select id_wersja from wersje;", null);
			if( cursor.moveToFirst() ){
				result = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception e) {
				e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Closes the handle, clears the flag and removes the file. The field keeps the closed handle,
	 * so queries made before a reopen fail and return their defaults.
	 */
	public void delete(){
		try{
			if(database!=null){
				database.close();
				open =  false;
			}
			File dbFile = new File(dbPath);
			if(dbFile.exists()) dbFile.delete();
		}catch(Exception e){
			e.printStackTrace();
		}
			
	}
	
	
	public boolean databaseExists(){
		try{
			return new File(dbPath).exists();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Each cfg flag method reads one row by name and is true only when the value is exactly "Y". A
	 * missing row, a null value or an error keeps the default, which here is false.
	 */
	public boolean isDispatcherMessagesEnabled(){
		boolean result = false;
		try {
			Cursor cursor  = database.rawQuery("select value from cfg where name='lDispatcherMessages'", null);
			if( cursor.moveToFirst() ){
				result = cursor.getString(0).equals("Y");
			}
			cursor.close();
		} catch (Exception e) {
				e.printStackTrace();
		}
		return result;
	}
	
	public boolean isStreetsEnabled(){
		boolean result = false;
		try {
			Cursor cursor  = database.rawQuery("select value from cfg where name='lStreets'", null);
			if( cursor.moveToFirst() ){
				result = cursor.getString(0).equals("Y");
			}
			cursor.close();
		} catch (Exception e) {
				e.printStackTrace();
		}
		return result;
	}
	
	
	public boolean isTripPlannerEnabled(){
		boolean result = false;
		try {
			Cursor cursor  = database.rawQuery("select value from cfg where name='lTripPlaner'", null);
			if( cursor.moveToFirst() ){
				result = cursor.getString(0).equals("Y");
			}
			cursor.close();
		} catch (Exception e) {
				e.printStackTrace();
		}
		return result;
	}
	
	
	public boolean isConsiderDetoursEnabled(){
		boolean result = false;
		try {
			Cursor cursor  = database.rawQuery("select value from cfg where name='lUwzgledniajObjazdy'", null);
			if( cursor.moveToFirst() ){
				result = cursor.getString(0).equals("Y");
			}
			cursor.close();
		} catch (Exception e) {
				e.printStackTrace();
		}
		return result;
	}
	
	
	
	public boolean isVehicleNotesEnabled(){
		boolean result = false;
		try {
			Cursor cursor  = database.rawQuery("select value from cfg where name='lVehicleNotes'", null);
			if( cursor.moveToFirst() ){
				result = cursor.getString(0).equals("Y");
			}
			cursor.close();
		} catch (Exception e) {
				e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The default is true, so a missing row or an error yields true, while a row holding anything
	 * other than "Y" yields false.
	 */
	public boolean isVehicleServiceEnabled(){
		boolean result = true;
		try {
			Cursor cursor  = database.rawQuery("select value from cfg where name='lVehicleService'", null);
			if( cursor.moveToFirst() ){
				result = cursor.getString(0).equals("Y");
			}
			cursor.close();
		} catch (Exception e) {
				e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Defaults to true like isVehicleServiceEnabled.
	 */
	public boolean isVehicleSideNumberEnabled(){
		boolean result = true;
		try {
			Cursor cursor  = database.rawQuery("select value from cfg where name='lVehicleSideNumber'", null);
			if( cursor.moveToFirst() ){
				result = cursor.getString(0).equals("Y");
			}
			cursor.close();
		} catch (Exception e) {
				e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Defaults to true like isVehicleServiceEnabled.
	 */
	public boolean isVehicleVarianceEnabled(){
		boolean result = true;
		try {
			Cursor cursor  = database.rawQuery("select value from cfg where name='lVehicleVariance'", null);
			if( cursor.moveToFirst() ){
				result = cursor.getString(0).equals("Y");
			}
			cursor.close();
		} catch (Exception e) {
				e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * The cfg value is read with getInt, so SQLite's numeric conversion applies and text that is
	 * not a number gives 0.
	 */
	public int getTripPlanerVersion(){
		int result = 0;
		try {
			Cursor cursor  = database.rawQuery("select value from cfg where name='nTripPlanerVersion'", null);
			if( cursor.moveToFirst() ){
			    result = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
	}

	/**
	 * The type id is bound as a parameter. When several rows match, the last one wins, and null is
	 * returned when none match. A null opis_dnia makes trim() throw, which is caught.
	 */
	public DayType getDayType(String typeId){
		String q = "select typ_dnia,opis_dnia from dni where typ_dnia=?";
		RouteData routeData = new RouteData();
		DayType result = null;
		try {
			Cursor cursor  = database.rawQuery(q, new String[] { typeId });
			if( cursor.moveToFirst() ){
				do{
					result =  routeData.new DayType(cursor.getString(0),cursor.getString(1).trim() );
				}while(cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Ordered by kolej_wydr; an error part way through returns the day types built so far.
	 */
	public List  getDayTypes(){
		RouteData routeData = new RouteData();
		List result = new ArrayList();
		try {
			Cursor cursor  = database.rawQuery("select typ_dnia,opis_dnia from dni order by kolej_wydr asc ", null);
			if( cursor.moveToFirst() ){
			    do{
			        result.add( routeData.new DayType(cursor.getString(0),cursor.getString(1).trim()) );
			    }while(cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
	}


	public boolean isOpen(){
		return open;
	}
	
	/**
	 * Compares trimmed numer_lini with the trimmed line and requires an exact ozn_uwagi match. The
	 * last matching row wins, and null is returned when none match.
	 */
	public Note  getNotes(String line, String sign){
		RouteData routeData = new RouteData();
		Note result = null;
		try {
			Cursor cursor  = database.query("uwagi", new String[] {"ozn_uwagi","tresc_uwag"}, "ltrim(rtrim(numer_lini))=? and ozn_uwagi=?",  new String[] { line.trim(), sign }, null, null, null);
			if( cursor.moveToFirst() ){
				do{
					result =  routeData.new Note(cursor.getString(0),cursor.getString(1) );
				}while(cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
	}


	/**
	 * True when at least one odjazdy row exists for the stop. The id is an int, so concatenating
	 * it into the SQL needs no quoting.
	 */
	public boolean hasDepartures(int id) {
		String q = "select 1 from odjazdy where bus_stop_id="+String.valueOf(id);
		boolean result = false;
		try {
			Cursor cursor  = database.rawQuery(q, null);
			result = cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
	}


	/**
	 * Returns "" when wersje is empty, but null when the first row's wazna_od is null.
	 */
	public String getValidFrom() {
		String result = "";
		try {
			Cursor cursor  = database.rawQuery("select wazna_od from wersje;", null);
			if( cursor.moveToFirst() ){
				result = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception e) {
				e.printStackTrace();
		}
		return result;
	}


	/**
	 * Returns null when no kierunki row matches the trimmed line number.
	 */
	public Line getDirection(String line) {
		RouteData routeData = new RouteData();
		Line result = null;
		try {
			Cursor cursor  = database.query("kierunki", new String[] {"transport"}, "ltrim(rtrim(numer))=?",  new String[] { line.trim() }, null, null, null);
			if( cursor.moveToFirst() ){
				// The Line keeps the caller's untrimmed line although the match is on trimmed
				// values; only the first row is used.
				result = routeData.new Line(line, cursor.getString(0));
			}
			cursor.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fetches the comma-separated trasa of one variant. With idCond -1 the filter becomes
	 * '-1'='-1' and always holds. With -2 it becomes '-1'='-2', so no row matches. "3,7,12" gives
	 * [3, 7, 12]. When no row matches, "" splits to [""] and Integer.valueOf throws, so an empty
	 * list is returned. A token with spaces throws and keeps only the ids parsed before it.
	 */
	public List getRouteIds(String line, String type, int idCond ){
		List result = new ArrayList<Integer>();
		try {
		    Cursor cursor = database.query("kierunki", new String[] {"trasa"}, "numer=? and war_trasy=? "+ (idCond>-1 ? "and id_podm=?" : "and '-1'=?"),  new String[] { line, type, String.valueOf(idCond) }, null, null, null);
		    String idsStr = "";
		    if( cursor.moveToFirst() ){
		        idsStr = cursor.getString(0);
		    }
		    cursor.close();
		    String ids[] = idsStr.split(",");
		    for(int i=0;i<ids.length;i++){
		        int stopId = Integer.valueOf(ids[i]);
		        result.add(stopId);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Uses the same id_podm filter as getRouteIds. The last matching row wins, and the Variant's
	 * Line holds the caller's line and that row's transport.
	 */
	public Variant getRouteInfo(String line, String type, int idCond ){
		RouteData routeData = new RouteData();
		Variant result = null;
		try {
			Cursor cursor  = database.query("kierunki", new String[] {"transport", "opis_tabl","kierunek"}, "numer=? and war_trasy=?" + (idCond>-1 ? " and id_podm=?" : " and '-1'=?"),  new String[] { line, type, String.valueOf(idCond) }, null, null, null);
			if( cursor.moveToFirst() ){
				do{
					Line stop = routeData.new Line(line, cursor.getString(0));
					
					result =  routeData.new Variant(stop, type, cursor.getString(1),cursor.getString(2), idCond );
				}while(cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Builds one Variant per kierunki row, ordered by war_trasy. Every Variant shares the single
	 * Line from getDirection, which is null when the line has no kierunki row.
	 */
	public List getRoutes(String line, boolean onlyStandard){
		List result = new ArrayList();
		RouteData routeData = new RouteData();
		Line stop = getDirection(line);
		
		boolean considerDetours = isConsiderDetoursEnabled();
		
		try {
			Cursor cursor =null;
			if(onlyStandard){
				// When detours are not considered, a literal -1 stands in for id_podm, so each Variant
				// carries -1 and later getRouteInfo/getRouteIds calls skip the id_podm filter.
				cursor =    database.query("kierunki", new String[] { "numer", "war_trasy", "opis_tabl","kierunek", considerDetours ? "id_podm" : "-1 id_podm" }, "numer=? and podstawowy = 'T' ",  new String[] { line }, null, null, "war_trasy");
			}else{
				cursor =    database.query("kierunki", new String[] { "numer", "war_trasy", "opis_tabl","kierunek", considerDetours ? "id_podm" : "-1 id_podm" }, "numer=?  ",  new String[] { line }, null, null, "war_trasy");
			}
			
			if( cursor.moveToFirst() ){
				do{
					result.add( routeData.new Variant(stop,cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getInt(4)) );
				}while(cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	

		
	
	
	/**
	 * Builds a RouteData with one DayType per run of odjazdy rows for the stop. Grouping needs
	 * each day type's rows to be adjacent under the kolej_wydr, kod order. If two day types
	 * interleave, each run becomes its own DayType entry.
	 */
	public RouteData loadTimetable(int stopId, String day){
		
		RouteData result = new RouteData();
		
		boolean considerDetours = isConsiderDetoursEnabled();
		
		// Only an exact empty string turns the day filter off.
		boolean filterDay = !"".equals(day);
		
		String q = "select o.typ_dnia, o.numer_lini,o.war_trasy, o.odjazdy "
				+ (considerDetours ? ",o.id_podm" : ",-1 id_podm" )
				+" from odjazdy o "
				+" left outer join kierunki k on k.numer = o.numer_lini and o.war_trasy = k.war_trasy " + ( considerDetours ? " and o.id_podm = k.id_podm " : "")
				+" left outer join dni d on d.typ_dnia = o.typ_dnia "
				+" where o.bus_stop_id="+String.valueOf(stopId)
				+ ( filterDay ? " and d.typ_dnia=?" : "")
				+" order by d.kolej_wydr, k.kod ";
		try {
			Cursor cursor  = database.rawQuery(q, filterDay ? new String[] { day } : null);
			if( cursor.moveToFirst() ){
				DayType route = null;
				boolean finished = false;
				
				do{
					String dayType = cursor.getString(0);
					// getDayType returns null when dni has no row for this type. route.addVariant
					// then throws inside the inner try, and that row is skipped.
					route = getDayType(dayType);
					
					do {
						
						try {
							String line = cursor.getString(1);

							// Each row gets a fresh Variant and Line from getRouteInfo, so hour
							// slots attach only to this row's variant.
							Variant leg = getRouteInfo(line, cursor.getString(2), cursor.getInt(4));
							if(leg!=null){
								// departures are stored as "hour,signs,hour,signs,..."
								String minutesStr = cursor.getString(3)+",;";
								// The ",;" pad keeps a trailing empty sign field. "5,ab,6,"
								// becomes "5,ab,6,,;" and splits to [5, ab, 6, "", ;], which gives
								// hour 5 with a and b, then hour 6 with no signs. Empty departures
								// split to ["", ";"], and Integer.valueOf("") throws, so that row
								// is skipped.
								String[] minutes = minutesStr.split(",");
								
								// Stopping at length-1 means the ";" pad is never read as an hour.
								for(int i=0;i<minutes.length-1;i+=2){
									int hour = Integer.valueOf(minutes[i]);
									String dirs = minutes[i+1].trim();
									HourSlot slot = result.new HourSlot(hour, 0);
									
									for(int j=0;j<dirs.length();j++){
										// Each character is its own note sign; a sign with no
										// uwagi row adds nothing.
										String sign = String.valueOf(dirs.charAt(j));
										
										Note note = getNotes(line, sign);
										if(note!=null)
											slot.addNote(note);			
									}
	
									leg.getLine().addHourSlot(slot);
								}
								
								route.addVariant(leg);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// advanced after a failed row too, so the loop always moves on
						if(!cursor.moveToNext()){
							finished = true;
							break;
						}
					} while( dayType.equals(cursor.getString(0)) );
					result.addDayType(route);
					// the cursor already stands on the next day type's first row
				}while(!finished);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return result;
	}
	
	

	/**
	 * SQLite's 'now' is UTC, so the date matched is the UTC date. dt_kal must be stored as exactly
	 * 'YYYY-MM-DD 00:00:00' to match. The DayType's description is the trimmed date text, not
	 * opis_dnia.
	 */
	public DayType getTodayDayType() {
		DayType dayType = null;
		try {
			Cursor cursor = database.rawQuery("select td_rj, dt_kal from kalendarz where dt_kal = strftime('%Y-%m-%d 00:00:00', 'now')",null);

			// On a fresh cursor, moveToNext moves to the first row, just as moveToFirst does.
			if (cursor.moveToNext()) {
				dayType = new RouteData().new DayType(cursor.getString(0), cursor.getString(1).trim());
			}
			
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dayType;
	}
	


	
}
