/*
 * Keeps one lazily built registry of the cities the app serves. Each entry is a City holding an
 * id, a display name, coordinates, a service URL, a five-character city code, a language code and
 * status titles with icons. getInstance creates the registry on its first call while holding the
 * class lock: the constructor fetches the MyBusClient and TransitStore singletons, and loadCities
 * then fills the list from fixed data. Later calls return the same object and ignore their
 * Context. getCityById, getCities, getCityCount and copyCitiesTo all read that one shared list,
 * which nothing in this class changes after loading.
 */
package com.melvadex.mybus;

import android.content.Context;
import android.content.res.Resources;

import app.bus.api.MyBusClient;
import app.db.TransitStore;
import app.mybus.ui.City;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Because the constructor is private, instances come only from getInstance, so there is one shared
 * registry per class loader. Its state is the list filled once by loadCities plus the references
 * taken from the first Context.
 */
public class CityRegistry {

	/**
	 * Stays null until the first getInstance call. It is assigned inside the synchronized method
	 * before loadCities runs, and it is never reset, so the registry lives as long as the class
	 * does.
	 */
	static CityRegistry instance = null;
	
	/**
	 * Taken once in the constructor from MyBusClient.getInstance, using the Context of the first
	 * getInstance call.
	 */
	MyBusClient configClient = null;
	/**
	 * Taken once in the constructor from TransitStore.getInstance with the same first Context.
	 * Contexts passed to later getInstance calls never reach either singleton.
	 */
	TransitStore transitStore = null;
	
	/**
	 * Holds the Context from the first getInstance call. loadCities reaches string resources
	 * through it, via its application context rather than the Context itself.
	 */
	Context context = null;
	
	/**
	 * Holds only City objects, in the order loadCities adds them. getCityById and
	 * copyCitiesTo cast every element, so anything else placed here makes them throw
	 * ClassCastException.
	 */
	List cities = null;
	
	/**
	 * Must set context before loadCities runs, because loadCities dereferences it at once.
	 * getInstance keeps that order by calling loadCities only after this constructor returns.
	 */
	private CityRegistry(Context context) {
		
		this.configClient = MyBusClient.getInstance(context);
		this.transitStore = TransitStore.getInstance(context);
		// Gives the list a value between construction and loading. loadCities then replaces this
		// list with a new one instead of appending to it.
		this.cities = new ArrayList();
		this.context = context;
	}
	
	/**
	 * On the first call, builds the registry and loads every city before returning. Any later call
	 * returns the same object and does not use its argument. Because the method is static
	 * synchronized, a second thread blocks until loading ends, so it never sees a half-filled list
	 * through this method. A null Context on the first call fails inside the constructor or
	 * loadCities.
	 */
	public static synchronized CityRegistry getInstance(Context context) {
		if (instance == null) {
			instance = new CityRegistry(context);
			// Runs while the lock is still held. If loadCities throws (for example, a missing
			// string resource), instance is already assigned but its list may be partly filled,
			// and later calls return that object without reloading.
			instance.loadCities();
		}
		return instance;
	}
	
