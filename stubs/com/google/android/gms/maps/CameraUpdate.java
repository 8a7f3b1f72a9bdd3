// Stand-in for the Google Maps SDK: a camera move, which the stand-in map does not make.
package com.google.android.gms.maps;

public final class CameraUpdate {
}
