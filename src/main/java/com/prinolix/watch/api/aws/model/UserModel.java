package com.prinolix.watch.api.aws.model;

/**
 * UserModel
 */
public class UserModel  {

}
