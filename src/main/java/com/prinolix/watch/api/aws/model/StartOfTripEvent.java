package com.prinolix.watch.api.aws.model;

/**
 * StartOfTripEvent
 */
public class StartOfTripEvent extends DriveEvent  {

}
