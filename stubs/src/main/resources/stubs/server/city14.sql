-- Seed of the stand-in schedules service (stubs.server): one small city, id 14 of CityRegistry (code BIALA).
-- Tables the app reads from schedules.db come first; odjazdy, kalendarz and przystanki.linie* are computed by
-- CityTimetable from the TEMP tables below (courses, run times) and the clock. TEMP tables stay on the server.
CREATE TABLE wersje (id_wersja INTEGER, generacja INTEGER, wazna_od TEXT);
CREATE TABLE cfg (name TEXT, value TEXT);
CREATE TABLE przystanki (id INTEGER PRIMARY KEY, numer TEXT, nazwa TEXT, odjazdy TEXT, lon REAL, lat REAL,
  transport TEXT NOT NULL, linieA TEXT, linieT TEXT, linieR TEXT, sort INTEGER, id_ul INTEGER, kierunek TEXT);
CREATE TABLE ulice (id INTEGER PRIMARY KEY, nazwa TEXT);
CREATE TABLE wezly (id INTEGER PRIMARY KEY, nazwa TEXT, lon REAL, lat REAL);
CREATE TABLE dni (typ_dnia TEXT, opis_dnia TEXT NOT NULL, kolej_wydr INTEGER);
CREATE TABLE kalendarz (dt_kal TEXT, td_rj TEXT);
CREATE TABLE kierunki (numer TEXT, transport TEXT NOT NULL, podstawowy TEXT, kod INTEGER, war_trasy TEXT,
  id_podm INTEGER NOT NULL DEFAULT 0, trasa TEXT, opis_tabl TEXT, kierunek TEXT);
CREATE TABLE odjazdy (bus_stop_id INTEGER, typ_dnia TEXT, numer_lini TEXT, war_trasy TEXT,
  id_podm INTEGER NOT NULL DEFAULT 0, odjazdy TEXT NOT NULL CHECK (odjazdy <> ''));
CREATE TABLE uwagi (numer_lini TEXT, ozn_uwagi TEXT, tresc_uwag TEXT);
INSERT INTO wersje VALUES (1402, 7, '2026-09-01');
INSERT INTO cfg VALUES ('lStreets','Y'),('lTripPlaner','Y'),('nTripPlanerVersion','2'),('lDispatcherMessages','Y'),
  ('lVehicleNotes','Y'),('lUwzgledniajObjazdy','N');
INSERT INTO ulice VALUES (1,'Kolejowa'),(2,'Plac Wolności'),(3,'Terebelska'),(4,'Warszawska');
INSERT INTO przystanki (id, numer, nazwa, lon, lat, transport, sort, id_ul, kierunek) VALUES
  (1,'01','Dworzec PKP',23.1165,52.0262,'A',1,1,'do centrum'),
  (2,'02','Dworzec PKP',23.1169,52.0259,'A',2,1,'Osiedle Podmiejska'),
  (3,'01','Plac Wolności',23.1253,52.0335,'A',3,2,'Szpital'),
  (4,'02','Plac Wolności',23.1257,52.0339,'A',4,2,'Dworzec PKP'),
  (5,'01','Szpital',23.1418,52.0402,'A',5,3,''),
  (6,'01','Terebelska',23.1152,52.0421,'A',6,3,''),
  (7,'01','Osiedle Podmiejska',23.1035,52.0468,'A',7,4,''),
  (8,'01','Park Radziwiłłów',23.1322,52.0371,'A',8,2,''),
  (9,'01','Zajezdnia',23.1480,52.0300,'A',9,NULL,'');
INSERT INTO wezly VALUES (1,'Dworzec PKP',23.1167,52.0261),(2,'Plac Wolności',23.1255,52.0337);
INSERT INTO dni VALUES ('R','Dni robocze',1),('S','Soboty',2),('N','Niedziele i święta',3);
INSERT INTO kierunki VALUES ('1','A','T',10,'1',0,'1,3,8,5','Szpital','SZPITAL'),
  ('1','A','T',10,'2',0,'5,8,4,2','Dworzec PKP','DWORZEC PKP'),
  ('1','A','N',10,'3',0,'5,9','Zajezdnia','ZAJEZDNIA'),
  ('2','A','T',20,'1',0,'4,6,7','Osiedle Podmiejska','OS. PODMIEJSKA'),
  ('2','A','T',20,'2',0,'7,6,3','Plac Wolności','PLAC WOLNOŚCI'),
  ('3','A','T',30,'1',0,'2,6,7','Osiedle Podmiejska','OS. PODMIEJSKA'),
  ('3','A','T',30,'2',0,'7,6,1','Dworzec PKP','DWORZEC PKP');
