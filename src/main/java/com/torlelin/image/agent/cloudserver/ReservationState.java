/*
 * Reservation states that PeriodicTask maps to its live, no-reservation and no-devices delays.
 */
package com.torlelin.image.agent.cloudserver;

public enum ReservationState {
    Live, NoReservation, NoDevices
}
