package com.caltelin.driverapp.bookings.models;

/**
 * One entry of the driver's upcoming bookings; only counted so far.
 */
public class BookingsResponse {
}
