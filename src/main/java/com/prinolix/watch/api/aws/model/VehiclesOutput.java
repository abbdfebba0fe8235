package com.prinolix.watch.api.aws.model;

import java.util.ArrayList;

/**
 * VehiclesOutput
 */
public class VehiclesOutput extends ArrayList<Vehicle> {

}