INSERT INTO uwagi VALUES ('1','z','kurs do zajezdni'),('3','n','kurs obsługiwany pojazdem niskopodłogowym');
-- server only: day type of each day of the week (1 = Monday) for kalendarz and the live services
CREATE TEMP TABLE dni_tygodnia (dzien INTEGER, typ_dnia TEXT);
INSERT INTO dni_tygodnia VALUES (1,'R'),(2,'R'),(3,'R'),(4,'R'),(5,'R'),(6,'S'),(7,'N');
-- server only: minutes from the first stop for each stop of a variant's trasa
CREATE TEMP TABLE czasy (numer TEXT, war_trasy TEXT, minuty TEXT);
INSERT INTO czasy VALUES ('1','1','0,4,7,10'),('1','2','0,3,6,10'),('1','3','0,5'),('2','1','0,6,10'),
  ('2','2','0,4,10'),('3','1','0,7,11'),('3','2','0,4,11');
-- server only: courses of a variant on a day type, first to last start (minutes after midnight) every co minutes
CREATE TEMP TABLE rozklad (numer TEXT, war_trasy TEXT, typ_dnia TEXT, od INTEGER, do INTEGER, co INTEGER, ozn TEXT);
INSERT INTO rozklad VALUES ('1','1','R',300,1380,20,''),('1','1','R',1435,1435,1,''),('1','1','S',360,1320,30,''),
  ('1','1','N',420,1260,40,''),('1','2','R',315,1395,20,''),('1','2','S',375,1335,30,''),('1','2','N',435,1275,40,''),
  ('1','3','R',1410,1410,1,'z'),('1','3','S',1350,1350,1,'z'),('2','1','R',320,1340,30,''),('2','1','S',380,1280,60,''),
  ('2','2','R',305,1325,30,''),('2','2','S',365,1265,60,''),('3','1','R',330,1350,40,''),('3','1','S',390,1230,60,'n'),
  ('3','2','R',350,1370,40,''),('3','2','S',410,1250,60,'n');
-- server only: vehicle features (K air-con, N low floor, B ticket machine, Z card payment) and operator per line
CREATE TEMP TABLE linie (numer TEXT, cechy TEXT, przewoznik TEXT);
INSERT INTO linie VALUES ('1','KNB','MZK'),('2','N','MZK'),('3','KNZ','MZK');
-- server only: shape points between two consecutive stops (used in both directions)
CREATE TEMP TABLE punkty (od INTEGER, do INTEGER, lp INTEGER, lon REAL, lat REAL);
INSERT INTO punkty VALUES (1,3,1,23.1190,52.0290),(1,3,2,23.1230,52.0318),(3,8,1,23.1290,52.0352),
  (8,5,1,23.1370,52.0390),(8,4,1,23.1290,52.0354),(4,2,1,23.1230,52.0320),(4,2,2,23.1190,52.0291);
-- server only: dispatcher messages, shown on a day type (NULL = every day) between od and do seconds after midnight
CREATE TEMP TABLE komunikaty (id INTEGER, lp INTEGER, tytul TEXT, tresc TEXT, typ_dnia TEXT, od INTEGER, do INTEGER);
INSERT INTO komunikaty VALUES (1,1,'Objazd linii 2','Linia <b>2</b> kursuje objazdem ulicą Terebelską.',NULL,0,86400);
-- server only: the city, its service URL, and the configuration service's message while the schedules service refuses
CREATE TEMP TABLE miasto (id INTEGER, kod TEXT, url TEXT, komunikat TEXT);
INSERT INTO miasto VALUES (14,'BIALA','http://city14.example/AndroidService/SchedulesService.svc',
  'Przerwa techniczna serwera rozkładów MZK. Spróbuj ponownie za kilka minut.');
