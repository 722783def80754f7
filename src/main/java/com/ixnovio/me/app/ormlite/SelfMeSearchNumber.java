/*
 * Stores a number and its search string as a pair in one ORMLite row. Both fields start as empty
 * strings rather than null, so a row built with the no-argument constructor persists "" in both
 * columns.
 */
package com.ixnovio.me.app.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable
public class SelfMeSearchNumber {
private static final Logger logger = LoggerFactory.getLogger(SelfMeSearchNumber.class);	
	
	@DatabaseField(generatedId=true)
	private int id;
	@DatabaseField()
	public String mNumber = "";
	
	@DatabaseField()
	public String mSearchNumber = "";
	
	
	public SelfMeSearchNumber () {}
	
	public SelfMeSearchNumber(String number, String searchNumber) {
		logger.debug(String.format("SelfMeSearchNumber: number=%s, searchNumber=%s) Invoked", number, searchNumber));
		this.mNumber = number;
		this.mSearchNumber = searchNumber;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
}
