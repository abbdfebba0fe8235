package com.prinolix.watch.api.aws.model;

/**
 * NorautoAuthOutput
 */
public class NorautoAuthOutput  {

}
