package com.prinolix.watch.api.aws.model;

/**
 * Empty response class.
 */
public class Empty  {
  



}
