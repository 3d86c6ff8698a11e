// Stand-in for Google Maps' TileProvider (the Play services map host, which would ask it for tiles, is not here).
package com.google.android.gms.maps.model;

public interface TileProvider {
}
