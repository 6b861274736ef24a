/*
 * Wraps the schedule web service in one shared client. Each public call names an endpoint, adds
 * query parameters and sends a GET through the inherited request methods, then walks the XML reply
 * with XPath into the app's departure, vehicle, route, message and trip objects. Before most
 * requests, if the stored last-connection date falls on another calendar day, pingServer runs
 * first to refresh the stored token and the timestamp in AppSettings. Most parsing failures become
 * an AppException carrying a localized connection message, while getConnections only logs them and
 * returns the trips built so far.
 */
package app.bus.api;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.melvadex.mybus.BusData;
import com.melvadex.mybus.BusStop;
import com.melvadex.mybus.Departures;
import com.melvadex.mybus.R;
import com.melvadex.mybus.RouteData;
import com.melvadex.mybus.StopCache;

import app.mybus.ui.AppException;
import app.mybus.ui.AppSettings;
import app.mybus.ui.Departure;
import app.mybus.ui.DispatcherMessage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyBusApi extends RestClient {
    /**
     * Shared client, built lazily by getInstance. It is null before the first call and again after
     * clearInstance.
     */
    private static MyBusApi instance = null;

    /**
     * Base URL and security token are read from AppSettings once, here; a new instance made after
     * clearInstance reads them again.
     */
    private MyBusApi(Context ctx) {
        super(ctx, AppSettings.getInstance(ctx).getScheduleWsUrl(),
                AppSettings.getInstance(ctx).getSecToken());
    }

    /**
     * Compares the year, month and day-of-month of the stored last check with the current time in
     * the default time zone. A check at 23:50 followed by a call at 00:10 the next day gives true;
     * an earlier check on the same day gives false.
     */
    private boolean isDayChanged() {
        final Date lastConnectionCheck = AppSettings.getInstance(context).getLastConnectionCheck();
        final Date now = Calendar.getInstance().getTime();
        return lastConnectionCheck.getYear() != now.getYear()
                || lastConnectionCheck.getMonth() != now.getMonth()
                || lastConnectionCheck.getDate() != now.getDate();
    }

    /**
     * Drops the shared client and always returns null, so the next getInstance builds a fresh one
     * from the current settings.
     */
    public static synchronized MyBusApi clearInstance() {
        instance = null;
        return instance;
    }

    /**
     * Synchronized so racing threads create only one client. ctx is used only when the instance is
     * first created; later contexts are ignored.
     */
    public static synchronized MyBusApi getInstance(Context ctx) {

        if(instance == null) {
            instance = new MyBusApi(ctx);
        }
        return instance;
    }

    /**
     * Sends the route list id as nIdKursu and the side number as nNb. The reply's Schedules
     * element gives the board label from its nr and o attributes, and each child gives one item
     * from s (seconds left), id and name. A missing element or attribute, or a non-numeric value,
     * throws inside the try and is reported as AppException.
     */
    public Departures.DepartureBoard getVehicleTimeTable(int routeListId, int sideNumber)
        throws AppException
    {
        // The ping result is ignored; the request goes ahead even when the ping fails.
        if(isDayChanged()) {
            pingServer();
        }
        // Used only as the enclosing instance for the inner DepartureBoard and DepartureItem
        // classes.
        Departures departures = new Departures();

        setEndpoint("GetVehicleTimeTable");
        addQueryParam("nIdKursu", String.valueOf(routeListId));
        addQueryParam("nNb", String.valueOf(sideNumber));
        // execute sits outside the try, so anything it throws propagates unchanged instead of
        // being replaced by the connection message.
        execute(HttpMethod.GET);
        try {
            Departures.DepartureBoard departureBoard;
            Document doc = getDocument();

            XPathExpression expr = xPath.compile("Schedules");
            Node schedulesNode = (Node) expr.evaluate(doc, XPathConstants.NODE);

            NodeList departuresNodes = schedulesNode.getChildNodes();
            NamedNodeMap attrs = schedulesNode.getAttributes();
            String boardNr = attrs.getNamedItem("nr").getNodeValue();
            String boardOperator = attrs.getNamedItem("o").getNodeValue();
            departureBoard = departures.new DepartureBoard(boardNr, boardOperator);
            // Every child node is read as a departure. A child without attributes, such as a text
            // node, whose getAttributes is null, makes the whole call fail, so the reply must
            // contain element children only.
            for(int i = 0; i < departuresNodes.getLength(); i++) {
                NamedNodeMap dAttrs = departuresNodes.item(i).getAttributes();
                Integer secondsLeft = Integer.valueOf(dAttrs.getNamedItem("s").getNodeValue());
                Integer id = Integer.valueOf(dAttrs.getNamedItem("id").getNodeValue());
                String stopName = dAttrs.getNamedItem("name").getNodeValue();
                departureBoard.addLine(departures.new DepartureItem(id, secondsLeft, stopName));
            }
            return departureBoard;
        } catch(Exception e) {
            e.printStackTrace();
            throw new AppException(
                    context.getResources().getString(R.string.cant_connect_server));
        }
    }


    /**
     * Forwards six list parameters as given. String.valueOf turns a null argument into the text
     * "null" rather than omitting the parameter. The VL element's children each describe one
     * vehicle.
     */
    public List getVehicles(String cNbLst, String cIdLst, String cRouteLst,
                            String cTrackLst, String cDirLst, String cKrsLst)
            throws AppException
    {

        if(isDayChanged()) {
            pingServer();
        }

        Departures departures = new Departures();
        List<Departures.Vehicle> vehicles = new ArrayList<Departures.Vehicle>();
        setEndpoint("GetVehicles");

        addQueryParam("cNbLst", String.valueOf(cNbLst));
        addQueryParam("cIdLst", String.valueOf(cIdLst));
        addQueryParam("cRouteLst", String.valueOf(cRouteLst));
        addQueryParam("cTrackLst", String.valueOf(cTrackLst));
        addQueryParam("cDirLst", String.valueOf(cDirLst));
        addQueryParam("cKrsLst", String.valueOf(cKrsLst));
        execute(HttpMethod.GET);
        try {
            Document doc = getDocument();

            XPathExpression expr = xPath.compile("VL");
            Node vehiclesNode = (Node) expr.evaluate(doc, XPathConstants.NODE);

            NodeList vehicleNodes = vehiclesNode.getChildNodes();
            for(int i = 0; i < vehicleNodes.getLength(); i++) {
                NamedNodeMap attrs = vehicleNodes.item(i).getAttributes();
                // Parsed as an int and widened to long, so an id beyond the int range fails here
                // and the call ends in AppException.
                long id = Integer.valueOf(attrs.getNamedItem("id").getNodeValue());
                int nb = Integer.valueOf(attrs.getNamedItem("nb").getNodeValue());
                String nr = attrs.getNamedItem("nr").getNodeValue();
                String wt = attrs.getNamedItem("wt").getNodeValue();
                String kr = attrs.getNamedItem("kr").getNodeValue();
                // kwi and op are optional; op stays empty when the operator attribute is absent.
                String kwi = null;
                String op = "";
                try {
                    op = attrs.getNamedItem("op").getNodeValue();
                } catch(Exception ex) {
                    //no operator info
                }
                int ik = Integer.valueOf(attrs.getNamedItem("ik").getNodeValue());
                int lp = Integer.valueOf(attrs.getNamedItem("lp").getNodeValue());
                int dp = Integer.valueOf(attrs.getNamedItem("dp").getNodeValue());
                int dw = Integer.valueOf(attrs.getNamedItem("dw").getNodeValue());
                // Commas become dots so a decimal-comma value such as "18,6" parses as 18.6.
                double x = Double.valueOf(attrs.getNamedItem("x").getNodeValue().replace(',', '.'));
                double y = Double.valueOf(attrs.getNamedItem("y").getNodeValue().replace(',', '.'));
                double px = Double.valueOf(attrs.getNamedItem("px").getNodeValue().replace(',', '.'));
                double py = Double.valueOf(attrs.getNamedItem("py").getNodeValue().replace(',', '.'));
                // LatLng takes latitude first, so y is used as latitude and x as longitude, both
                // for the current and the p-prefixed position.
                LatLng loc = new LatLng(y, x);
                LatLng ploc = new LatLng(py, px);
                int o = Integer.valueOf(attrs.getNamedItem("o").getNodeValue());
                int s = Integer.valueOf(attrs.getNamedItem("s").getNodeValue());
                String p = attrs.getNamedItem("p").getNodeValue();
                int nk = Integer.valueOf(attrs.getNamedItem("nk").getNodeValue());
                int is = Integer.valueOf(attrs.getNamedItem("is").getNodeValue());
                String vt = attrs.getNamedItem("vt").getNodeValue();
                String c = attrs.getNamedItem("c").getNodeValue();
                // These five optional values are read in one try, so the first missing attribute
                // stops the rest. If nnr and nwt exist but nop is missing, na and nwt keep their
                // values, nw stays empty and nap stays -1.
                int nap = -1;
                String na = "";
                String nwt = "";
                String nw = "";
                String nop = "";
                try{
                    na = attrs.getNamedItem("nnr").getNodeValue();
                    nwt = attrs.getNamedItem("nwt").getNodeValue();
                    nop = attrs.getNamedItem("nop").getNodeValue();
                    nw = attrs.getNamedItem("nkr").getNodeValue();
                    nap = Integer.valueOf(attrs.getNamedItem("nap").getNodeValue());
                }catch(Exception ex) {
                    ex.printStackTrace();
                }
                // kwi falls back to an empty string when absent.
                try {
                    kwi = attrs.getNamedItem("kwi").getNodeValue();
                } catch(Exception ex) {
                    ex.printStackTrace();
                    kwi = "";
                }
                // The constructor order (na, nop, nwt, nw) differs from the reading order. nw
                // holds nkr and na holds nnr.
                vehicles.add(departures.new Vehicle(id, nb, nr, wt, kr, ik, lp,
                            dp, dw, loc, ploc, o, s, p, nk, na, nop, nwt, nw, is, vt, op, c, nap, kwi)
                );
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new AppException(
                    context.getResources().getString(R.string.cant_connect_server));
        }
        // Vehicles appear in child-node order; the list is empty when VL has no children.
        return vehicles;
    }
    /**
     * Stores 60 as the stat token before the request, then stores the integer text of the int
     * element as the new token and stamps the last connection check. It returns true only on that
     * path. Any failure returns false, leaves 60 stored and the check date unchanged, so
     * isDayChanged stays true and the next API call pings again.
     */
    public boolean pingServer() {
        try {
            AppSettings.getInstance(context).setStatSecToken(60);
            setEndpoint("PingService");
            execute(HttpMethod.GET);
            try {
                Document doc = getDocument();
                XPathExpression expr = xPath.compile("int");
                Node node = (Node) expr.evaluate(doc, XPathConstants.NODE);
                String secToken = node.getTextContent();

                AppSettings.getInstance(context).setStatSecToken(Integer.parseInt(secToken));
                AppSettings.getInstance(context).setLastConnectionCheck(Calendar.getInstance().getTime());
                return true;
            } catch(XPathExpressionException e) {
                e.printStackTrace();
                return false;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when the reply's int text is exactly 1, so 0 or 2 both give false.
     * Failures use the rj_server_cant_connect message rather than the one used by the other calls.
     */
    public Boolean compareScheduleFile(int originalVersionId, int generation) throws AppException {
        if(isDayChanged()) {
            pingServer();
        }
        setEndpoint("CompareScheduleFile");
        addQueryParam("nIdWersja", Integer.toString(originalVersionId));
        addQueryParam("nGeneracja", Integer.toString(generation));
        execute(HttpMethod.GET);
        try {
            Document doc = getDocument();
            XPathExpression expr = xPath.compile("int");
            Node node = (Node) expr.evaluate(doc, XPathConstants.NODE);
            String resp = node.getTextContent();
            return Integer.parseInt(resp) == 1;
        } catch(Exception e) {
            e.printStackTrace();
            throw new AppException(context.getResources().getString(R.string.rj_server_cant_connect));
        }
    }

    /**
     * Reads the R element; each child carries id i, order o, text m and an optional title t.
     * Messages keep the reply's order, and the o value is only stored.
     */
    public List getDispatcherMessages() throws AppException {
        if(isDayChanged()) {
            pingServer();
        }
        List<DispatcherMessage> dispatcherMessages = new ArrayList<>();

        setEndpoint("GetDispatcherMessages");
        execute(HttpMethod.GET);
        try {
            Document doc = getDocument();
            XPathExpression expr = xPath.compile("R");
            Node messagesNode = (Node) expr.evaluate(doc, XPathConstants.NODE);

            NodeList messageNodes = messagesNode.getChildNodes();
            for(int i = 0; i < messageNodes.getLength(); i++) {
                NamedNodeMap attrs = messageNodes.item(i).getAttributes();
                int id = Integer.valueOf(attrs.getNamedItem("i").getNodeValue());
                int order = Integer.valueOf(attrs.getNamedItem("o").getNodeValue());
                String msg = attrs.getNamedItem("m").getNodeValue();
                // A missing title becomes the dispatcher_new text plus the 1-based child position,
                // so the third message without t gets that text followed by " 3".
                String msgTitle;
                try {
                    msgTitle = attrs.getNamedItem("t").getNodeValue();
                } catch(Exception ex) {
                    // no title: use a numbered default title
                    msgTitle = String.format(Locale.getDefault(), "%s %d", context.getString(R.string.dispatcher_new), i + 1);
                }
                dispatcherMessages.add(new DispatcherMessage(id, msgTitle, msg, order));
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new AppException(
                    context.getResources().getString(R.string.cant_connect_server));
        }
        return dispatcherMessages;
    }

    /**
     * Returns null when the reply has no D element rather than throwing; when D is present, each
     * attribute except dd is required.
     */
    public Departure getDepartureInfo(String transitDate,
                                      int busStopId,
                                      long uqTripId) throws AppException {
        if(isDayChanged()) {
            pingServer();
        }
        setEndpoint("GetDepartureInfo");
        addQueryParam("cDate", String.valueOf(transitDate));
        addQueryParam("nBusStopId", String.valueOf(busStopId));
        addQueryParam("nUqTripId", String.valueOf(uqTripId));
        execute(HttpMethod.GET);

        Departures departures = new Departures();

        try {
            Document doc = getDocument();
            XPathExpression expr = xPath.compile("D");
            Node departureNode = (Node) expr.evaluate(doc, XPathConstants.NODE);

            Departure departure = null;
            if (departureNode != null) {
                NamedNodeMap tAttrs = departureNode.getAttributes();
                int id = Integer.parseInt(tAttrs.getNamedItem("i").getNodeValue());
                int tripId = Integer.parseInt(tAttrs.getNamedItem("t").getNodeValue());
                // Here vr is mandatory, whereas getRealTimeTableForGroup treats it as optional.
                int vid = Integer.parseInt(tAttrs.getNamedItem("vr").getNodeValue());
                String depText = tAttrs.getNamedItem("d").getNodeValue();
                String depDirText = "";
                try {
                    depDirText = tAttrs.getNamedItem("dd").getNodeValue();
                } catch (Exception ex) {
                    // no direction text
                }
                Integer busNumber = Integer.parseInt(tAttrs.getNamedItem("n").getNodeValue());
                String routeText = tAttrs.getNamedItem("r").getNodeValue();
                int departureTime = Integer.parseInt(tAttrs.getNamedItem("m").getNodeValue());
                String vehicleType = tAttrs.getNamedItem("v").getNodeValue();
                String operator = tAttrs.getNamedItem("p").getNodeValue();
                String vehicleNumber = tAttrs.getNamedItem("vn").getNodeValue();

                departure = new Departure(id, tripId, vid, routeText, depDirText, depText, vehicleType,
                                          busNumber, operator, vehicleNumber, departureTime);
            }
            return departure;
        } catch(Exception e) {
            e.printStackTrace();
            throw new AppException(
                    context.getResources().getString(R.string.cant_connect_server));
        }
    }


    /**
     * The first parameter is sent as nIdKursu and tripId as nIdPodm; tripId is also stored in the
     * returned Variant. The R element gives the line name r and the variant label t, and each
     * child is one journey with ids i1 and i2 whose own children are coordinate points.
     */
    public RouteData.Variant getRouteVariant(int busStopId, final String route, final String routeVariant, final int tripId)
            throws AppException {
        if(isDayChanged()) {
            pingServer();
        }
        RouteData routeData = new RouteData();

        setEndpoint("GetRouteVariantWithTransitPoints");
        addQueryParam("nIdKursu", String.valueOf(busStopId));
        addQueryParam("cRoute", route);
        addQueryParam("cRouteVariant", routeVariant);
        addQueryParam("nIdPodm", String.valueOf(tripId));
        // Unlike the other calls, the request is sent inside the try block. The effect is the same.
        try {
            // A failure while sending is caught below and reported with the connection message.
            execute(HttpMethod.GET);
            Document doc = getDocument();
            XPathExpression expr = xPath.compile("R");
            Node routeNode = (Node) expr.evaluate(doc, XPathConstants.NODE);

            NamedNodeMap rAttrs = routeNode.getAttributes();
            NodeList routeStops = routeNode.getChildNodes();

            String routeStr = rAttrs.getNamedItem("r").getNodeValue();
            String wtStr = rAttrs.getNamedItem("t").getNodeValue();

            // Fields the reply does not supply are filled with empty strings.
            RouteData.Line line = routeData.new Line(routeStr, "");
            RouteData.Variant dRoute = routeData.new Variant(line, wtStr, "",  "", tripId);

            for(int j = 0; j < routeStops.getLength(); j++) {
                NamedNodeMap s2Attrs = routeStops.item(j).getAttributes();
                NodeList stopPoints = routeStops.item(j).getChildNodes();

                Integer stopId = Integer.valueOf(s2Attrs.getNamedItem("i1").getNodeValue());
                Integer stopOrdId = Integer.valueOf(s2Attrs.getNamedItem("i2").getNodeValue());

                RouteData.Journey routeStop = routeData.new Journey(stopId, stopOrdId);

                for(int k = 0; k < stopPoints.getLength(); k++){
                    NamedNodeMap coordsAttrs = stopPoints.item(k).getAttributes();
                    // Coordinates here are parsed without comma replacement, so a decimal-comma
                    // value fails and the call ends in AppException.
                    routeStop.addPoint(new LatLng(Double.parseDouble(
                                                    coordsAttrs.getNamedItem("y").getNodeValue()),
                                                  Double.parseDouble(
                                                            coordsAttrs.getNamedItem("x").getNodeValue())));
                }
                dRoute.addJourney(routeStop);
            }
            return dRoute;
        } catch(Exception e) {
            e.printStackTrace();
            throw new AppException(
                    context.getResources().getString(R.string.cant_connect_server));
        }
    }

    /**
     * Returns the raw response stream without parsing; a failed request throws AppException. The
     * caller consumes the stream.
     */
    public InputStream getScheduleFile() throws AppException {
        // The day-change ping runs before the download, like the other calls.
        if(isDayChanged()) {
            pingServer();
        }
        setEndpoint("GetScheduleFile");
        executeStream(HttpMethod.GET);
        return getResponseStream();
    }

    /**
     * Stamps the time of the timetable check, as the loader does after a download.
     */
    public void markScheduleDownloaded() {
        AppSettings.getInstance(context).setTimeTableCheck(Calendar.getInstance().getTime());
    }


    /**
     * Group id 0 is sent when no stop group is wanted.
     */
    public Departures getRealTimeTable(int busStopId) throws AppException {
        return getRealTimeTableForGroup(busStopId, 0);
    }

    /**
     * The Departures element's time attribute is copied onto the result. Children named N become
     * notes from their text content; every other child becomes a departure that needs i, t, d, n,
     * r, m and v.
     */
    public Departures getRealTimeTableForGroup(int busStopId, int busStopGroupId) throws AppException {

        if(isDayChanged()) {
            pingServer();
        }
        setEndpoint("GetTimeTableReal");
        addQueryParam("nBusStopId", String.valueOf(busStopId));
        addQueryParam("nBusStopGroupId", String.valueOf(busStopGroupId));
        execute(HttpMethod.GET);

        Departures departures = new Departures();

        try {
            Document doc = getDocument();
            XPathExpression expr = xPath.compile("Departures");
            Node schedulesNode = (Node) expr.evaluate(doc, XPathConstants.NODE);

            NodeList departuresNodes = schedulesNode.getChildNodes();

            NamedNodeMap schAttrs = schedulesNode.getAttributes();
            String strDepartureTime = schAttrs.getNamedItem("time").getNodeValue();

            departures.setTime(strDepartureTime);

            for(int i = 0; i < departuresNodes.getLength(); i++) {
                Node departureNode = departuresNodes.item(i);
                if(departureNode.getNodeName().equals("N")) {
                    departures.addNote(departureNode.getTextContent());
                } else {
                    NamedNodeMap tAttrs = departuresNodes.item(i).getAttributes();
                    int id = Integer.parseInt(tAttrs.getNamedItem("i").getNodeValue());
                    int tripId = Integer.parseInt(tAttrs.getNamedItem("t").getNodeValue());
                    // Optional values get defaults: vid 0 when vr is missing or not numeric,
                    // operator "A", vehicle number empty and direction text empty.
                    Integer vid = 0;
                    String depText = tAttrs.getNamedItem("d").getNodeValue();
                    String depDirText = "";
                    try {
                        depDirText = tAttrs.getNamedItem("dd").getNodeValue();
                    } catch(Exception ex) {
                        // no direction text
                    }
                    Integer busNumber = Integer.parseInt(tAttrs.getNamedItem("n").getNodeValue());
                    String routeText = tAttrs.getNamedItem("r").getNodeValue();
                    int departureTime = Integer.parseInt(tAttrs.getNamedItem("m").getNodeValue());
                    String vehicleType = tAttrs.getNamedItem("v").getNodeValue();
                    String operator = "A";
                    try {
                        operator = tAttrs.getNamedItem("p").getNodeValue();
                    } catch(Exception ex) {
                        // no vehicle operator info
                    }
                    String vehicleNumber = "";
                    try {
                        vehicleNumber = tAttrs.getNamedItem("vn").getNodeValue();
                    } catch(Exception ex) {
                        // no vehicle number info
                    }
                    try {
                        vid = Integer.parseInt(tAttrs.getNamedItem("vr").getNodeValue());
                    } catch(Exception ex) {
                        // no vehicle id info
                    }
                    departures.addDeparture(new Departure(id, tripId, vid, routeText, depDirText,
                                                          depText, vehicleType, busNumber, operator, vehicleNumber, departureTime));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new AppException(context.getResources().getString(R.string.cant_connect_server));

        }
        return departures;
    }

    /**
     * Declares no checked exception. Any failure, including in the request, is logged and the
     * trips parsed so far are returned. A trip is added only after all its stops parse, so a
     * failure inside a trip drops that trip but keeps the earlier ones.
     */
    public ArrayList getConnections(Location from, Location to,
                                    String startTime, String datetoSearch, int searchCriteria, int maxTransfers, Boolean correctVehicleType) {
        if(isDayChanged()) {
            pingServer();
        }
        ArrayList trips = new ArrayList<BusData.Trip>();
        BusData busData = new BusData();

        // These locals live outside the loops so each stop can be closed when its successor is
        // read.
        BusData.Stop stop = null;
        BusStop busStop = null;
        Integer busStopId = 0, stopOrder, stopNbWaits, stopDepartureTime;
        Double stopX, stopY;
        String stopName, stopRoute, stopVehicle, stopDepartureText;
        boolean stopTimePoint, stopPreviousWait, vehicleDemo;
        long stopVehicleTimeInfo;
        String stopVehicleNumber;
        LatLng lastStopLoc = null;

        setEndpoint("GetConnections");
        addQueryParam("nLat1", Double.toString(from.getLatitude()));
        addQueryParam("nLng1", Double.toString(from.getLongitude()));
        addQueryParam("nLat2", Double.toString(to.getLatitude()));
        addQueryParam("nLng2", Double.toString(to.getLongitude()));
        addQueryParam("nSearchMode", Integer.toString(searchCriteria));
        addQueryParam("cStartHour", startTime);
        addQueryParam("cDate", datetoSearch);
        addQueryParam("nMaxTrans", Integer.toString(maxTransfers));
        // Fixed values: 0 for the change interval and an empty skip list.
        addQueryParam("nMaxMinutesChangeInterval", "0");
        addQueryParam("cSkipRoutes", ""); //all allowed
        // Builds a semicolon-separated flag list and strips the trailing separator: true gives
        // "N", false gives an empty string.
        String strCorrectVehicleType = "";
        strCorrectVehicleType += correctVehicleType ? "N;" : "";
        strCorrectVehicleType = strCorrectVehicleType.length() > 0 ?
                strCorrectVehicleType.substring(0, strCorrectVehicleType.length() - 1): "";
        addQueryParam("cPrefVehicleFlags",strCorrectVehicleType);

        try {
            execute(HttpMethod.GET);
            Document doc = getDocument();
            XPathExpression expr = xPath.compile("CC");
            Node tripsNode = (Node) expr.evaluate(doc, XPathConstants.NODE);

            NodeList tripsNodes = tripsNode.getChildNodes();
            for(int i = 0; i < tripsNodes.getLength(); i++) {
                NamedNodeMap ctAttrs = tripsNodes.item(i).getAttributes();

                Integer dTravelTime, dTravelTimeEnd, dJdr, dTdr, dWdr;
                Integer dTln, dWln, dSs;

                dTravelTime = Integer.valueOf(ctAttrs.getNamedItem("gs").getNodeValue());
                dTravelTimeEnd = Integer.valueOf(ctAttrs.getNamedItem("ge").getNodeValue());

                // Optional statistics are reset to null for each trip and read in one try, so a
                // missing attribute also leaves all later ones null. If jdr and tdr exist but wdr
                // is missing, dWdr, dTln, dWln and dSs stay null.
                dJdr = dTdr = dWdr = dTln = dWln = dSs = null;
                try {
                    dJdr = Integer.valueOf(ctAttrs.getNamedItem("jdr").getNodeValue());
                    dTdr = Integer.valueOf(ctAttrs.getNamedItem("tdr").getNodeValue());
                    dWdr = Integer.valueOf(ctAttrs.getNamedItem("wdr").getNodeValue());
                    dTln = Integer.valueOf(ctAttrs.getNamedItem("tln").getNodeValue());
                    dWln = Integer.valueOf(ctAttrs.getNamedItem("wln").getNodeValue());
                    dSs = Integer.valueOf(ctAttrs.getNamedItem("ss").getNodeValue());
                } catch (Exception ex) {
                    // missing attributes stay null
                }
                BusData.Trip trip = busData.new Trip(dTravelTime, dTravelTimeEnd, dJdr, dTdr, dWdr, dTln, dWln, dSs);

                if (tripsNodes.item(i).getChildNodes().getLength()>0) {
                    NodeList tripStops = tripsNodes.item(i).getChildNodes();
                    for (int j = 0; j < tripStops.getLength(); j++) {
                        Node stopNode = tripStops.item(j);
                        NamedNodeMap cnAttrs = tripStops.item(j).getAttributes();
                        busStopId = Integer.valueOf(cnAttrs.getNamedItem("i").getNodeValue());
                        // The cache lookup can return null; setFromStop then receives null, and
                        // the previous stop keeps its destination unset.
                        busStop = StopCache.getInstance(context).findById(busStopId);
                        stopName = cnAttrs.getNamedItem("n").getNodeValue();
                        stopX = Double.parseDouble(cnAttrs.getNamedItem("x").getNodeValue());
                        stopY = Double.parseDouble(cnAttrs.getNamedItem("y").getNodeValue());
                        stopPreviousWait = Integer.valueOf(cnAttrs.getNamedItem("w").getNodeValue()) == 1;
                        stopTimePoint = (Integer.valueOf(cnAttrs.getNamedItem("t").getNodeValue()) == 1);
                        stopRoute = cnAttrs.getNamedItem("r").getNodeValue();
                        stopVehicle = cnAttrs.getNamedItem("v").getNodeValue();
                        stopDepartureTime = Integer.valueOf(cnAttrs.getNamedItem("g").getNodeValue());
                        stopDepartureText = cnAttrs.getNamedItem("dg").getNodeValue();
                        stopNbWaits = Integer.valueOf(cnAttrs.getNamedItem("cw").getNodeValue());
                        stopOrder = Integer.valueOf(cnAttrs.getNamedItem("o").getNodeValue());
                        // Reset for every stop so one stop's vehicle data does not carry over to
                        // the next. uti, vn and dem are read together, so a missing uti also skips
                        // the other two.
                        stopVehicleTimeInfo = 0l;
                        stopVehicleNumber = "";
                        vehicleDemo = false;
                        try {
                            stopVehicleTimeInfo = Long.valueOf(cnAttrs.getNamedItem("uti").getNodeValue());
                            stopVehicleNumber = cnAttrs.getNamedItem("vn").getNodeValue();
                            vehicleDemo = Integer.valueOf(cnAttrs.getNamedItem("dem").getNodeValue()) == 1;
                        } catch(Exception ex) {
                            // no vehicle number info
                        }

                        LatLng loc = new LatLng(stopY, stopX);
                        lastStopLoc = loc;
                        // From the second stop on, the previous stop, still held in stop, is
                        // closed with this stop's cached id, cached object and location before
                        // stop is replaced. For stops A, B and C, reading B closes A, reading C
                        // closes B, and C is closed after the loop.
                        if (j!=0){
                            //stop bound points
                            if (busStop != null) {
                                stop.setToStopId(busStop.getId());
                                stop.setToStop(busStop);
                            }
                            stop.setEndLocation(loc);
                        }
                        stop = busData.new Stop(stopRoute, stopName, stopTimePoint, stopPreviousWait, stopNbWaits,
                                stopDepartureTime, stopDepartureText, stopOrder, stopVehicle, busStopId, 0, stopVehicleTimeInfo,
                                stopVehicleNumber, vehicleDemo);
                        stop.setFromStop(busStop);
                        stop.setLocation(loc);
                        trip.addStop(stop);
                        if(stopNode.getChildNodes().getLength() > 0) {
                            // Shape points come from the children of the stop node's first child.
                            // Each point needs x and y and is parsed without comma replacement.
                            NodeList pointsNodes = stopNode.getChildNodes().item(0).getChildNodes();
                            for (int k = 0; k < pointsNodes.getLength(); k++) {
                                NamedNodeMap coordAttrs = pointsNodes.item(k).getAttributes();
                                double x = Double.parseDouble(coordAttrs.getNamedItem("x").getNodeValue());
                                double y = Double.parseDouble(coordAttrs.getNamedItem("y").getNodeValue());
                                stop.addPoint(new LatLng(y, x));
                            }
                        }
                    }
                    // The last stop has no successor, so it is closed with its own id, cached stop
                    // and location. Here setToStopId gets the raw id even when busStop is null.
                    if (stop != null){
                        //end bound points
                        stop.setToStopId(busStopId);
                        stop.setToStop(busStop);
                        stop.setEndLocation(lastStopLoc);
                    }
                }
                // A trip is added even when it has no stops.
                trips.add(trip);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Returned as a raw ArrayList of BusData.Trip in reply order; it is empty when the request
        // or the CC lookup fails.
        return trips;
    }
}
