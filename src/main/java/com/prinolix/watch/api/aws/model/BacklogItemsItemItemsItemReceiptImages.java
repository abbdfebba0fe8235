package com.prinolix.watch.api.aws.model;

/**
 * BacklogItemsItemItemsItemReceiptImages
 */
public class BacklogItemsItemItemsItemReceiptImages  {
  



}
