// Stand-in for the Places SDK's TypeFilter (Google's place server is not here).
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    CITIES
}
