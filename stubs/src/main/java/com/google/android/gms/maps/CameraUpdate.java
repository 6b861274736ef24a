// Stand-in for the Google Maps SDK (com.google.android.gms.maps): the map renderer of Google Play
// services can't run here. Written from the app's calls; only the members the app uses.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move, made by CameraUpdateFactory and carried out by GoogleMap.moveCamera.
 */
public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
