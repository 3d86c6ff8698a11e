// Stand-in for Google Maps' CameraUpdate (the Play services map host is not here): a camera move, worked out from the map's projection.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(Projection projection);
    }

    private final Move mMove;

    CameraUpdate(Move move) {
        mMove = move;
    }

    CameraPosition apply(Projection projection) {
        return mMove.apply(projection);
    }
}
