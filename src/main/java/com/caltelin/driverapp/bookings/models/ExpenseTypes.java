package com.caltelin.driverapp.bookings.models;

/**
 * A kind of booking expense; only passed through the presenter's callbacks so far.
 */
public class ExpenseTypes {
}
