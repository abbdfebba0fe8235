package com.prinolix.watch.api.aws.model;

/**
 * TripLogsOutput
 */
public class TripLogsOutput  {

}
