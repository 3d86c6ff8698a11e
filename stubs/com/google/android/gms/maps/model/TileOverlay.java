// Stand-in for Google Maps' TileOverlay (the Play services map host is not here): an overlay the map keeps; no tiles are drawn.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider mTileProvider;
    private final Runnable mOnRemove;

    // onRemove is run by the map that made the overlay when the overlay is removed.
    public TileOverlay(TileOverlayOptions options, Runnable onRemove) {
        mTileProvider = options.getTileProvider();
        mOnRemove = onRemove;
    }

    // No tile is cached here, since no tile is drawn.
    public void clearTileCache() {
    }

    public void remove() {
        mOnRemove.run();
    }
}
