package com.caltelin.driverapp.driverstate.models;

/**
 * A payment made to the driver. Only named by DriverStatePresenter.viewInteract so far.
 */
public class DriverPayment {
}
