package com.prinolix.watch.api.aws.model;

/**
 * UserUpdate
 */
public class UserUpdate  {

}
