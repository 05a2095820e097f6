package com.caltelin.driverapp.profile.models;

/**
 * A payment card of the driver. Only named by ProfileAPIPresenter.ViewInteract so far.
 */
public class PaymentCardsResponse {
}
