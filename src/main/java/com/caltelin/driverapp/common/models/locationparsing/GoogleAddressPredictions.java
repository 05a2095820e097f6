package com.caltelin.driverapp.common.models.locationparsing;

/**
 * Address predictions of the Google Places autocomplete. Nothing in the app reads their content;
 * the type only names the callback parameter.
 */
public class GoogleAddressPredictions {
}
