/*
 * Describes one book by its name and chapter count, and collects the ReadingSchedule entries added
 * to it in insertion order. The query methods each scan that list. They report whether any entry
 * names a reference file, pick one entry per distinct reference file, and list each entry's
 * content filename.
 */
package com.dalletra.dailybread.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BibleBook implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name = null;
	private int chapterNum = 0;
	private ArrayList<DailyBreadApplicationDatabase.ReadingSchedule> scheduleList = new ArrayList<DailyBreadApplicationDatabase.ReadingSchedule>();
	
	public BibleBook(String n, int num) {
		name = n;
		chapterNum = num;
	}
	
	public void addSchedule(DailyBreadApplicationDatabase.ReadingSchedule item) {
		scheduleList.add(item);
	}
	
	public ArrayList<DailyBreadApplicationDatabase.ReadingSchedule> getSchedule() {
		return scheduleList;
	}
	
	public boolean hasReferenceFile() {
		for(DailyBreadApplicationDatabase.ReadingSchedule item : scheduleList) {
			// An empty referenceFile means the entry has no reference, so the first non-empty one
			// is enough to return true.
			if(!item.referenceFile.equals("")) {
				return true;
			}
		}
		return false;
	}
	
	public List<DailyBreadApplicationDatabase.ReadingSchedule> getReferenceSchedule() {
		List<DailyBreadApplicationDatabase.ReadingSchedule> ret = new ArrayList<DailyBreadApplicationDatabase.ReadingSchedule>();
		List<String> refFiles = new ArrayList<String>();
		for(DailyBreadApplicationDatabase.ReadingSchedule item : scheduleList) {
			// Only the first entry for each reference file is kept. For example, entries with
			// files a, a, "", b give back the first a entry and the b entry.
			if(!item.referenceFile.equals("") && !refFiles.contains(item.referenceFile)) {
				ret.add(item);
				refFiles.add(item.referenceFile);
			}
		}
		return ret;
	}
	
	public ArrayList<String> getContentFile() {
		ArrayList<String> ret = new ArrayList<String>();
		
		for(DailyBreadApplicationDatabase.ReadingSchedule item : scheduleList) {
			// There is one filename per entry, in schedule order, and repeats are kept.
			ret.add(item.filename);
		}
		return ret;
	}
	
	public String getName() {
		return name;
	}
	
	public int getChapterNum() {
		return chapterNum;
	}
}
