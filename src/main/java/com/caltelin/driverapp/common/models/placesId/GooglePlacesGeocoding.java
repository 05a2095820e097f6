package com.caltelin.driverapp.common.models.placesId;

/**
 * Geocoding result of a Google place id. Nothing in the app reads its content; the type only names
 * the callback parameter.
 */
public class GooglePlacesGeocoding {
}
