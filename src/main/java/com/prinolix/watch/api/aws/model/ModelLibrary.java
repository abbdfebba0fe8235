package com.prinolix.watch.api.aws.model;

/**
 * ModelLibrary
 */
public class ModelLibrary  {

}
