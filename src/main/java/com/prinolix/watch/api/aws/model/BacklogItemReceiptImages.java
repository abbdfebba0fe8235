package com.prinolix.watch.api.aws.model;

/**
 * BacklogItemReceiptImages
 */
public class BacklogItemReceiptImages  {
  



}
