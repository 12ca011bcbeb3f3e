package com.torlelin.imagestudio.model;

/**
 * Refresh JTable 
 */
public interface Refreshable {

	/**
	 * Refresh starting at the changed row.
	 * @param changedRow
	 * @param scroll
	 */
	public void refresh(int changedRow, boolean scroll);
	/**
	 * Refresh the whole table.
	 * @param scroll
	 */
	public void refresh(boolean scroll);
}
