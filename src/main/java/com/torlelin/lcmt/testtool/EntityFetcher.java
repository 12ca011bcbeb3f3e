/*
 * Contract for getting a list of entities that match a query.
 */
package com.torlelin.lcmt.testtool;

import com.torlelin.lcmt.qcrest.Entity;

import java.util.List;

public interface EntityFetcher {
	List<Entity> fetch(EntityQuery query);
}
