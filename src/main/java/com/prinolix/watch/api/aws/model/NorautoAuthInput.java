package com.prinolix.watch.api.aws.model;

/**
 * NorautoAuthInput
 */
public class NorautoAuthInput  {

}
