package com.prinolix.watch.api.aws.model;

import java.util.ArrayList;

/**
 * BacklogItems
 */
public class BacklogItems extends ArrayList<BacklogItemsItem> {

}