	/**
	 * Builds the full city list. Each entry is a City built from id, name, coordinates,
	 * service URL, city code and language. One of three info setters then attaches a flag and
	 * status titles with icons. The position of an entry in the list is the position seen by
	 * getCities and copyCitiesTo. Positions are not sorted by id: the first entry has id 14 and
	 * LUBLIN has id 2.
	 */
	private void loadCities() {
		
		// Builds a new list instead of clearing the old one. A reference handed out earlier by
		// getCities therefore keeps its entries and is not refilled.
		cities = new ArrayList();
		
		// Titles are resolved here with the resources of the application context. They are passed
		// to City as String values, so they keep the text that was current when the singleton was
		// built.
		Resources r = context.getApplicationContext().getResources();
		
		// Constructor arguments are, in order: id, name, longitude, latitude, service URL, city
		// code and language code. Every block below uses this order positionally, so swapping the
		// two coordinates would compile without error and silently exchange them.
		City city = new City(
				14, // id
				"BIAŁA PODLASKA (MZK)", // name
				23.12557, // longitude
				52.03408, // latitude
				"http://city14.example/AndroidService/SchedulesService.svc", // service url
				"BIALA", // city code 
				"pl");  // language code
		// setBasicInfo takes nine arguments: a flag drawable, then four title/icon pairs for
		// offline timetable, online timetable, vehicles and planner. In every call in this method,
		// the title and the icon of a pair use the same suffix (full, part or none), so editing
		// one without the other would mismatch them.
		city.setBasicInfo(R.drawable.flag_pl, // icon resource for flag
				r.getString(R.string.info_offline_full), // title for offline timetable
				R.drawable.info_offline_full, // icon for offline timetable
				r.getString(R.string.info_online_full), // title for online timetable
				R.drawable.info_online_full, // icon for online timetable
				r.getString(R.string.info_vehicles_full), // title for vehicle dispositions
				R.drawable.info_vehicles_full, // icon for vehicle dispositions
				r.getString(R.string.info_planner_full), // title for journey planner
				R.drawable.info_planner_full); // icon for journey planner
		// Each block reassigns the same local variable city. The add must end each block, or that
		// City is lost when the variable is reused. The setter can come before the add because the
		// list stores the reference, not a snapshot.
		cities.add(city);
		
		// The service URL carries an explicit port. Ports, schemes and paths differ between
		// cities, so each URL is passed whole and no shared base is assumed.
		city = new City(
				11,
				"BOLESŁAWIEC (MZK)",
				15.5579,
				51.26424,
				"http://203.0.113.11:8081/AndroidService/SchedulesService.svc",
				"BOLES",
				"pl");
		// Shows a mixed status set: offline is full, while online, vehicles and planner all take
		// their none title and none icon.
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_none),
				R.drawable.info_online_none,
				r.getString(R.string.info_vehicles_none), 
				R.drawable.info_vehicles_none,
				r.getString(R.string.info_planner_none), 
				R.drawable.info_planner_none);
		cities.add(city);
		
		city = new City(
				54,
				"CHEŁM (CLA)",
				23.477778,
				51.132222,
				"http://city54.example/myBusServices/SchedulesService.svc",
				"CHELM",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);
		
		city = new City(
				46,
				"CIESZYN (ZGK)",
				18.63333,
				49.75,
				"http://city46.example/myBusServices/SchedulesService.svc",
				"CIESZ",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);
		
		city = new City(
				7,
				"DĘBICA (MKS)",
				21.41127,
				50.05135,
				"http://city7.example/AndroidService/SchedulesService.svc",
				"DEBIC",
				"pl");
		// Same as a fully enabled entry except the planner pair, which takes the none title and
		// icon.
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_none), 
				R.drawable.info_planner_none);
		cities.add(city);
		
		city = new City(
				5,
				"ELBLĄG (ZKM)",
				19.39826,
				54.16248,
				"http://city5.example/AndroidService/SchedulesService.svc",
				"ELBLA",
				"pl");
		// setExtendedInfo takes 21 arguments: the nine of setBasicInfo, then six feature
		// title/icon pairs. An empty slot is passed as null with icon 0. In every call in this
		// method, each slot holds the same kind of icon: first air conditioning, second low floor,
		// third ticket machine, fourth bank card payment, fifth bicycle transport, sixth occupancy
		// level. Here slots one to three are filled with info_bus_full and slots four to six are
		// empty.
		city.setExtendedInfo(R.drawable.flag_pl, 
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_air_conditioning_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_low_floor_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_ticket_machine_full,
				null,
				0,
				null,
				0,
				null,
				0);
		cities.add(city);
		
		// Built like the others, but its info comes from setAllInfo. As the next comment explains,
		// this adds text blocks after the feature slots.
		city = new City(
				4,
				"GDAŃSK (GAiT)",
				18.61703,
				54.34899,
				"http://city4.example/SchedulesService/SchedulesService.svc",
				"GDANS",
				"pl");
		
		// setAllInfo takes the flag and four status pairs, then six null/0 feature pairs. After
		// those comes an additional-info block of title, text and icon, followed by two more
		// title/text/icon blocks, which are left as null, null, 0 here. For this city only the
		// first block is filled, with the GDANS text and the note_white icon.
		city.setAllInfo(R.drawable.flag_pl, 
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0,
				r.getString(R.string.info_additional_title),
				r.getString(R.string.info_additional_gdans),
				R.drawable.note_white,
				null,
				null,
				0,
				null,
				null,
				0);
		
		// Goes in after ELBLĄG and before GŁOGÓW. Its index in getCities and copyCitiesTo comes
		// from this position only, not from its id 4.
		cities.add(city);
		
		city = new City(
				30,
				"GŁOGÓW (KM)",
				16.08406,
				51.65980,
				"http://203.0.113.30/myBusServices/SchedulesService.svc",
				"GLOGO",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);
		
		// Added before INOWROCŁAW, so the list does not keep strict alphabetical order. A caller
		// that needs sorted names must sort its own copy.
		city = new City(
				33,
				"JASTRZĘBIE-ZDRÓJ (MZK)",
				18.61703,
				49.94616,
				"http://city33.example:8081/myBusServices/SchedulesService.svc",
				"JASTR",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);
		
		city = new City(
				48,
				"INOWROCŁAW (MPK)",
				18.26122,
				52.79277,
				"http://city48.example/myBusServices/SchedulesService.svc",
				"INOWR",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_none), 
				R.drawable.info_planner_none);
		cities.add(city);
		
		city = new City(
				28,
				"JELENIA GÓRA (MZK)",
				15.73512,
				50.90140,
				"http://city28.example:8080/myBusServices/SchedulesService.svc",
				"JELGO",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);
		
		city = new City(
				49,
				"KĘDZIERZYN KOŹLE (MZK)",
				18.21259,
				50.34446,
				"http://203.0.113.49/SchedulesService.svc",
				"KKOZL",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);
		
		city = new City(
				12,
				"KIELCE (ZTM)",
				20.61990,
				50.86905,
				"http://city12.example/AndroidService/SchedulesService.svc",
				"KIELC",
				"pl");
		// Only the first feature slot (air conditioning) is filled; the other five are null with
		// icon 0.
		city.setExtendedInfo(R.drawable.flag_pl, 
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_air_conditioning_full,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0);
		cities.add(city);
		
		city = new City(
				18,
				"KOŁOBRZEG (KM)",
				15.56642,
				54.17420,
				"http://203.0.113.18/myBusServices/SchedulesService.svc",
				"KOLOB",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_none), 
				R.drawable.info_planner_none);
		cities.add(city);
		
		city = new City(
				13,
				"KRAŚNIK (MPK)",
				22.22521,
				50.92251,
				"http://203.0.113.13/myBusServices/SchedulesService.svc",
				"KRASN",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);
		
		city = new City(
				43,
				"KROSNO (MKS)",
				21.76651,
				49.68239,
				"http://city43.example/myBusServices/SchedulesService.svc",
				"KROSN",
				"pl");
		// Only the second slot, low floor, is filled. The first slot stays null/0 because slots
		// are read by position, so dropping it would shift low floor into the air-conditioning
		// place.
		city.setExtendedInfo(R.drawable.flag_pl, 
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full,
				null,
				0,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_low_floor_full,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0);
		cities.add(city);
		
		city = new City(
				52,
				"KUTNO (MZK)",
				19.35545,
				52.23120,
				"http://city52.example/myBusServices/SchedulesService.svc",
				"KUTNO",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);
		
		city = new City(
				39,
				"LEGNICA (MPK)",
				16.15720,
				51.20518,
				"http://city39.example/SchedulesService.svc",
				"LEGNI",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);
		
		city = new City(
				35,
				"LESZNO (MZK)",
				16.58186,
				51.82734,
				"http://city35.example/myBusServices/SchedulesService.svc",
				"LESZN",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_none), 
				R.drawable.info_planner_none);
		cities.add(city);
		
		city = new City(
				2,
				"LUBLIN (ZTM)",
				22.55673,
				51.24343,
				"http://city2.example/AndroidService/SchedulesService.svc",
				"LUBLI",
				"pl");
		// Fills feature slots one to four. Its planner pair is set to none while the other three
		// statuses are full.
		city.setExtendedInfo(R.drawable.flag_pl, 
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_none), 
				R.drawable.info_planner_none,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_air_conditioning_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_low_floor_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_ticket_machine_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_krg_bank_card_payment_full,
				null,
				0,
				null,
				0);
		cities.add(city);
		
		city = new City(
				25,
				"ŁÓDŹ (ZDiT)",
				19.49470,
				51.74394,
				"http://city25.example/myBusServices/SchedulesService.svc",
				"LODZ ",
				"pl");
		// The only city here that fills the fifth slot (bicycle transport). Slot four stays null/0
		// between ticket machine and bicycle, so the bicycle icon keeps the fifth position.
		city.setExtendedInfo(R.drawable.flag_pl, 
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_air_conditioning_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_low_floor_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_ticket_machine_full,
				null,
				0,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_bicycle_transport_full,
				null,
				0);
		cities.add(city);

		city = new City(
				44,
				"ŁOWICZ (MZK)",
				19.94504,
				52.10590,
				"http://city44.example/myBusServices/SchedulesService.svc",
				"LOWIC",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);
		
		city = new City(
				1,
				"MIELEC (MKS)",
				21.45125,
				50.28866,
				"http://city1.example/AndroidService/SchedulesService.svc",
				"MIELE",
				"pl");
		// Skips slot three but fills slot four, so the bank card icon stays fourth and a null/0
		// pair holds the ticket machine slot.
		city.setExtendedInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_air_conditioning_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_low_floor_full,
				null,
				0,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_krg_bank_card_payment_full,
				null,
				0,
				null,
				0);
		cities.add(city);

		city = new City(
				31,
				"OLSZTYN (ZDZiT)",
				20.47823,
				53.77241,
				"http://city31.example/myBusServices/SchedulesService.svc",
				"OLSZT",
				"pl");
		// The only city using the sixth slot. It has a part title and part icon for occupancy
		// level instead of the full variant the other slots use.
		city.setExtendedInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_air_conditioning_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_low_floor_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_ticket_machine_full,
				null,
				0,
				null,
				0,
				r.getString(R.string.info_bus_part),
				R.drawable.info_bus_occupancy_level_part);
		cities.add(city);

		city = new City(
				20,
				"OSTROŁĘKA (MZK)",
				21.58662,
				53.07538,
				"http://city20.example/myBusServices/SchedulesService.svc",
				"OLEKA",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);

		city = new City(
				15,
				"OSTRÓW WIELKOPOLSKI (MZK)",
				17.80945,
				51.65058,
				"http://203.0.113.15/myBusServices/SchedulesService.svc",
				"OSTRO",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_none), 
				R.drawable.info_planner_none);
		cities.add(city);

		city = new City(
				57,
				"OSTROWIEC ŚWIĘTOKRZYSKI (MZK)",
				21.38691,
				50.94004,
				"http://city57.example/myBusServices/SchedulesService.svc",
				"OSTSW",
				"pl");
		// Uses setExtendedInfo with all six feature slots passed as null/0, so this call carries
		// only the flag and the four status pairs.
		city.setExtendedInfo(R.drawable.flag_pl, 
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0);
		cities.add(city);

		city = new City(
				56,
				"PABIANICE (MZK)",
				19.35787,
				51.65661,
				"http://city56.example/SchedulesService.svc",
				"PABIA",
				"pl");
		// Same shape as the previous city: four full status pairs and six empty feature slots.
		city.setExtendedInfo(R.drawable.flag_pl, 
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0);
		cities.add(city);

		city = new City(
				17,
				"PŁOCK (KM)",
				19.71528,
				52.53927,
				"http://city17.example/myBusServices/SchedulesService.svc",
				"PLOCK",
				"pl");
		city.setExtendedInfo(R.drawable.flag_pl, 
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_air_conditioning_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_low_floor_full,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0);
		cities.add(city);

		city = new City(
				42,
				"POLKOWICE (ZKM)",
				16.07170,
				51.50207,
				"http://city42.example/myBusServices/SchedulesService.svc",
				"POLKO",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_none), 
				R.drawable.info_planner_none);
		cities.add(city);
		
		city = new City(
				45,
				"PRZEMYŚL (MZK)",
				22.77997,
				49.77799,
				"http://city45.example/myBusServices/SchedulesService.svc",
				"PRMZK",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);

		city = new City(
				8,
				"PUŁAWY (MZK)",
				21.95587,
				51.41101,
				"http://city8.example/AndroidService/SchedulesService.svc",
				"PULAW",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);

		city = new City(
				23,
				"RADOM (MZDiK)",
				21.15922,
				51.39989,
				"http://203.0.113.23/myBusServices/SchedulesService.svc",
				"RADOM",
				"pl");
		// Fills slots one and four, and leaves slots two, three, five and six null/0.
		city.setExtendedInfo(R.drawable.flag_pl, 
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_air_conditioning_full,
				null,
				0,
				null,
				0,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_krg_bank_card_payment_full,
				null,
				0,
				null,
				0);
		cities.add(city);

		city = new City(
				36,
				"RADOMSKO (MPK)",
				19.44421,
				51.06443,
				"http://city36.example:8081/SchedulesService.svc",
				"RDMSK",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);

		city = new City(
				27,
				"RYBNIK (KM)",
				18.54018900,
				50.10213000,
				"http://city27.example/myBusServices/SchedulesService.svc",
				"RYBNI",
				"pl");
		// Only the fourth slot, bank card payment, is filled. Slots one to three are held empty so
		// that it stays in position four.
		city.setExtendedInfo(R.drawable.flag_pl, 
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full,
				null,
				0,
				null,
				0,
				null,
				0,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_krg_bank_card_payment_full,
				null,
				0,
				null,
				0);
		cities.add(city);

		city = new City(
				29,
				"RZESZÓW (ZTM)",
				21.99771,
				50.04152,
				"http://203.0.113.29/myBusServices/SchedulesService.svc",
				"RZZTM",
				"pl");
		// Only the third slot, ticket machine, is filled. Two empty pairs come before it and three
		// after it.
		city.setExtendedInfo(R.drawable.flag_pl, 
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full,
				null,
				0,
				null,
				0,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_ticket_machine_full,
				null,
				0,
				null,
				0,
				null,
				0);
		cities.add(city);

		city = new City(
				26,
				"SANOK (SPGK)",
				22.21238800,
				49.55282000,
				"http://city26.example/myBusServices/SchedulesService.svc",
				"SANOK",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);

		city = new City(
				40,
				"ŠIAULIAI (Busturas)",
				23.30905,
				55.93047,
				"http://city40.example/myBusServices/SchedulesService.svc",
				"SIAUL",
				"pl");
		// Uses a different flag drawable and is the only city whose offline status is none, while
		// its online, vehicles and planner statuses are all full.
		city.setBasicInfo(R.drawable.flag_lt,
				r.getString(R.string.info_offline_none),
				R.drawable.info_offline_none, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);

		// Uses an https scheme. Most URLs in this method are http, and the scheme is passed
		// unchanged inside the URL string.
		city = new City(
				21,
				"SIEDLCE (MPK)",
				22.28428,
				52.15917,
				"https://city21.example/myBusServices/SchedulesService.svc",
				"SIEDL",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_none), 
				R.drawable.info_planner_none);
		cities.add(city);

		city = new City(
				37,
				"SŁUPSK (ZIM)",
				17.02892,
				54.46268,
				"http://203.0.113.37/myBusServices/SchedulesService.svc",
				"ZIMSL",
				"pl");
		city.setExtendedInfo(R.drawable.flag_pl, 
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_none), 
				R.drawable.info_planner_none,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_air_conditioning_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_low_floor_full,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0);
		cities.add(city);

		city = new City(
				16,
				"STALOWA WOLA (MZK)",
				22.09310,
				50.56276,
				"https://city16.example/SchedulesService.svc",
				"STALO",
				"pl");
		city.setExtendedInfo(R.drawable.flag_pl, 
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_air_conditioning_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_low_floor_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_ticket_machine_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_krg_bank_card_payment_full,
				null,
				0,
				null,
				0);
		cities.add(city);

		city = new City(
				55,
				"STARACHOWICE (ZEC)",
				21.07949,
				51.04295,
				"http://city55.example/myBusServices/SchedulesService.svc",
				"STRCH",
				"pl");
		city.setExtendedInfo(R.drawable.flag_pl, 
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full,
				null,
				0,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_low_floor_full,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0);
		cities.add(city);

		city = new City(
				9,
				"SUWAŁKI (PGK)",
				22.94944,
				54.10660,
				"http://203.0.113.9/AndroidService/SchedulesService.svc",
				"SUWAL",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_none), 
				R.drawable.info_planner_none);
		cities.add(city);

		city = new City(
				6,
				"ŚWIDNICA (MPK)",
				16.47760,
				50.83697,
				"http://city6.example/AndroidService/SchedulesService.svc",
				"SWIDN",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_none), 
				R.drawable.info_planner_none);
		cities.add(city);

		city = new City(
				41,
				"ŚWIEBODZICE (ZGK)",
				16.31952000,
				50.85805000,
				"http://203.0.113.41:8085/SchedulesService.svc",
				"SWIEB",
				"pl");
		// Same status set as BOLESŁAWIEC: offline full, online, vehicles and planner none.
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_none),
				R.drawable.info_online_none,
				r.getString(R.string.info_vehicles_none), 
				R.drawable.info_vehicles_none,
				r.getString(R.string.info_planner_none), 
				R.drawable.info_planner_none);
		cities.add(city);

		// Language code cs differs from the pl used by most cities. Its flag drawable is chosen
		// separately in the setter below, so the two values must be kept in step by hand.
		city = new City(
				47,
				"TABOR (COMETT PLUS)",
				14.675150,
				49.414060,
				"http://city47.example/myBusServices/SchedulesService.svc",
				"TABOR",
				"cs");
		city.setBasicInfo(R.drawable.flag_cs,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);

		city = new City(
				32,
				"TARNOWSKIE GÓRY (MZKP)",
				18.86591,
				50.42355,
				"http://203.0.113.32/myBusServices/SchedulesService.svc",
				"TGMZK",
				"pl");
		// Also uses setAllInfo with the same 30-argument layout as GDAŃSK. Here online and
		// vehicles are part, planner is none, the six feature slots are empty and the first text
		// block carries its own additional-info string.
		city.setAllInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full), 
				R.drawable.info_offline_full,
				r.getString(R.string.info_online_part), 
				R.drawable.info_online_part, 
				r.getString(R.string.info_vehicles_part), 
				R.drawable.info_vehicles_part, 
				r.getString(R.string.info_planner_none), 
				R.drawable.info_planner_none,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0,
				r.getString(R.string.info_additional_title),
				r.getString(R.string.info_additional_nowak),
				R.drawable.note_white,
				null,
				null,
				0,
				null,
				null,
				0);
		cities.add(city);

		city = new City(
				22,
				"TARNÓW (ZDiK)",
				20.98254,
				50.01224,
				"http://203.0.113.22/myBusServices/SchedulesService.svc",
				"TARNO",
				"pl");
		city.setExtendedInfo(R.drawable.flag_pl, 
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_air_conditioning_full,
				r.getString(R.string.info_bus_full),
				R.drawable.info_bus_low_floor_full,
				null,
				0,
				null,
				0,
				null,
				0,
				null,
				0);
		cities.add(city);

		city = new City(
				50,
				"TCZEW (Gryf)",
				18.78423,
				54.08889,
				"http://city50.example/myBusServices/SchedulesService.svc",
				"TCZEW",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);

		city = new City(
				10,
				"WAŁBRZYCH (ZDKiUM)",
				16.28885,
				50.78282,
				"http://city10.example/myBusServices/SchedulesService.svc",
				"WALBR",
				"pl");
		city.setBasicInfo(R.drawable.flag_pl,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		cities.add(city);

		// The last entry, with language code sk and its own flag in the setter. Its coordinates
		// follow the same order as the other cities: longitude 18.74 first, latitude 49.22277
		// second.
		city = new City(
				53,
				"ŽILINA (DPMZ)",
				18.74,
				49.22277,
				"https://city53.example/myBusServices/SchedulesService.svc",
				"ZILIN",
				"sk");
		city.setBasicInfo(R.drawable.flag_sk,
				r.getString(R.string.info_offline_full),
				R.drawable.info_offline_full, 
				r.getString(R.string.info_online_full),
				R.drawable.info_online_full,
				r.getString(R.string.info_vehicles_full), 
				R.drawable.info_vehicles_full,
				r.getString(R.string.info_planner_full), 
				R.drawable.info_planner_full);
		// After this add the list holds 51 cities with distinct ids. getCityCount then returns 51,
		// and the last index reachable through getCities is 50.
		cities.add(city);
		
	}
	
	/**
	 * Looks up a city by its numeric id, not by its list index. For example, getCityById(2)
	 * returns the LUBLIN entry at index 19, while getCities().get(2) returns CHEŁM. The scan is
	 * linear over all 51 entries and reads the list without locking.
	 */
	public City getCityById(int id) {
		// Raw Iterator with an explicit cast. Each element must be a City or the cast
		// throws.
		for (Iterator iter = cities.iterator(); iter.hasNext();) {
			City element = (City) iter.next();
			// Returns the first match in list order. All ids loaded here are distinct, so the
			// first match is the only one unless other code adds a City with an id that is already
			// used.
			if (element.getId() == id) {
				return element;
			}
		}
		// Returned for any id that is not loaded. The ids used here skip values such as 3, 19, 24,
		// 34, 38 and 51, so getCityById(3) returns null and callers must check for it before using
		// the result.
		return null;
	}
	
	/**
	 * Returns the registry's own list, not a copy. Adding, removing or reordering through it
	 * changes what getCityById, getCityCount and copyCitiesTo see, and an element that is not a
	 * City breaks their casts.
	 */
	public List getCities() {
		return cities;
	}

	/**
	 * Reports the current size of the shared list. This is 51 after loading, unless a caller has
	 * changed the list returned by getCities.
	 */
	public int getCityCount() {
		return cities.size();
	}

	/**
	 * Refills the caller's list with every registry entry in registry order. A null cityList
	 * throws NullPointerException at clear, and a list that does not support clear or add throws
	 * UnsupportedOperationException.
	 */
	public void copyCitiesTo(List cityList) {
		// Discards whatever cityList held, so its old entries do not mix with the new ones.
		// Passing the registry's own list from getCities would empty the registry here, and the
		// loop would then add nothing back.
		cityList.clear();
		for (Iterator iter = cities.iterator(); iter.hasNext();) {
			City element = (City) iter.next();
			// Adds the same City objects, not copies. A change to an element through
			// cityList is visible through the registry as well.
			cityList.add(element);
		}
	}
	
	
}
