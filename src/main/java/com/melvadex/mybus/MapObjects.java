/*
 * Wraps Google Maps markers and polylines for a transit app: planned trips, route variants with
 * their stops, standalone stops, live vehicles and the user's position. Every wrapper has the same
 * life cycle: setMap(map) builds its bitmap and adds the map object, setMap(null) removes it, and
 * getters expose the live Marker and the pixel size of the last icon built. RouteGroup and
 * StopLineGroup own lists of legs or connections, pass setMap on to them and move the camera to
 * the bounds they collected. VehicleMarker draws a labelled box from vehicle data and app
 * settings, and compares screen rectangles to detect overlap. Small rasterized icons are cached in
 * static fields that every instance shares.
 */
package com.melvadex.mybus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import app.mybus.ui.AppSettings;
import app.db.TimetableDb;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The marker types are non-static inner classes, so each one is created through an instance of
 * this class, as in objects.new StopMarker(...). The outer instance holds no state of its own;
 * only the static icon caches live here.
 */
public class MapObjects {

    // Icons shared by all markers, created on first use
    static private Bitmap arrowUpIcon = null;
    /**
     * Each cache is filled once, at the display density of the context that first asks for it.
     * Later callers get the same bitmap even when their context differs, and nothing here ever
     * clears the caches.
     */
    static private Bitmap arrowDownIcon = null;
    static private Bitmap arrowUpDownIcon = null;
    static private Bitmap clockIcon = null;
    static private Bitmap busIcon = null;
    /**
     * The bus, tram and trolley bitmaps are filled by TransportStopMarker or VehicleMarker,
     * whichever draws first. Both rasterize them at 20 dp, so one shared copy serves both.
     */
    static private Bitmap tramIcon = null;
    static private Bitmap trolleyIcon = null;
    static private Bitmap navigationIcon = null;
    static private Bitmap ticketMachineIcon = null;
    static private Bitmap bankCardIcon = null;
    static private Bitmap wheelchairIcon = null;
    static private Bitmap airConditioningIcon = null;
    static private Bitmap bicycleIcon = null;
    static private Bitmap electricVehicleIcon = null;

    /**
     * One planned trip on the map: a RouteLegOverlay per stop entry plus separate start and finish
     * flags. The group only forwards attach and detach calls and remembers the map so it can fit
     * the camera.
     */
    public class RouteGroup {
        BusData.Trip route;
        ArrayList<RouteLegOverlay> legs;
        StartMarker startMarker;
        EndMarker endMarker;

        /**
         * Collects only the start-marker position of each leg. The start and end positions given
         * to the constructor are not included, so fitBounds frames the legs alone.
         */
        LatLngBounds.Builder bounds;

        /**
         * Builds every overlay up front but attaches none of them; nothing reaches the map until
         * setMap is called with a map.
         */
        public RouteGroup(Context context, BusData.Trip route, LatLng start, LatLng end)
        {
            this.route = route;
            legs = new ArrayList<>();
            bounds = new LatLngBounds.Builder();

            // Each element of getStops is cast to BusData.Stop and turned into one leg, in list
            // order. Legs are later attached in this same order.
            for (int i=0; i<this.route.getStops().size(); i++)
            {
                BusData.Stop stop = (BusData.Stop) this.route.getStops().get(i);
                RouteLegOverlay leg = new RouteLegOverlay(context, stop);
                legs.add(leg);
                bounds.include(leg.startMarker.getPosition());
            }

            // The flags get their position right away. setPosition also moves a marker that is
            // already attached, so the order relative to setMap does not matter.
            startMarker = new StartMarker(context);
            startMarker.setPosition(start);

            endMarker = new EndMarker(context);
            endMarker.setPosition(end);
        }

        /**
         * Non-null only between setMap(map) and setMap(null). fitBounds checks it so that it does
         * nothing while the group is detached.
         */
        GoogleMap map = null;

        /**
         * Uses 10 px of padding. LatLngBounds.Builder.build throws IllegalStateException when no
         * point was included, for example a trip with no stops, and newLatLngBounds with padding
         * throws before the map has been laid out. The empty catch swallows both, so the camera
         * just stays where it is.
         */
        public void fitBounds() {

            try {
                if (map != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds.build(), 10);
                    map.moveCamera(cameraUpdate);
                }
            } catch (Exception ex)
            {
            }
        }

