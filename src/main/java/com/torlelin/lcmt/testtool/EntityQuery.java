/*
 * Query passed to fetch; it declares no fields or methods, so it carries no criteria.
 */
package com.torlelin.lcmt.testtool;

public class EntityQuery {
}
