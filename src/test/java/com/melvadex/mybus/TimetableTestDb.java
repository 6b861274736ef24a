/*
 * Builds a small SQLite timetable file in the cache directory from SQL statements, then installs
 * it through TimetableDb along the same path a downloaded file takes. After that it reloads
 * StopCache so screens and lookups see the new stops. The no-stream overload writes the seed and
 * passes it to the stream overload, which can also install any other file. Both are static; the
 * class has no instances.
 */
package com.melvadex.mybus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import app.db.TimetableDb;

/**
 * Test timetable (schema of inventory-B-db.md): three stops placed where the stand-in service
 * (stubs.server, city 14) has stops 1, 3 and 5; stop 1 has line 1 at 6:00, 7:00a,
 * 7:10ab and line 2 at 6:15 on workdays (today), line 1 at 8:00 on Saturdays. Installed the way the
 * app installs a downloaded timetable (TimetableDb.copyToFile), then the stop cache is reloaded.
 */
final class TimetableTestDb {

    static void install(Context context) throws Exception {
        File seed = new File(context.getCacheDir(), "timetable-seed.db");
        // Starting from an empty file matters, because the CREATE TABLE statements would fail on a
        // second run if the tables were already there.
        seed.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(seed, null);
        String[] sql = {
            "CREATE TABLE wersje (id_wersja INTEGER, generacja INTEGER, wazna_od TEXT)",
            "CREATE TABLE cfg (name TEXT, value TEXT)",
            "CREATE TABLE przystanki (id INTEGER PRIMARY KEY, numer TEXT, nazwa TEXT, odjazdy TEXT, lon REAL, lat REAL,"
                + " transport TEXT NOT NULL, linieA TEXT, linieT TEXT, linieR TEXT, sort INTEGER, id_ul INTEGER, kierunek TEXT)",
            "CREATE TABLE ulice (id INTEGER PRIMARY KEY, nazwa TEXT)",
            "CREATE TABLE wezly (id INTEGER PRIMARY KEY, nazwa TEXT, lon REAL, lat REAL)",
            "CREATE TABLE dni (typ_dnia TEXT, opis_dnia TEXT NOT NULL, kolej_wydr INTEGER)",
            "CREATE TABLE kalendarz (dt_kal TEXT, td_rj TEXT)",
            "CREATE TABLE kierunki (numer TEXT, transport TEXT NOT NULL, podstawowy TEXT, kod INTEGER, war_trasy TEXT,"
                + " id_podm INTEGER NOT NULL DEFAULT 0, trasa TEXT, opis_tabl TEXT, kierunek TEXT)",
            "CREATE TABLE odjazdy (bus_stop_id INTEGER, typ_dnia TEXT, numer_lini TEXT, war_trasy TEXT,"
                + " id_podm INTEGER NOT NULL DEFAULT 0, odjazdy TEXT NOT NULL)",
            "CREATE TABLE uwagi (numer_lini TEXT, ozn_uwagi TEXT, tresc_uwag TEXT)",
            "INSERT INTO wersje VALUES (101, 3, '2024-03-01')",
            "INSERT INTO cfg VALUES ('lStreets','Y'),('lUwzgledniajObjazdy','N'),('nTripPlanerVersion','2')",
            "INSERT INTO ulice VALUES (1,'Lipowa'),(2,'Dworcowa')",
            "INSERT INTO przystanki VALUES (1,'01','Dworzec',NULL,23.1165,52.0262,'A','1,2','','',1,2,'Centrum'),"
                + " (2,'02','Lipowa',NULL,23.1253,52.0335,'A','1','','',2,1,''),(3,'03','Petla',NULL,23.1418,52.0402,'A','1,2','','',3,NULL,'')",
            "INSERT INTO dni VALUES ('R','Dni robocze',1),('S','Soboty',2)",
            "INSERT INTO kalendarz VALUES (strftime('%Y-%m-%d 00:00:00','now'),'R')",
            "INSERT INTO kierunki VALUES ('1','A','T',10,'1',0,'1,2,3','Petla','PETLA'),('1','A','T',10,'2',0,'3,2,1','Dworzec','DWORZEC'),"
                + " ('2','A','T',20,'1',0,'1,3','Petla','PETLA')",
            "INSERT INTO odjazdy VALUES (1,'R','1','1',0,'21600,,25200,a,25800,ab'),(1,'R','2','1',0,'22500,'),(1,'S','1','1',0,'28800,')",
            "INSERT INTO uwagi VALUES ('1','a','kurs do zajezdni'),('1','b','pojazd niskopodlogowy')",
        };
        for (String s : sql) {
            db.execSQL(s);
        }
        // Closed before copying, so every statement is written to the file that is read next.
        db.close();
        install(context, new FileInputStream(seed));
    }

    /** Puts a timetable file in place as the loader does with a download, and reloads the stops. */
    static void install(Context context, InputStream file) throws Exception {
        // The path is set only when it is unset, so a path the app has already chosen is kept.
        if (App.schedulesDbPath == null) {
            App.schedulesDbPath = context.getDatabasePath("schedules.db").getPath();
        }
        // The database directory may not exist yet in a fresh test environment, and the copy needs
        // it.
        new File(App.schedulesDbPath).getParentFile().mkdirs();
        // Removes the previous timetable before the new stream is written.
        TimetableDb.getInstance().delete();
        TimetableDb.getInstance().copyToFile(file);
        TimetableDb.getInstance();
        // Without the reload, StopCache would keep the stop list from before the copy.
        StopCache.getInstance(context).reload();
    }

    /**
     * Only the static install methods are used.
     */
    private TimetableTestDb() {
    }
}