        /**
         * Attach runs legs first and then the flags; detach mirrors it. A second attach to a map
         * reaches every leg again, while the flags ignore it because they are already attached.
         */
        public void setMap(GoogleMap map) {
            if (map != null)
            {
                for (RouteLegOverlay leg: legs) {
                    leg.setMap(map);
                }

                startMarker.setMap(map);
                endMarker.setMap(map);

                this.map = map;
            }
            else
            {
                for (RouteLegOverlay leg: legs) {
                    leg.setMap(null);
                }

                startMarker.setMap(null);
                endMarker.setMap(null);

                this.map = null;
            }
        }
    }

    /**
     * Finish-style flag placed at the trip origin. It overrides getPosition to return its own
     * startPosition, so the inherited position field is never read for it.
     */
    public class StartMarker extends BaseMarker {

        public StartMarker(Context context)
        {
            this.context = context;
        }

        /**
         * Stays at (0,0) until setPosition runs. RouteGroup sets it right after construction.
         */
        LatLng startPosition = new LatLng(0, 0);
        int markerWidth = 0;
        int markerHeight = 0;

        @Override
        public LatLng getPosition() {
            return startPosition;
        }

        /**
         * Attaching only acts when the flag is not yet on a map, so repeated calls never duplicate
         * the marker. Detaching removes the live marker only if one was attached, then clears both
         * references so a later attach draws afresh.
         */
        @Override
        public void setMap(GoogleMap map) {
            if (map == null)
            {
                if (this.map != null)  {
                    marker.remove();
                }

                this.map = null;
                this.marker = null;
            }
            else
            {
                if (this.map == null) {
                    this.map = map;
                    marker = map.addMarker(new MarkerOptions().position(startPosition).icon(BitmapDescriptorFactory.fromBitmap(createStartIcon())));
                }
            }
        }

        /**
         * Stores the position and, if a marker already exists, moves it in place instead of
         * re-adding it.
         */
        public void setPosition(LatLng position) {
            startPosition= position;
            if (marker != null) {
                marker.setPosition(position);
            }
        }

        /**
         * Rasterizes the start vector into a 48 by 48 dp bitmap, then writes the localized START
         * text in white on top of it. dpToPx scales by densityDpi / 160, so at 320 dpi the bitmap
         * is 96 by 96 px and the text is 24 px high.
         */
        public Bitmap createStartIcon()
        {
            int flagWidth = (int)dpToPx(48, context);
            int flagHeight = (int)dpToPx(48, context);

            Rect bounds = new Rect();

            Drawable iconDrawable
                    = context.getResources().getDrawable(R.drawable.vec_trip_start);
            Canvas drawCanvas = new Canvas();
            Bitmap b = Bitmap.createBitmap(flagWidth, flagHeight, Bitmap.Config.ARGB_8888);
            drawCanvas.setBitmap(b);

            iconDrawable.setBounds(0,0,flagWidth, flagHeight);
            iconDrawable.draw(drawCanvas);

            markerWidth = b.getWidth();
            markerHeight = b.getHeight();

            String stopText = context.getResources().getString(R.string.START);

            // Draw label
            Paint textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setStrokeWidth(1);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(dpToPx(12, context));
            textPaint.getTextBounds(stopText, 0, stopText.length(), bounds);

            // Centres the text horizontally and puts its baseline 7 dp plus the measured text
            // height from the top, so glyphs without descenders start about 7 dp below the edge.
            // Example at 96 px width with 40 px of text: x = 48 - 20 = 28.
            drawCanvas.drawText(stopText, b.getWidth()/2 - bounds.width()/2,
                    (dpToPx(7, context)+bounds.height()), textPaint);

            return b;
        }

    }

    /**
     * Mirror of StartMarker for the trip destination, drawn from the end vector with the FINISH
     * text.
     */
    public class EndMarker extends BaseMarker {

        LatLng endPosition = new LatLng(0, 0);
        int markerWidth = 0;
        int markerHeight = 0;

        public EndMarker(Context context)
        {
            this.context = context;
        }

        @Override
        public LatLng getPosition() {
            return endPosition;
        }

        @Override
        public void setMap(GoogleMap map) {
            if (map == null)
            {
                if (this.map != null) {
                    marker.remove();
                }

                this.map = null;
                this.marker = null;
            }
            else
            {
                if (this.map == null) {
                    this.map = map;
                    marker = map.addMarker(new MarkerOptions().position(endPosition).icon(BitmapDescriptorFactory.fromBitmap(createFinishIcon())));
                }
            }
        }

        public void setPosition(LatLng position) {
            endPosition = position;
            if (marker != null) {
                marker.setPosition(position);
            }
        }

        public Bitmap createFinishIcon()
        {
            // 4 dp wider than the start flag, presumably to fit the longer label; the height stays
            // 48 dp.
            int flagWidth = (int)dpToPx(52, context);
            int flagHeight = (int)dpToPx(48, context);

            Rect bounds = new Rect();

            Drawable iconDrawable
                    = context.getResources().getDrawable(R.drawable.vec_trip_end);
            Canvas drawCanvas = new Canvas();
            Bitmap b = Bitmap.createBitmap(flagWidth, flagHeight, Bitmap.Config.ARGB_8888);
            drawCanvas.setBitmap(b);

            iconDrawable.setBounds(0,0,flagWidth, flagHeight);
            iconDrawable.draw(drawCanvas);

            markerWidth = b.getWidth();
            markerHeight = b.getHeight();

            String stopText = context.getResources().getString(R.string.FINISH);

            // Draw label
            Paint textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setStrokeWidth(1);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(dpToPx(12, context));
            textPaint.getTextBounds(stopText, 0, stopText.length(), bounds);

            drawCanvas.drawText(stopText, b.getWidth()/2 - bounds.width()/2,
                    (dpToPx(7, context)+bounds.height()), textPaint);

            return b;
        }

    }

    /**
     * One leg of a trip: a polyline from the start marker through the leg's points to the end
     * marker, plus the start marker itself. endMarker only supplies the last point of the line and
     * is never attached here.
     */
    public class RouteLegOverlay extends BaseMarker
    {
        BusData.Stop leg;
        BaseMarker startMarker;
        BaseMarker endMarker;
        Polyline polyline = null;

        public RouteLegOverlay(Context context, BusData.Stop stop)
        {
            // Any exception while building markers is swallowed, and the markers that were not yet
            // built stay null.
            try {

                // Timepoint legs get connection markers at both ends. Otherwise the first stop
                // gets labelled stop markers and later stops get plain stop markers. An end with
                // no bus stop becomes a bare BaseMarker that only holds a position.
                if (stop.timepoint) {
                    if (stop.fromStop != null) {
                        startMarker = new ConnectionMarker(context, stop.fromStop, stop.getLocation());
                    } else {
                        startMarker = new ConnectionMarker(context, stop.getLocation());
                    }

                    if (stop.toStop != null) {
                        endMarker = new ConnectionMarker(context, stop.toStop, stop.getEndLocation());
                    } else {
                        endMarker = new ConnectionMarker(context, stop.getEndLocation());
                    }
                } else {

                    if (stop.first == true) {
                        if (stop.fromStop != null) {
                            // routeType is passed through as vehicleType. TransportStopMarker uses
                            // it to pick the background colour and the tram, trolley or bus icon.
                            startMarker = new TransportStopMarker(context, stop.fromStop, stop.getRouteName(), stop.routeType);
                        } else {
                            startMarker = new BaseMarker(stop.getLocation());
                        }

                        if (stop.toStop != null) {
                            endMarker = new TransportStopMarker(context, stop.toStop, stop.getRouteName(), stop.routeType);
                        } else {
                            endMarker = new BaseMarker(stop.getEndLocation());
                        }
                    } else {
                        if (stop.fromStop != null) {
                            // Node type 1 is the plain stop dot, drawn from chart_red unless it is
                            // highlighted or selected.
                            startMarker = new StopMarker(context, stop.fromStop, 1);
                        } else {
                            startMarker = new BaseMarker(stop.getLocation());
                        }

                        if (stop.toStop != null) {
                            endMarker = new StopMarker(context, stop.toStop, 1);
                        } else {
                            endMarker = new BaseMarker(stop.getEndLocation());
                        }
                    }

                }
            } catch (Exception ex)
            {
            }

            // Assigned after the try block, so leg is set even when building the markers threw.
            this.leg = stop;
        }

        /**
         * Every call with a map creates a new polyline. Timepoint legs are drawn red at 4 px and
         * other legs black at 8 px. The width is in screen pixels and does not scale with density.
         */
        @Override
        public void setMap(GoogleMap map) {
            if (map != null)
            {
                this.map = map;

                if (leg.timepoint) {
                    polyline = map.addPolyline(new PolylineOptions().color(Color.RED));
                    polyline.setWidth(4);
                } else {
                    polyline = map.addPolyline(new PolylineOptions().color(Color.BLACK));
                    polyline.setWidth(8);
                }

                List<LatLng> path = new ArrayList<>();

                path.add(startMarker.getPosition());

                // The path holds the start point, then each point of the leg, then the end point,
                // so a leg with 5 points gives a line of 7 vertices. getPoints is cast to
                // ArrayList<LatLng>.
                for (LatLng pt: (ArrayList<LatLng>) leg.getPoints())
                {
                    path.add(pt);
                }

                path.add(endMarker.getPosition());

                polyline.setPoints(path);

                // Only the start marker is attached; the line alone marks where the leg ends.
                startMarker.setMap(map);
            }
            else
            {
                // Detaching expects a previous attach, because the polyline is only created there.
                // The null check on startMarker covers a constructor that threw before building
                // it.
                this.map = null;

                if (startMarker != null) {
                    startMarker.setMap(null);
                }

                polyline.remove();
            }
        }
    }

    /**
     * Flag-shaped label for the first stop of a ride, showing the vehicle kind icon and the route
     * label. It reuses StopMarker's stop, selection flag and anchors, but draws its own bitmap.
     */
    public class TransportStopMarker extends StopMarker  {

        String label = null;
        float labelOffset = 0;
        String vehicleType = null;

        public TransportStopMarker(Context context, BusStop stop, String label, String vehicleType)
        {
            super(context, stop, 1);
            this.label = label;
            this.vehicleType = vehicleType;
            // createIcon here does not overwrite these sizes, unlike StopMarker's, so overlap
            // checks use them as given.
            this.width = (int)dpToPx(55, context);
            this.height = (int)dpToPx(40, context);
            // An anchor of (0,1) puts the bottom-left corner of the bitmap on the stop.
            // createIcon's path runs from (0,0) down to (0,height), so that corner is the tip of
            // the flag's tail.
            this.anchorX = 0.00;
            this.anchorY = 1.00;
        }

        /**
         * Same guarded attach as StopMarker, but without a zIndex, so it keeps the Maps default of
         * 0, below StopMarker's 0.5.
         */
        @Override
        public void setMap(GoogleMap map) {
            if (map == null)
            {
                if (this.map != null)  {
                    marker.remove();
                }

                this.map = null;
                this.marker = null;
            }
            else
            {
                if (this.map == null) {
                    this.map = map;
                    marker = map.addMarker(new MarkerOptions().position(stop.getLocation()).icon(BitmapDescriptorFactory.fromBitmap(createIcon()))
                            .anchor((float)this.anchorX, (float)this.anchorY));
                }
            }
        }

        /**
         * Shares the static busIcon with VehicleMarker. Whichever class calls first rasterizes the
         * white bus vector at 20 dp, and later calls return that bitmap.
         */
        private Bitmap createBusIcon() {


            if (busIcon == null) {
                int iconWidth = (int) dpToPx(20, context);
                int iconHeight = (int) dpToPx(20, context);

                Drawable origIcon = context.getResources().getDrawable(R.drawable.vec_bus_simple_white);
                Canvas drawCanvas = new Canvas();
                busIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(busIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return busIcon;
        }

        private Bitmap createTramIcon() {


            if (tramIcon == null) {
                int iconWidth = (int) dpToPx(20, context);
                int iconHeight = (int) dpToPx(20, context);

                Drawable origIcon = context.getResources().getDrawable(R.drawable.vec_tram_simple_white);
                Canvas drawCanvas = new Canvas();
                tramIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(tramIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return tramIcon;
        }

        private Bitmap createTrolleyIcon() {

            if (trolleyIcon == null) {
                int iconWidth = (int) dpToPx(20, context);
                int iconHeight = (int) dpToPx(20, context);

                Drawable origIcon = context.getResources().getDrawable(R.drawable.vec_troley_simple_white);
                Canvas drawCanvas = new Canvas();
                trolleyIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(trolleyIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return trolleyIcon;
        }

        /**
         * Draws into a fixed-size ARGB_4444 bitmap of width by height, 55 by 40 dp, set in the
         * constructor. vehicleType must be non-null because it is trimmed and compared. Only the
         * selection flag (green) changes the colour here; hovered has no effect on this icon.
         */
        @Override
        public Bitmap createIcon()
        {
            Rect bounds = new Rect();

            int shadowWidth = (int)dpToPx(1, this.context);

            Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

            Canvas drawCanvas = new Canvas(icon);

            // Paint icon
            Paint bgPaint = new Paint();
            bgPaint.setStyle(Paint.Style.FILL);

            Paint borderPaint = new Paint();
            borderPaint.setStrokeWidth(1);
            borderPaint.setStyle(Paint.Style.STROKE);

            // Selected labels are green. Otherwise "R" and "T" get dark red and every other type
            // gets blue.
            if (green == false) {
                if (vehicleType.trim().equals("R") || vehicleType.trim().equals("T"))
                {
                    bgPaint.setColor(Color.rgb(145, 0, 0));
                }
                else {
                    bgPaint.setColor(Color.rgb(0, 83, 160));
                }
            } else {
                bgPaint.setColor(Color.rgb(5, 112, 3));
            }

            float mapLabelArrowWidth  = dpToPx(10, this.context);
            float mapLabelArrowHeight = dpToPx(15, this.context);

            // Paint arrow
            Path arrow = new Path();
            // At 320 dpi the bitmap is 110 by 80 px, the arrow is 20 wide and 30 high, and the
            // path runs (0,0), (0,80), (20,50), (110,50), (110,0): a 50 px body with a tail that
            // ends in the bottom-left corner.
            arrow.moveTo(0, 0);
            arrow.lineTo(0, height + 0);
            arrow.lineTo(mapLabelArrowWidth + 0, height + 0 - mapLabelArrowHeight);
            arrow.lineTo(width + 0, height + 0 - mapLabelArrowHeight);
            arrow.lineTo(width + 0, 0);
            arrow.lineTo(0, 0);
            arrow.close();

            drawCanvas.drawPath(arrow, bgPaint);
            drawCanvas.drawPath(arrow, borderPaint);

            // Prepare text pts
            Paint textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setStrokeWidth(1);
            textPaint.setTextSize(dpToPx(11, this.context));

            Bitmap routeNumberIcon = null;

            if (vehicleType.trim().equals("T")) {
                routeNumberIcon = createTramIcon();
            }
            else if (vehicleType.trim().equals("R")) {
                routeNumberIcon = createTrolleyIcon();
            }
            else  {
                routeNumberIcon = createBusIcon();
            }

            // The vehicle kind icon sits at the left edge, 1 dp down. "T" selects tram, "R"
            // selects trolley, and anything else selects bus.
            drawCanvas.drawBitmap(routeNumberIcon, 0 + 0, shadowWidth + 0, null);

            textPaint.setColor(Color.WHITE);

            textPaint.setTextSize(dpToPx(16, this.context));
            textPaint.getTextBounds(label, 0, label.length(), bounds);

            // The label starts 1 dp right of the icon. Its baseline sits at 1 dp plus half the
            // icon height plus half the text height, which centres the text on the icon. With a 40
            // px icon at 320 dpi that is 2 + 20 + textHeight/2.
            drawCanvas.drawText(label,
                    0 + 0 + routeNumberIcon.getWidth() + shadowWidth,
                    shadowWidth + 0 + routeNumberIcon.getHeight() / 2 + bounds.height() / 2,
                    textPaint);

            return icon;
        }
    }

    /**
     * Round stop node with three looks picked by nodeType: 1 is an intermediate stop, 2 a route
     * start and 3 a route end. Hovered wins over selected, which wins over the type, and the
     * position is taken from the stop.
     */
    public class StopMarker extends BaseMarker {
        int nodeType = 1;
        BusStop stop = null;
        public StopMarker(Context context, BusStop stop, int nodeType)
        {
            this.nodeType = nodeType;
            this.context = context;
            this.stop = stop;

            position = stop.getLocation();
        }

        /**
         * Attaches once at zIndex 0.5, above default markers and below BusStopMarker (1.0) and
         * vehicles (5). Later calls while attached are ignored.
         */
        @Override
        public void setMap(GoogleMap map) {
            if (map == null)
            {
                if (this.map != null)  {
                    marker.remove();
                }

                this.map = null;
                this.marker = null;
            }
            else
            {
                if (this.map == null) {
                    this.map = map;
                    marker = map.addMarker(new MarkerOptions().position(stop.getLocation()).zIndex(0.5f).icon(BitmapDescriptorFactory.fromBitmap(createIcon()))
                            .anchor((float)this.anchorX, (float)this.anchorY));
                }
            }
        }

        /**
         * Centre anchors; isNearStop reads them through getAnchorX and getAnchorY to place this
         * icon's rectangle on screen.
         */
        double anchorX = 0.5;
        double anchorY = 0.5;
        boolean hovered = false;
        boolean green = false;

        public double getAnchorX()
        {
            return anchorX;
        }

        public double getAnchorY()
        {
            return anchorY;
        }

        /**
         * nodeType must be 1, 2 or 3. Any other value leaves b null, and reading its width then
         * throws. The highlight and selection flags are read only here, so they show only in an
         * icon built after they were set.
         */
        public Bitmap createIcon()
        {
            Bitmap b = null;

            switch (nodeType)
            {
                // The three cases differ only in the resource used when neither hovered nor green
                // is set: chart_red, chart_route_start or chart_route_end.
                case 1 : {
                    if (hovered) {
                        b = BitmapFactory
                                .decodeResource(context.getResources(), R.drawable.chart_blue_hover);
                    }
                    else if (green)
                    {
                        b = BitmapFactory
                                .decodeResource(context.getResources(), R.drawable.chart_green);
                    }
                    else {
                        b = BitmapFactory
                                .decodeResource(context.getResources(), R.drawable.chart_red);
                    }
                }
                 break;
                case 2 : {
                    if (hovered) {
                        b = BitmapFactory
                                .decodeResource(context.getResources(), R.drawable.chart_blue_hover);
                    }
                    else if (green)
                    {
                        b = BitmapFactory
                                .decodeResource(context.getResources(), R.drawable.chart_green);
                    }
                    else {
                        b = BitmapFactory
                                .decodeResource(context.getResources(), R.drawable.chart_route_start);
                    }

                } break;
                case 3 : {
                    if (hovered) {
                        b = BitmapFactory
                                .decodeResource(context.getResources(), R.drawable.chart_blue_hover);
                    }
                    else if (green)
                    {
                        b = BitmapFactory
                                .decodeResource(context.getResources(), R.drawable.chart_green);
                    }
                    else {
                        b = BitmapFactory
                                .decodeResource(context.getResources(), R.drawable.chart_route_end);
                    }
                } break;
            }

            // These sizes feed getWidth and getHeight, which VehicleMarker.isNearStop reads.
            // They stay 0 until the icon is built.
            width = b.getWidth();
            height = b.getHeight();

            return b;
        }

        public BusStop getStop()
        {
            return stop;
        }

        /**
         * Compares screen pixels, not metres, so the hit area stays the same size at every zoom.
         * It returns false while detached because there is no projection to use.
         */
        public boolean isNear(LatLng position) {

            boolean result = false;

            if (map != null) {
                Point selectedPoint = map.getProjection().toScreenLocation(position);
                Point controlPoint = map.getProjection().toScreenLocation(getStop().getLocation());

                if (controlPoint != null) {
                    int distance = (int) Math.sqrt(Math.pow((controlPoint.x - selectedPoint.x), 2) +
                            Math.pow((controlPoint.y - selectedPoint.y), 2));

                    // The threshold is 50 raw pixels, not dp. A point 30 px right and 40 px down
                    // is exactly 50 away and does not count; at 30 and 39 the distance is about
                    // 49.2, truncated to 49, so it counts.
                    if (distance < 50) {
                        result = true;
                    }
                }
            }

            return result;
        }

        /**
         * Only stores the flag. The bitmap is built in setMap, which ignores calls while attached,
         * so a change shows after a detach and re-attach.
         */
        public void setHighlighted(boolean value)
        {
            hovered = value;
        }

        public void setSelected(boolean value)
        {
            green = value;
        }
    }

    /**
     * Joins two stop markers along a journey's points. The markers are set after construction
     * through setFrom and setTo.
     */
    public class StopConnection {
        /**
         * from and to may be shared with the neighbouring connections. lineType 1 gives a thin
         * line and any other value a thick one.
         */
        StopMarker from;
        StopMarker to;
        RouteData.Journey segment;
        GoogleMap map;
        Polyline polyline = null;
        int lineType = 0;

        public StopConnection(Context context, RouteData.Journey segment, int lineType)
        {
            this.segment = segment;
            this.lineType = lineType;
        }

        public StopMarker getFrom()
        {
            return from;
        }

        public StopMarker getTo()
        {
            return to;
        }

        public void setFrom(StopMarker marker)
        {
            from = marker;
        }

        public void setTo(StopMarker marker)
        {
            to = marker;
        }

        /**
         * from and to must be set before attaching, because the path reads both stops without a
         * null check. Each attach adds a new polyline.
         */
        public void setMap(GoogleMap map) {

            if (map != null)
            {
                if (from != null) {
                    from.setMap(map);
                }

                if (to != null) {
                    to.setMap(map);
                }

                // The line starts at the from stop, passes through the journey's points and ends
                // at the to stop, so the stop markers sit exactly on its ends.
                List<LatLng> path = new ArrayList<>();
                path.add(from.getStop().getLocation());

                for (LatLng pt: (List<LatLng>) segment.getPoints())
                {
                    path.add(pt);
                }

                path.add(to.getStop().getLocation());

                polyline = map.addPolyline(new PolylineOptions().color(Color.BLACK));
                // 4 px for lineType 1 and 8 px otherwise, in screen pixels.
                if (lineType == 1) {
                    polyline.setWidth(4);
                } else {
                    polyline.setWidth(8);
                }

                polyline.setPoints(path);

                this.map = map;
            }
            else
            {
                // The polyline exists only after an attach, hence the null check.
                if (polyline != null) {
                    polyline.remove();
                }

                // A marker shared with the neighbouring connection may already have been detached
                // by it, which leaves getMarker null; the check skips it then.
                if ((from != null) && (from.getMarker() != null)) {
                    from.setMap(null);
                }

                if ((to != null) && (to.getMarker() != null)) {
                    to.setMap(null);
                }

                this.map = null;
            }
        }
    }

    /**
     * Builds stop markers and connections for every journey of a leg. Only the connections are
     * attached directly; markers reach the map through them.
     */
    public class StopLineGroup {

        /**
         * bounds gathers every journey's from-stop, and fitBounds uses it. segments keeps the
         * order of the journeys.
         */
        RouteData.Variant route;
        LatLngBounds.Builder bounds;
        List<StopConnection> segments;
        Context context;
        int lineType = 0;

        /**
         * Journey i gets a marker on its from-stop, and connection i-1 joins markers i-1 and i
         * along the points of journey i-1. Three journeys give node types 2, 1, 3 and two
         * connections. A single journey gives one type-2 marker and no connection, so that marker
         * never reaches the map. The last journey's to-stop gets no marker.
         */
        public StopLineGroup(Context context, RouteData.Variant route, int lineType)
        {
            this.route = route;
            segments = new ArrayList<>();
            bounds = new LatLngBounds.Builder();
            this.lineType = lineType;
            this.context = context;


            RouteData.Journey lastJourney = null;
            StopMarker lastMarker = null;

            int index = 0;

            for (RouteData.Journey journey: this.route.getJourneys())
            {
                int nodeType = 1;

                // The first journey marks the route start. The last one, checked only when it
                // isn't also the first, marks the route end.
                if (index == 0) {
                    nodeType = 2;
                }
                else if (index == this.route.getJourneys().size()-1) {
                    nodeType = 3;
                }

                StopMarker marker = new StopMarker(context, journey.getFromStop(), nodeType);

                if (lastMarker != null) {
                    // Marker k is the to end of connection k-1 and the from end of connection k.
                    // StopMarker ignores a second attach, so each shared marker is added once.
                    StopConnection segment = new StopConnection(context, lastJourney, this.lineType);
                    segment.setFrom(lastMarker);
                    segment.setTo(marker);
                    segments.add(segment);
                }

                // Only from-stops are included, matching the markers; a stop that only appears as
                // a to-stop does not widen the bounds.
                bounds.include(journey.getFromStop().getLocation());

                lastMarker = marker;
                lastJourney = journey;

                index = index + 1;
            }
        }

        GoogleMap map = null;

        /**
         * Zero padding and no catch. With no journeys, bounds.build throws IllegalStateException,
         * and before the map has been laid out newLatLngBounds throws; both reach the caller.
         */
        public void fitBounds() {
            if (map != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds.build(), 0);
                map.moveCamera(cameraUpdate);
            }
        }

        /**
         * Returns the live internal list, so callers see and can change the same connections that
         * setMap walks.
         */
        public List<StopConnection> getConnections()
        {
            return segments;
        }

        /**
         * Attach and detach go through the connections, which in turn manage their end markers.
         */
        public void setMap(GoogleMap map) {
            if (map != null)
            {
                for (StopConnection connection: segments) {
                    connection.setMap(map);
                }

                this.map = map;
            }
            else
            {
                for (StopConnection connection: segments) {
                    connection.setMap(null);
                }

                this.map = null;
            }
        }
    }

    /**
     * Standalone stop node for app.mybus.ui.BusStop. It is drawn at zIndex 1.0, above route
     * StopMarkers and below vehicles, with centre anchors.
     */
    public class BusStopMarker extends BaseMarker {
        public BusStopMarker (Context context, app.mybus.ui.BusStop stop)
        {
            this.context = context;
            this.stop = stop;
            this.position = stop.getLocation();
        }

        double anchorX = 0.5;
        double anchorY = 0.5;

        app.mybus.ui.BusStop stop = null;

        /**
         * Attaches once; repeated attaches are ignored until a detach clears map.
         */
        @Override
        public void setMap(GoogleMap map) {
            if (map == null)
            {
                if (this.map != null)  {
                    marker.remove();
                }

                this.map = null;
                this.marker = null;
            }
            else
            {
                if (this.map == null) {
                    this.map = map;
                    marker = map.addMarker(new MarkerOptions().position(stop.getLocation()).zIndex(1.0f).icon(BitmapDescriptorFactory.fromBitmap(createStopIcon()))
                            .anchor((float)this.anchorX, (float)this.anchorY));
                }
            }
        }

        /**
         * Decodes the node resource at display density and records its pixel size, so getWidth and
         * getHeight are 0 until the first attach.
         */
        public Bitmap createStopIcon()
        {
            Bitmap b = BitmapFactory
                    .decodeResource(context.getResources(), R.drawable.chart_bus_stops_node);

            width = b.getWidth();
            height = b.getHeight();

            return b;
        }

        public app.mybus.ui.BusStop getStop()
        {
            return stop;
        }

        /**
         * Same test as StopMarker.isNear: a screen distance under 50 raw pixels, and false while
         * detached.
         */
        public boolean isNear(LatLng position) {

            boolean result = false;

            if (map != null) {
                android.graphics.Point selectedPoint = map.getProjection().toScreenLocation(position);
                Point controlPoint = map.getProjection().toScreenLocation(getStop().getLocation());

                if (controlPoint != null) {
                    int distance = (int) Math.sqrt(Math.pow((controlPoint.x - selectedPoint.x), 2) +
                            Math.pow((controlPoint.y - selectedPoint.y), 2));

                    if (distance < 50) {
                        result = true;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Live vehicle label: a coloured box with a tail, drawn at zIndex 5 so it sits above every
     * stop. Its size and anchor are set on each render, and the overlap checks read them.
     */
    public class VehicleMarker extends BaseMarker {

        Departures.Vehicle data;
        boolean highlighted = false;
        boolean showing = false;

        /**
         * Field initializers run before this body, so boxWidth, tailHeight and stemWidth still
         * hold their dp values (120, 50, 75) and are converted here. boxHeight is set from a
         * literal 70 dp instead.
         */
        public VehicleMarker(Context context, Departures.Vehicle data)
        {
            this.context = context;
            this.data = data;
            boxHeight = dpToPx(70, context);
            boxWidth = dpToPx(boxWidth, context);
            tailHeight = dpToPx(tailHeight, context);
            stemWidth = dpToPx(stemWidth, context);

            // The three display flags are read once from TimetableDb. A later change to those
            // settings does not reach an existing marker.
            showFeatureIcons  = TimetableDb.getInstance().isVehicleNotesEnabled();
            showTime = TimetableDb.getInstance().isVehicleVarianceEnabled();
            showComment = TimetableDb.getInstance().isVehicleServiceEnabled();

            this.position = data.getPosition();
        }

        /**
         * Stored in pixels after construction. renderBitmap resets boxWidth to 120 or 480 dp each
         * time, while boxHeight, tailHeight and stemWidth keep their constructor values.
         */
        float boxHeight = 70;
        float boxWidth = 120;
        float tailHeight = 50;
        float stemWidth = 75;
        boolean showFeatureIcons = false;
        boolean showTime = true;
        boolean showComment = false;

        /**
         * Computed from the dp values before conversion. The ratio does not depend on density: (60
         * - 37.5) / 120 = 0.1875. This puts the anchor at the left edge of the stem, the tip of
         * the tail.
         */
        double anchorRatioX = (boxWidth/2 - stemWidth/2)/boxWidth;
        double anchorRatioY = 1;

        /**
         * Exact double comparison, so any change in either coordinate counts as movement and turns
         * the direction arrow on.
         */
        private boolean differs(LatLng first, LatLng second) {
            return ((first.latitude != second.latitude) || (first.longitude != second.longitude));
        }

        /**
         * Each feature icon is rasterized once at 16 dp into its static field. The clock is 14 dp,
         * the arrows 12 dp and the navigation arrow 15 dp.
         */
        private Bitmap createAirConditioningIcon() {
            if (airConditioningIcon == null) {
                int iconWidth = (int) dpToPx(16, context);
                int iconHeight = (int) dpToPx(16, context);

                Drawable origIcon = context.getResources().getDrawable(R.drawable.vec_airconditioning);
                Canvas drawCanvas = new Canvas();
                airConditioningIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(airConditioningIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return airConditioningIcon;
        }

        private Bitmap createBicycleIcon() {
            if (bicycleIcon == null) {
                int iconWidth = (int) dpToPx(16, context);
                int iconHeight = (int) dpToPx(16, context);

                Drawable origIcon = context.getResources().getDrawable(R.drawable.vec_info_bus_bicycle_transport);
                Canvas drawCanvas = new Canvas();
                bicycleIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(bicycleIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return bicycleIcon;
        }

        private Bitmap createBusIcon() {
            if (busIcon == null) {
                int iconWidth = (int) dpToPx(20, context);
                int iconHeight = (int) dpToPx(20, context);

                Drawable origIcon = context.getResources().getDrawable(R.drawable.vec_bus_simple_white);
                Canvas drawCanvas = new Canvas();
                busIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(busIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return busIcon;
        }

        private Bitmap createBankCardIcon() {
            if (bankCardIcon == null) {
                int iconWidth = (int) dpToPx(16, context);
                int iconHeight = (int) dpToPx(16, context);

                Drawable origIcon = context.getResources().getDrawable(R.drawable.vec_info_bus_krg_bank_card_payment);
                Canvas drawCanvas = new Canvas();
                bankCardIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(bankCardIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return bankCardIcon;
        }

        private Bitmap createClockIcon() {
            if (clockIcon == null) {
                int iconWidth = (int) dpToPx(14, context);
                int iconHeight = (int) dpToPx(14, context);

                Drawable origIcon = context.getResources().getDrawable(R.drawable.vec_clock);
                Canvas drawCanvas = new Canvas();
                clockIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(clockIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return clockIcon;
        }

        private Bitmap createElectricVehicleIcon() {
            if (electricVehicleIcon == null) {
                int iconWidth = (int) dpToPx(16, context);
                int iconHeight = (int) dpToPx(16, context);

                Drawable origIcon = context.getResources().getDrawable(R.drawable.vec_info_bus_electric_vehicle);
                Canvas drawCanvas = new Canvas();
                electricVehicleIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(electricVehicleIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return electricVehicleIcon;
        }

        private Bitmap createTicketMachineIcon() {
            if (ticketMachineIcon == null) {
                int iconWidth = (int) dpToPx(16, context);
                int iconHeight = (int) dpToPx(16, context);

                Drawable origIcon = context.getResources().getDrawable(R.drawable.vec_info_bus_ticket_machine);
                Canvas drawCanvas = new Canvas();
                ticketMachineIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(ticketMachineIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return ticketMachineIcon;
        }

        private Bitmap createTramIcon() {
            if (tramIcon == null) {
                int iconWidth = (int) dpToPx(20, context);
                int iconHeight = (int) dpToPx(20, context);

                Drawable origIcon = context.getResources().getDrawable(R.drawable.vec_tram_simple_white);
                Canvas drawCanvas = new Canvas();
                tramIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(tramIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return tramIcon;
        }

        private Bitmap createTrolleyIcon() {
            if (trolleyIcon == null) {
                int iconWidth = (int) dpToPx(20, context);
                int iconHeight = (int) dpToPx(20, context);

                Drawable origIcon = context.getResources().getDrawable(R.drawable.vec_troley_simple_white);
                Canvas drawCanvas = new Canvas();
                trolleyIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(trolleyIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return trolleyIcon;
        }

        private Bitmap createArrowDownIcon() {
            if (arrowDownIcon == null) {
                int iconWidth = (int) dpToPx(12, context);
                int iconHeight = (int) dpToPx(12, context);

                Drawable origIcon = context.getResources().getDrawable(R.drawable.vec_arrow_down);
                Canvas drawCanvas = new Canvas();
                arrowDownIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(arrowDownIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return arrowDownIcon;
        }

        private Bitmap createArrowUpIcon() {
            if (arrowUpIcon == null) {
                int iconWidth = (int) dpToPx(12, context);
                int iconHeight = (int) dpToPx(12, context);

                Drawable origIcon = context.getResources().getDrawable(R.drawable.vec_arrow_up);
                Canvas drawCanvas = new Canvas();
                arrowUpIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(arrowUpIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return arrowUpIcon;
        }

        private Bitmap createArrowUpDownIcon() {
            if (arrowUpDownIcon == null) {
                int iconWidth = (int) dpToPx(12, context);
                int iconHeight = (int) dpToPx(12, context);

                Drawable origIcon = context.getResources().getDrawable(R.drawable.vec_arrow_up_down);
                Canvas drawCanvas = new Canvas();
                arrowUpDownIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(arrowUpDownIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return arrowUpDownIcon;
        }

        private Bitmap createWheelchairIcon() {
            if (wheelchairIcon == null) {
                int iconWidth = (int) dpToPx(16, context);
                int iconHeight = (int) dpToPx(16, context);

                Drawable origIcon = context.getResources().getDrawable(R.drawable.vec_wheelchair);
                Canvas drawCanvas = new Canvas();
                wheelchairIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(wheelchairIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return wheelchairIcon;
        }

        private Bitmap createNavigationIcon() {
            if (navigationIcon == null) {
                int iconWidth = (int)dpToPx(15, context);
                int iconHeight = (int)dpToPx(15, context);
                Drawable origIcon
                        = context.getResources().getDrawable(R.drawable.vec_arrow_navigation);
                Canvas drawCanvas = new Canvas();
                navigationIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                drawCanvas.setBitmap(navigationIcon);

                origIcon.setBounds(0, 0, iconWidth, iconHeight);
                origIcon.draw(drawCanvas);
            }

            return navigationIcon;
        }

        /**
         * Slots 0 to 2 sit left of the stem and end 1 dp shadow before labelLeft; slot 3 and later
         * start 1 dp right of labelRight. At 320 dpi, with labelLeft 45, labelRight 195, a 32 px
         * icon and a 2 px shadow, that gives x = 11 on the left and x = 197 on the right.
         */
        private float computeIconX(float align, float right, float shadowWidth, float iconWidth, int index) {
            if (index < 3) {
                return align - iconWidth - shadowWidth;
            }
            else {
                return right + shadowWidth;
            }
        }

        public Departures.Vehicle getData()
        {
            return data;
        }

        /**
         * Both this marker and the stop must be attached, because the projection and both live
         * markers are used without checks. The stop's rectangle uses its size from its last
         * createIcon, so a stop whose icon was never built counts as a point.
         */
        public boolean isNearStop(StopMarker stop) {
            boolean result = false;

            Point thisPosition = map.getProjection().toScreenLocation(marker.getPosition());
            Point stopPosition = map.getProjection().toScreenLocation(stop.getMarker().getPosition());

            // With anchorRatioY at 1 the box runs from boxHeight above the marker point down to
            // the point itself. Horizontally, at 240 px and ratio 0.1875, it spans 45 px left to
            // 195 px right of the point.
            double thisLeft = thisPosition.x - boxWidth * anchorRatioX;
            double thisRight = thisPosition.x + boxWidth * (1 - anchorRatioX);
            double thisTop = thisPosition.y - boxHeight * anchorRatioY;
            double thisBottom = thisPosition.y + 1 * (1 - anchorRatioY);

            // The stop's screen rectangle, from its anchors. A centred 20 px icon spans 10 px on
            // each side of the stop.
            double stopLeft = stopPosition.x - (stop.getAnchorX()) * stop.getWidth();
            double stopRight = stopPosition.x + (1 - (stop.getAnchorX())) * stop.getWidth();
            double stopTop = stopPosition.y - (stop.getAnchorY()) * stop.getHeight();
            double stopBottom = stopPosition.y + (1 - (stop.getAnchorY())) * stop.getHeight();

            // True when any corner of the stop's rectangle lies inside the vehicle box, edges
            // included. A stop rectangle that fully encloses the box has no corner inside it and
            // yields false.
            if ((stopLeft >= thisLeft) && (stopLeft <= thisRight) &&
                    (stopTop >= thisTop) && (stopTop <= thisBottom))
            {
                result = true;
            }
            else if ((stopLeft >= thisLeft) && (stopLeft <= thisRight) &&
                    (stopBottom >= thisTop) && (stopBottom <= thisBottom))
            {
                result = true;
            }
            else if ((stopRight >= thisLeft) && (stopRight <= thisRight) &&
                    (stopBottom >= thisTop) && (stopBottom <= thisBottom))
            {
                result = true;
            }
            else if ((stopRight >= thisLeft) && (stopRight <= thisRight) &&
                    (stopTop >= thisTop) && (stopTop <= thisBottom))
            {
                result = true;
            }


            return result;
        }

        /**
         * Both vehicles must be attached. The result may differ when the two markers swap roles,
         * because only this marker's size is used and only the other's corners are tested.
         */
        public boolean overlapsMarker(VehicleMarker anotherItem) {
            boolean result = false;

            Point thisPosition = map.getProjection().toScreenLocation(marker.getPosition());
            Point anotherPosition = map.getProjection().toScreenLocation(anotherItem.getMarker().getPosition());

            double thisLeft = thisPosition.x - boxWidth * anchorRatioX;
            double thisRight = thisPosition.x + boxWidth * (1 - anchorRatioX);
            double thisTop = thisPosition.y - boxHeight;
            double thisBottom = thisPosition.y;

            double anotherLeft = anotherPosition.x - boxWidth * anchorRatioX;
            double anotherRight = anotherPosition.x + boxWidth * (1 - anchorRatioX);
            double anotherTop = anotherPosition.y - boxHeight * anchorRatioY;
            double anotherBottom = anotherPosition.y + (1 - anchorRatioY) * boxHeight;

            // The same corner test is applied against another vehicle marker. Both boxes use this
            // marker's boxWidth and anchor ratio.
            if ((anotherLeft >= thisLeft) && (anotherLeft <= thisRight) &&
                    (anotherTop >= thisTop) && (anotherTop <= thisBottom))
            {
                result = true;
            }
            else if ((anotherLeft >= thisLeft) && (anotherLeft <= thisRight) &&
                    (anotherBottom >= thisTop) && (anotherBottom <= thisBottom))
            {
                result = true;
            }
            else if ((anotherRight >= thisLeft) && (anotherRight <= thisRight) &&
                    (anotherBottom >= thisTop) && (anotherBottom <= thisBottom))
            {
                result = true;
            }
            else if ((anotherRight >= thisLeft) && (anotherRight <= thisRight) &&
                    (anotherTop >= thisTop) && (anotherTop <= thisBottom))
            {
                result = true;
            }


            return result;
        }

        /**
         * Unlike StopMarker, the new colour shows at once: an attached marker gets a freshly
         * rendered icon.
         */
        public void setSelected(boolean value) {
            highlighted = value;

            if (marker != null) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(renderBitmap(true)));
            }
        }

        /**
         * Unlike the other markers, attach does not check for an existing one: each call adds a
         * marker and keeps only the newest reference, so callers detach before re-attaching.
         */
        @Override
        public void setMap(GoogleMap map) {
            if (map == null)
            {
                if (this.map != null)  {
                    marker.remove();
                }

                this.map = null;
                this.marker = null;
            }
            else
            {
                this.map = map;
                // The arguments of the chain are evaluated left to right, so renderBitmap runs
                // before anchorRatioX is read. The anchor therefore matches the width chosen in
                // that render.
                this.setMarker(map.addMarker(new MarkerOptions().zIndex(5).position(data.getPosition())
                        .icon(BitmapDescriptorFactory.fromBitmap(renderBitmap(true)))
                        .anchor((float)this.anchorRatioX, (float)this.anchorRatioY)));
            }
        }

        /**
         * Needs an attached marker. It redraws from the current vehicle data and settings but
         * leaves the marker's anchor unchanged.
         */
        public void refreshIcon()
        {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(renderBitmap(true)));
        }

        /**
         * Draws the cached navigation arrow only when the previous and current positions differ,
         * so a vehicle that hasn't moved shows no heading.
         */
        public void drawDirection(Canvas drawCanvas, Context context, float leftBorder, float topBorder) {
            Bitmap bNav = createNavigationIcon();

            if (differs(data.getPreviousPosition(), data.getPosition())) {
                double angle = bearing(data.getPreviousPosition(),
                        data.getPosition());

                int rotatedWidth = bNav.getWidth();
                int rotatedHeight = bNav.getHeight();

                // setTranslate followed by preRotate turns the icon about its own centre first and
                // then moves it to the given corner, so the arrow turns in place.
                Matrix matrix = new Matrix();
                matrix.setTranslate(leftBorder, topBorder);
                matrix.preRotate((float) angle, rotatedWidth / 2f, rotatedHeight / 2);

                drawCanvas.drawBitmap(bNav, matrix, null);
            }
        }

        /**
         * Returns the on-screen heading in degrees from the two points, with the map rotation
         * subtracted so the arrow follows the rotated map. degToRad is pi / 180.
         */
        public double bearing(LatLng from, LatLng to ) {
            double degToRad = 0.017453292519943295;
            double lat1 = from.latitude * degToRad;
            double long1 = from.longitude * degToRad;
            double lat2 = to.latitude * degToRad;
            double long2 = to.longitude * degToRad;

            double viewPortAngle = 0;

            // Compensate the map rotation
            if (map != null)
            {
                // Adding pi here cancels the pi added to the raw bearing below, so with a map the
                // result is the geographic bearing minus the camera bearing. Without a map the pi
                // stays, giving the bearing plus 180 degrees.
                viewPortAngle = map.getCameraPosition().bearing * degToRad + Math.PI;
            }

            // The atan2 takes long1 - long2, the reverse of the usual order, and the leading minus
            // restores the standard bearing. Moving due east gives pi/2; with a north-up camera
            // the result is 90 degrees.
            double angle = -Math.atan2( Math.sin( long1 - long2 ) * Math.cos( lat2 ), Math.cos( lat1 ) * Math.sin( lat2 ) - Math.sin( lat1 ) * Math.cos( lat2 ) * Math.cos( long1 - long2 ) ) + Math.PI - viewPortAngle;

            // Adds a single full turn. Heading north (0) under a camera bearing of 90 gives -pi/2,
            // then 3pi/2, which is 270 degrees.
            if ( angle < 0.0 )
                angle  += Math.PI * 2.0;

            angle = angle * 180.0 / Math.PI;

            return angle;
        }

        /**
         * The showTitle argument only affects the box width; the comment block below checks the
         * other conditions on its own. data.comment, title, route type and features must be
         * non-null because they are trimmed or tested without checks.
         */
        public Bitmap renderBitmap(Boolean showTitle)
        {
            // These conditions match the ones that draw the comment further down. If they diverge,
            // the comment is drawn into the 120 dp box and cut off at its edge. isNearStop and
            // overlapsMarker read boxWidth and anchorRatioX, so they reflect the last render.
            if ((showComment == true) &&
                    (AppSettings.getInstance(context).isShowVehicleServiceLabel() == true) && (data.comment.trim().isEmpty() == false) &&
                    (showTitle == true)) {
                // At 320 dpi the box is 960 px wide with the comment and 240 px without it. The
                // ratio is (480 - 75) / 960 = 0.421875 or (240 - 150) / 2 / 240 = 0.1875. Either
                // way, ratio times width equals labelLeft, so the anchor stays on the tip of the
                // tail.
                boxWidth = dpToPx(480, context);

                anchorRatioX = (boxWidth/2 - stemWidth/2)/boxWidth;
                anchorRatioY = 1;

            } else {
                boxWidth = dpToPx(120, context);
                anchorRatioX = (boxWidth/2 - stemWidth/2)/boxWidth;
                anchorRatioY = 1;
            }

            Rect bounds = new Rect();

            int shadowWidth = (int)dpToPx(1, this.context);

            // ARGB_4444 halves the memory per pixel against the 8888 used by the cached icons; the
            // icons are drawn into this coarser bitmap.
            Bitmap icon = Bitmap.createBitmap((int)boxWidth, (int)boxHeight, Bitmap.Config.ARGB_4444);

            Canvas drawCanvas = new Canvas(icon);

            // Paint icon
            Paint bgPaint = new Paint();
            bgPaint.setStyle(Paint.Style.FILL);

            Paint borderPaint = new Paint();
            borderPaint.setStrokeWidth(1);
            borderPaint.setStyle(Paint.Style.STROKE);

            // Same colour rule as TransportStopMarker: green when selected, dark red for "R" and
            // "T", and blue otherwise.
            if (highlighted == false) {
                if (data.getRouteType().trim().equals("R") || data.getRouteType().trim().equals("T"))
                {
                    bgPaint.setColor(Color.rgb(145, 0, 0));
                }
                else {
                    bgPaint.setColor(Color.rgb(0, 83, 160));
                }
            } else {
                bgPaint.setColor(Color.rgb(5, 112, 3));
            }

            float mapLabelArrowWidth  = dpToPx(10, this.context);
            float mapLabelArrowHeight = dpToPx(15, this.context);

            // The label sits at the bottom centre; the space above it holds the destination and the load bar
            float labelTop = boxHeight - tailHeight;
            // At 320 dpi: boxHeight 140, tailHeight 100 and stemWidth 150, so labelTop is 40,
            // labelLeft 45 and labelRight 195 in the narrow box. The stem is always centred, which
            // is why the destination text, centred on the box, lines up with it.
            float labelLeft = boxWidth / 2f - stemWidth / 2f;
            float labelRight = labelLeft + stemWidth;

            // Paint arrow
            Path arrow = new Path();
            // Traces (45,40), (45,140), (65,110), (195,110), (195,40) at 320 dpi: a 70 px body
            // with a 30 px tail down to the anchor at (45,140).
            arrow.moveTo(labelLeft + 0, labelTop + 0);
            arrow.lineTo(labelLeft + 0, labelTop + tailHeight);
            float arrowTipX = labelLeft + mapLabelArrowWidth;
            arrow.lineTo(arrowTipX, labelTop + tailHeight - mapLabelArrowHeight);
            arrow.lineTo(stemWidth + labelLeft, labelTop + tailHeight - mapLabelArrowHeight);
            arrow.lineTo(stemWidth + labelLeft, labelTop + 0);
            arrow.lineTo(labelLeft + 0, labelTop + 0);
            arrow.close();

            drawCanvas.drawPath(arrow, bgPaint);
            drawCanvas.drawPath(arrow, borderPaint);

            // Prepare text pts
            Paint textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setStrokeWidth(1);
            textPaint.setTextSize(dpToPx(11, this.context));

            Bitmap routeNumberIcon = null;

            if (data.getRouteType().trim().equals("T")) {
                routeNumberIcon = createTramIcon();
            }
            else if (data.getRouteType().trim().equals("R")) {
                routeNumberIcon = createTrolleyIcon();
            }
            else  {
                routeNumberIcon = createBusIcon();
            }

            // The kind icon sits at the top-left of the body, 1 dp down, and the title and time
            // text start just right of it.
            drawCanvas.drawBitmap(routeNumberIcon,
                  labelLeft,
                  labelTop + shadowWidth, null);

            int delaySeconds = data.getDelaySeconds();
            String delayText = TransitUtils.formatDurationWithSeconds(delaySeconds);

            Bitmap timeIcon = null;

            // Mode 0 always gets the clock, even when showTime is off. Icons sit on the bottom
            // edge of the body: at 320 dpi the 28 px clock lands at y = 40 + 100 - 30 - 2 - 28 =
            // 80 and x = 6 + 45 = 51.
            if (data.getTimeMode() == 0) {
                timeIcon = createClockIcon();
                drawCanvas.drawBitmap(timeIcon, shadowWidth*3 + labelLeft,
                        labelTop + tailHeight - mapLabelArrowHeight - shadowWidth - timeIcon.getHeight(), null);
            }

            // Other modes pick an arrow from the sign of the delay: below zero points down, above
            // zero points up, and exactly zero shows both.
            if ((data.getTimeMode() != 0) && (showTime == true)) {
                if (delaySeconds < 0) {
                    timeIcon = createArrowDownIcon();
                } else if (delaySeconds > 0) {
                    timeIcon = createArrowUpIcon();
                } else {
                    timeIcon = createArrowUpDownIcon();
                }

                drawCanvas.drawBitmap(timeIcon, shadowWidth*3 + labelLeft,
                        labelTop + tailHeight - mapLabelArrowHeight - shadowWidth - timeIcon.getHeight(), null);
            }

            // timeIcon is non-null whenever showTime is true. Time mode 0 sets the clock icon above,
            // and any other mode sets an arrow icon in the block before. Its height centres the
            // time text on that icon.
            if (showTime == true) {
                textPaint.getTextBounds(delayText, 0, delayText.length(), bounds);

                textPaint.setColor(Color.WHITE);

                // The time text starts right of the kind icon, at x = 40 + 45 + 2 = 87 at 320 dpi.
                // Its baseline puts the middle of the text at the middle of the time icon.
                drawCanvas.drawText(delayText,
                        routeNumberIcon.getWidth() + labelLeft + shadowWidth,
                        labelTop + tailHeight - shadowWidth - mapLabelArrowHeight -
                                timeIcon.getHeight()/2 + bounds.height()/2,
                        textPaint);
            }

            // --- BASE LABEL
            String text = data.getTitle().trim();

            // A blank title falls back to the name, and the name is used untrimmed.
            if (text.trim().equals("")) {
                text = data.getName();
            }

            textPaint.setColor(Color.WHITE);

            textPaint.setTextSize(dpToPx(16, this.context));
            textPaint.getTextBounds(text, 0, text.length(), bounds);

            // The baseline centres the text on the kind icon; the text size is 16 dp, up from the
            // 11 dp used for the time.
            drawCanvas.drawText(text,
                    routeNumberIcon.getWidth() + labelLeft + shadowWidth,
                    labelTop + shadowWidth + routeNumberIcon.getHeight()/2 + bounds.height()/2,
                    textPaint);

            // In modes other than 0 the heading arrow sits in the top-right corner of the body. At
            // 320 dpi, with a 30 px icon, that is x = 195 - 30 - 4 = 161 and y = 40 + 4 = 44.
            if (data.getTimeMode() != 0) {
                drawDirection(drawCanvas, this.context,
                        stemWidth + labelLeft - createNavigationIcon().getWidth() - shadowWidth * 2,
                        labelTop + shadowWidth * 2);
            }

            // The short label is preferred; when it is blank the full label is used, both trimmed.
            // The tag is centred on the box, which is also the centre of the stem.
            if (AppSettings.getInstance(context).isShowVehicleDirectionLabel()) {
                String destinationText = data.getShortLabel().trim();

                if (destinationText.trim().equals("")) {
                    destinationText = data.getLabel().trim();
                }

                textPaint.setTextSize(dpToPx(9, this.context));
                textPaint.getTextBounds(destinationText, 0, destinationText.length(), bounds);

                // Offsets are raw pixels, not dp. With 18 px text, rectTop = 40 - 18 - 10 = 12,
                // and drawing the load bar raises the tag 10 px more, to 2, to clear it.
                float rectTop = labelTop - bounds.height() - 10;

                if (data.load >= 0 && data.load <= 100) {
                    rectTop = rectTop - 10;
                }

                // The same rectangle is filled and then outlined, padded by two shadow widths left
                // and right and four in total vertically.
                drawCanvas.drawRect(boxWidth / 2f - bounds.width() / 2 - shadowWidth * 2,
                        rectTop, boxWidth / 2f + bounds.width() / 2 + shadowWidth * 2,
                        rectTop + bounds.height() + shadowWidth * 4, bgPaint);

                drawCanvas.drawRect(boxWidth / 2f - bounds.width() / 2 - shadowWidth * 2,
                        rectTop, boxWidth / 2f + bounds.width() / 2 + shadowWidth * 2,
                        rectTop + bounds.height() + shadowWidth * 4, borderPaint);

                drawCanvas.drawText(destinationText, boxWidth / 2f - bounds.width() / 2,
                        rectTop + bounds.height() + shadowWidth * 2, textPaint);
            }

            // --- COMMENT
            String commentText = data.comment.trim();

            if ((showComment == true) &&
                   (AppSettings.getInstance(context).isShowVehicleServiceLabel() == true) && (commentText.isEmpty() == false)) {

                Paint commentBgPaint = new Paint();
                commentBgPaint.setColor(bgPaint.getColor());
                commentBgPaint.setStyle(Paint.Style.FILL);

                Paint commentBorderPaint = new Paint();
                commentBorderPaint.setColor(borderPaint.getColor());
                commentBorderPaint.setStrokeWidth(1);
                commentBorderPaint.setStyle(Paint.Style.STROKE);

                Paint commentTextPaint = new Paint();
                commentTextPaint.setTextSize(dpToPx(11, this.context));
                commentTextPaint.setColor(Color.WHITE);

                // setLetterSpacing exists from API 21 onward, so older devices draw the comment
                // with normal spacing. The negative value tightens it to fit more text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    commentTextPaint.setLetterSpacing(-0.1f);
                }

                Rect textBounds = new Rect();
                commentTextPaint.getTextBounds(commentText, 0, commentText.length(), textBounds);

                // The comment box hangs just below the body, beside the sloped tail: at 320 dpi it
                // starts at x = 65 + 4 = 69 and y = 40 + 100 - 30 + 4 = 114, leaving 26 px before
                // the bottom of the bitmap.
                float left = arrowTipX + shadowWidth*2;
                float top = labelTop + tailHeight - mapLabelArrowHeight + shadowWidth*2;
                float right = left + textBounds.width() + 4*shadowWidth;
                float bottom = top + textBounds.height() + 4*shadowWidth;

                drawCanvas.drawRect(left, top, right, bottom, commentBgPaint);

                drawCanvas.drawRect(left,  top, left + textBounds.width() + 4*shadowWidth, top + textBounds.height() + 4*shadowWidth, commentBorderPaint);

                drawCanvas.drawText(commentText, left + 2*shadowWidth, top + textBounds.height() + 2*shadowWidth, commentTextPaint);
            }
            // --- LOAD
            if (data.load >= 0 && data.load <= 100) {
                // Draw background
                Paint backgroundPaint = new Paint();
                backgroundPaint.setColor(Color.BLACK);
                backgroundPaint.setStrokeWidth(10);
                backgroundPaint.setStyle(Paint.Style.FILL);
                // A 10 px stroke centred 7 px above the body spans 5 px up and down; with labelTop
                // 40 it covers y 28 to 38. Both sizes are raw pixels.
                float loadY = labelTop - 7;
                drawCanvas.drawLine(labelLeft + 0, loadY, labelLeft + stemWidth, loadY, backgroundPaint);

                // Draw load
                Paint foregroundPaint = new Paint();

                // Below 50 is green, 50 to 79 is orange, and 80 to 100 is red.
                if (data.load < 50) {
                    foregroundPaint.setColor(Color.GREEN);
                } else if (data.load < 80) {
                    foregroundPaint.setColor(Color.rgb(255, 128, 0));
                } else {
                    foregroundPaint.setColor(Color.RED);
                }

                foregroundPaint.setStrokeWidth(10);
                foregroundPaint.setStyle(Paint.Style.FILL);

                // The fill length scales with the load: at load 60 and a 150 px stem it ends 90 px
                // from labelLeft, over the full black track.
                drawCanvas.drawLine(labelLeft + 0, loadY,
                        labelLeft + stemWidth * data.load / 100f, loadY, foregroundPaint);
            }

            // --- FEATURE ICONS
            // Icons stack downwards left of the label; from the fourth one on they restart at the top on the right side
            int alignIndex = 0;

            // Letters are matched with contains, so their order in the string does not matter.
            // Drawing always follows the order K, N, B, Z, R, E.
            if ((showFeatureIcons == true) && (data.getFeatures().equals("") == false)) {
                float iconTop;

                if (getData().getFeatures().contains("K")) {
                    Bitmap airConditioning = createAirConditioningIcon();
                    float iconWidth = airConditioning.getWidth();
                    float iconHeight = airConditioning.getHeight();
                    float iconLeft = computeIconX(labelLeft, labelRight, shadowWidth, iconWidth, 0);
                    // K always takes slot 0 at the top left, and the next icon starts directly
                    // below it; without K the column starts at labelTop.
                    iconTop = labelTop + iconHeight;

                    drawCanvas.drawRect(iconLeft, labelTop, iconLeft + iconWidth, iconTop, bgPaint);
                    drawCanvas.drawBitmap(airConditioning, iconLeft, labelTop, null);

                    alignIndex = 1;
                } else {
                    iconTop = labelTop;
                }

                if (getData().getFeatures().contains("N")) {
                    Bitmap wheelchair = createWheelchairIcon();
                    float iconLeft = computeIconX(labelLeft, labelRight, shadowWidth, wheelchair.getWidth(), alignIndex);
                    float iconBottom = iconTop + wheelchair.getHeight();

                    drawCanvas.drawRect(iconLeft, iconTop, wheelchair.getWidth() + iconLeft, iconBottom, bgPaint);
                    drawCanvas.drawBitmap(wheelchair, iconLeft, iconTop, null);

                    alignIndex = alignIndex + 1;
                    // After the third icon the next one goes back to labelTop on the right side.
                    // With "KNBZ", K, N and B stack down on the left and Z starts the right column
                    // at the top.
                    iconTop = (alignIndex != 3) ? iconBottom : labelTop;
                }

                if (getData().getFeatures().contains("B")) {
                    Bitmap ticketMachine = createTicketMachineIcon();
                    float iconLeft = computeIconX(labelLeft, labelRight, shadowWidth, ticketMachine.getWidth(), alignIndex);
                    float iconBottom = ticketMachine.getHeight() + iconTop;

                    drawCanvas.drawRect(iconLeft, iconTop, ticketMachine.getWidth() + iconLeft, iconBottom, bgPaint);
                    drawCanvas.drawBitmap(ticketMachine, iconLeft, iconTop, null);

                    alignIndex = alignIndex + 1;
                    iconTop = (alignIndex != 3) ? iconBottom : labelTop;
                }

                if (getData().getFeatures().contains("Z")) {
                    Bitmap bankCard = createBankCardIcon();
                    float iconLeft = computeIconX(labelLeft, labelRight, shadowWidth, bankCard.getWidth(), alignIndex);
                    float iconBottom = bankCard.getHeight() + iconTop;

                    drawCanvas.drawRect(iconLeft, iconTop, bankCard.getWidth() + iconLeft, iconBottom, bgPaint);
                    drawCanvas.drawBitmap(bankCard, iconLeft, iconTop, null);

                    alignIndex = alignIndex + 1;
                    iconTop = (alignIndex != 3) ? iconBottom : labelTop;
                }

                if (getData().getFeatures().contains("R")) {
                    Bitmap bicycle = createBicycleIcon();
                    float iconLeft = computeIconX(labelLeft, labelRight, shadowWidth, bicycle.getWidth(), alignIndex);
                    float iconBottom = iconTop + bicycle.getHeight();

                    drawCanvas.drawRect(iconLeft, iconTop, bicycle.getWidth() + iconLeft, iconBottom, bgPaint);
                    drawCanvas.drawBitmap(bicycle, iconLeft, iconTop, null);

                    alignIndex = alignIndex + 1;
                    iconTop = (alignIndex != 3) ? iconBottom : labelTop;
                }

                // E is drawn last and advances neither alignIndex nor iconTop.
                if (getData().getFeatures().contains("E")) {
                    Bitmap electricVehicle = createElectricVehicleIcon();

                    float iconLeft = computeIconX(labelLeft, labelRight, shadowWidth, electricVehicle.getWidth(), alignIndex);

                    drawCanvas.drawRect(iconLeft, iconTop, electricVehicle.getWidth() + iconLeft, iconTop + electricVehicle.getHeight(), bgPaint);
                    drawCanvas.drawBitmap(electricVehicle, iconLeft, iconTop, null);
                }

            }

            // Records the whole box, which isNearStop and overlapsMarker read back through
            // getWidth and getHeight.
            this.width = icon.getWidth();
            this.height = icon.getHeight();

            return icon;
        }
    }

    /**
     * The manually chosen user position. It is drawn at zIndex 2, below vehicles, with the Maps
     * default anchor at the bottom centre.
     */
    public class ManualPositionMarker extends BaseMarker {

        LatLng manualPosition = new LatLng(0, 0);

        public ManualPositionMarker(Context context, LatLng position)
        {
            this.manualPosition = position;
            this.context = context;
        }

        @Override
        public LatLng getPosition() {
            return manualPosition;
        }

        @Override
        public void setMap(GoogleMap map) {
            if (map == null)
            {
                if (this.map != null)  {
                    marker.remove();
                }

                this.map = null;
                this.marker = null;
            }
            else
            {
                if (this.map == null) {
                    this.map = map;
                    // Goes through setMarker instead of assigning the field directly; attaches
                    // once, like the other markers.
                    super.setMarker(map.addMarker(new MarkerOptions().zIndex(2).position(manualPosition).icon(BitmapDescriptorFactory.fromBitmap(createManualIcon()))));
                }
            }
        }

        public Bitmap createManualIcon()
        {
            // Load icons

            Bitmap b = BitmapFactory
                    .decodeResource(context.getResources(), R.drawable.position_manual);
            width = b.getWidth();
            height = b.getWidth();
            return b;
        }

        public void setPosition(LatLng position) {
            manualPosition= position;
            if (marker != null) {
                marker.setPosition(position);
            }
        }

    }

    /**
     * The automatically detected user position. It matches ManualPositionMarker apart from the
     * resource, the positioning order in the options and an extra marker null check on detach.
     */
    public class AutoPositionMarker extends BaseMarker {

        LatLng autoPosition = new LatLng(0, 0);

        public AutoPositionMarker(Context context, LatLng position)
        {
            this.autoPosition = position;
            this.context = context;
        }

        @Override
        public LatLng getPosition() {
            return autoPosition;
        }

        @Override
        public void setMap(GoogleMap map) {
            if (map == null)
            {
                if (this.map != null)  {
                    // Also guards against a live marker that is null while a map is recorded.
                    if (marker != null) {
                        marker.remove();
                    }
                }

                this.map = null;
                this.marker = null;
            }
            else
            {
                if (this.map == null) {
                    this.map = map;
                    super.setMarker(map.addMarker(new MarkerOptions().position(autoPosition).zIndex(2).icon(BitmapDescriptorFactory.fromBitmap(createAutoIcon()))));
                }
            }
        }

        public Bitmap createAutoIcon()
        {
            // Load icons

            Bitmap b = BitmapFactory
                    .decodeResource(context.getResources(), R.drawable.position_auto);
            width = b.getWidth();
            height = b.getWidth();
            return b;
        }

        public void setPosition(LatLng position) {
            autoPosition = position;
            if (marker != null) {
                marker.setPosition(position);
            }
        }

    }

    /**
     * Pedestrian-connection marker at an explicit leg end; the stored stop is not used to draw it.
     * It has the default anchor and zIndex.
     */
    public class ConnectionMarker extends BaseMarker {
        BusStop stop;

        public ConnectionMarker(Context context, BusStop stop, LatLng position) {
            this.stop = stop;
            this.position = position;

            this.context = context;
        }

        /**
         * Used when a leg end has no stop; stop stays null.
         */
        public ConnectionMarker(Context context, LatLng position) {
            this.position = position;

            this.context = context;
        }

        @Override
        public void setMap(GoogleMap map) {
            if (map == null)
            {
                if (this.map != null)  {
                    marker.remove();
                }

                this.map = null;
                this.marker = null;
            }
            else
            {
                if (this.map == null) {
                    this.map = map;
                    // Draws at the position given at construction; there is no setter, so the
                    // marker never moves.
                    marker = map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(createConnectionIcon())));
                }
            }
        }

        /**
         * Rasterizes the connection vector at 34 by 34 dp (68 px at 320 dpi) and records that
         * size.
         */
        public Bitmap createConnectionIcon()
        {
            int flagWidth = (int) dpToPx(34, context);
            int flagHeight = (int) dpToPx(34, context);

            Rect bounds = new Rect();

            Drawable iconDrawable
                    = context.getResources().getDrawable(R.drawable.vec_pedestriancrossing_connection);
            Canvas drawCanvas = new Canvas();
            Bitmap b = Bitmap.createBitmap(flagWidth, flagHeight, Bitmap.Config.ARGB_8888);
            drawCanvas.setBitmap(b);

            iconDrawable.setBounds(0,0,flagWidth, flagHeight);
            iconDrawable.draw(drawCanvas);

            width = b.getWidth();
            height = b.getHeight();

            return b;
        }
    }

    /**
     * State shared by every marker: the live Marker, a position, the context used for resources
     * and density, the attached map and the pixel size of the last icon. A bare instance draws
     * nothing and only holds a position.
     */
    public class BaseMarker {
        Marker marker = null;

        LatLng position = null;

        Context context = null;

        GoogleMap map = null;

        /**
         * Pixels of the last bitmap built, 0 until the first attach or render.
         */
        int width = 0;
        int height = 0;

        public int getHeight() {
            return height;
        }

        public LatLng getPosition() {
            return position;
        }

        public Marker getMarker() {
            return marker;
        }

        public BaseMarker()
        {

        }

        /**
         * Used by RouteLegOverlay for leg ends with no stop; such a marker only supplies a point
         * to the polyline.
         */
        public BaseMarker(LatLng position)
        {
            this.position = position;
        }

        public int getWidth() {
            return width;
        }

        /**
         * Scales by densityDpi / 160, the baseline density: at 480 dpi a factor of 3, so 12 dp
         * becomes 36 px. The result is a float, and callers truncate with an int cast.
         */
        public float dpToPx(float dp, Context context){
            return dp * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        }

        /**
         * Only records the map; subclasses override it to add and remove their map objects.
         */
        public void setMap(GoogleMap map) {
            this.map = map;
        }

        /**
         * Used by subclasses that build their marker through the options chain and then store it.
         */
        protected void setMarker(Marker marker) {
            this.marker = marker;
        }
    }
}
