package com.caltelin.driverapp.bookings.models;

/**
 * An expense of a booking; only passed through the presenter's callbacks so far.
 */
public class BookingExpenses {
}
