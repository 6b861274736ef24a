package com.melvadex.mybus;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.zip.GZIPInputStream;

import app.bus.api.MyBusApi;
import app.mybus.ui.AppSettings;
import app.mybus.ui.City;
import stubs.server.ScheduleServer;

/** The stand-in services for one test, with the app set to their city as the loader leaves it after a start. */
final class StandInCity {
    final ScheduleServer server;

    StandInCity(Context context, Clock clock) throws Exception {
        server = ScheduleServer.start(0, clock);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        AppSettings settings = AppSettings.getInstance(context);
        City city = CityRegistry.getInstance(context).getCityById(server.getCityId());
        settings.setCityId(server.getCityId());
        settings.setScheduleWsUrl(city.getServiceUrl());
        settings.setSecToken(city.getCityCode());
        settings.setInitialized(false);
        MyBusApi.clearInstance();
        if (!MyBusApi.getInstance(context).pingServer()) { // as the loader does: the service's token for today
            throw new IllegalStateException("the stand-in service did not answer the ping");
        }
    }

    /** A fixed clock on Wednesday 2026-12-16 at the given time. */
    static Clock wednesday(int hour, int minute) {
        ZoneId zone = ZoneId.systemDefault();
        return Clock.fixed(LocalDateTime.of(2026, 12, 16, hour, minute).atZone(zone).toInstant(), zone);
    }

    /** Downloads the city's timetable file from the service and installs it as the loader does. */
    void installTimetable(Context context) throws Exception {
        TimetableTestDb.install(context, new GZIPInputStream(MyBusApi.getInstance(context).getScheduleFile()));
    }

    /** A service that answers the ping, tells of a newer timetable and drops the file's connection part way; the app is pointed at it. */
    static HttpServer breakingDownloadService() throws Exception {
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/", ex -> {
            boolean file = ex.getRequestURI().getPath().endsWith("GetScheduleFile");
            byte[] body = (ex.getRequestURI().getPath().endsWith("PingService") ? "<int>555</int>" : "<int>0</int>").getBytes();
            ex.sendResponseHeaders(200, file ? 100000 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        service.start();
        System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
        return service;
    }

    /** Stops the services; the proxy settings stay, so a request still running after the test is refused here. */
    void stop() {
        server.stop();
    }
}
