/*
 * Defines the SQLite schema of transit.db at schema version 86 and the upgrade steps for older
 * files on the device. Android calls onCreate for a new file and onUpgrade when the stored version
 * is lower. onUpgrade reuses onCreate, so each create statement uses if not exists to leave
 * existing tables and their rows in place. It then adds per-version columns and discards the
 * schedules file.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvadex.mybus.App;

import java.io.File;

public class TransitDbHelper extends SQLiteOpenHelper {
		
	public TransitDbHelper(Context context) {
		// Raising this version number is what makes Android run onUpgrade on devices holding an
		// older file.
		super(context, "transit.db", null, 86);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists ULUBIONE(id_miasta integer, id_przystanku integer, nazwa text, numer text, lon real, lat real, sort integer);");
		db.execSQL("create table if not exists ULUBIONE_LINIE(id_miasta integer,  numer text);");
		db.execSQL("create table if not exists POLACZENIA_HISTORIA(id_miasta integer, transit_id integer, from_lat real, from_lon real, from_txt text, to_lat real, to_lon real, to_txt text);");
		db.execSQL("create table if not exists POLACZENIA_ULUBIONE(id_miasta integer, transit_id integer, from_lat real, from_lon real, from_txt text, to_lat real, to_lon real, to_txt text);");
		db.execSQL("create table if not exists PRZYSTANKI_KOMENTARZE(id_miasta integer, id_przystanku integer, komentarz text);");
		// nazwa is the primary key, so each name holds at most one row; onCreate alone adds no
		// rows here.
		db.execSQL("create table if not exists WIDGET_DATA(nazwa text primary key, bus_stop_idx integer, ws_url text);");
		db.execSQL("create table if not exists DISPATCHER_MSG(id integer, lp integer, msg text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping first means the onCreate call below rebuilds WIDGET_DATA empty, so widget rows
		// are lost on every upgrade.
		db.execSQL("DROP TABLE IF EXISTS WIDGET_DATA;");
		
		// the stored schedules file is discarded on every upgrade
		try {
			File file = new File(App.schedulesDbPath); 
			if (file.exists()) {
				file.delete();
			}
		}
		catch (Exception ex) {
			// A failed delete is only logged, so the schema upgrade still runs.
			ex.printStackTrace();
		}
		
		onCreate(db);

		// Seeds the realtable row into the freshly recreated table; a second insert of the same
		// name would clash with the primary key.
		db.execSQL("insert into WIDGET_DATA(nazwa, bus_stop_idx, ws_url) values ('realtable', 0, '');");
		
		if (oldVersion < 79) {
			db.execSQL("alter table ULUBIONE add column sort integer;");
		}
		if (oldVersion < 80) {
			db.execSQL("create table if not exists PRZYSTANKI_KOMENTARZE(id_miasta integer, id_przystanku integer, komentarz text);");			
		}
		if (oldVersion < 86) {
			db.execSQL("create table if not exists POLACZENIA_HISTORIA(id_miasta integer, transit_id integer, from_lat real, from_lon real, from_txt text, to_lat real, to_lon real, to_txt text);");
			db.execSQL("create table if not exists POLACZENIA_ULUBIONE(id_miasta integer, transit_id integer, from_lat real, from_lon real, from_txt text, to_lat real, to_lon real, to_txt text);");
		}
	}
}
