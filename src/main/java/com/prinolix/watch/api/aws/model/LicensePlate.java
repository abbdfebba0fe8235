package com.prinolix.watch.api.aws.model;

/**
 * LicensePlate
 */
public class LicensePlate  {

}
