/*
 * OBLIGATORY marks attributes fetched by default; FETCH_ALL marks the fetch-everything attribute.
 */
package com.torlelin.device.dump;

enum FetchObligation {
	OPTIONAL, OBLIGATORY, FETCH_ALL;
}
