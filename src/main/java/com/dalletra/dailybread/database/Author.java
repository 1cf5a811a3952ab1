/*
 * Holds an author's name, a replaceable title and two lists of integer ids for schedules and
 * references. The constructor starts both lists empty, and the add methods append, keeping
 * duplicates. The getters return the stored lists themselves, so any change a caller makes to them
 * changes this author.
 */
package com.dalletra.dailybread.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Author implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name = null;
	private String title = null;
	private List<Integer> scheduleList = null;
	private List<Integer> referenceList = null;
	
	public Author(String n, String t) {
		name = n;
		title = t;
		scheduleList = new ArrayList<Integer>();
		referenceList = new ArrayList<Integer>();
	}
	
	public void addSchedule(int sch) {
		scheduleList.add(sch);
	}
	
	public void addReference(int ref) {
		referenceList.add(ref);
	}
	
	public void updateTitle(String t) {
		title = t;
	}
	
	public String getName() {
		return name;
	}
	
	public String getTitle() {
		return title;
	}
	
	public List<Integer> getScheduleList() {
		return scheduleList;
	}
	
	public List<Integer> getReferenceList() {
		return referenceList;
	}
	
}
