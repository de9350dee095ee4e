package com.lorlavel.tplib.widget;

import android.database.Cursor;
import android.widget.SectionIndexer;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Sections the rows of a cursor, sorted on a text column, by the first letters of that column,
 * with one section for each letter that occurs.
 */
public class AutoAlphabetIndexer implements SectionIndexer {
	private final ArrayList<String> mSections = new ArrayList<String>();
	private final ArrayList<Integer> mPositions = new ArrayList<Integer>();

	public AutoAlphabetIndexer(Cursor cursor, int columnIndex) {
		int saved = cursor.getPosition();
		if (cursor.moveToFirst()) {
			do {
				addItem(cursor.getString(columnIndex), cursor.getPosition());
			} while (cursor.moveToNext());
		}
		cursor.moveToPosition(saved);
	}

	AutoAlphabetIndexer() {
	}

	/**
	 * Adds the next item of the sorted run; a new first letter starts a section.
	 */
	void addItem(String item, int position) {
		String letter = sectionOf(item);
		if (mSections.isEmpty() || !mSections.get(mSections.size() - 1).equals(letter)) {
			mSections.add(letter);
			mPositions.add(position);
		}
	}

	/**
	 * The upper case first letter without accents; " " for an empty item.
	 */
	private static String sectionOf(String item) {
		if (item == null || item.trim().length() == 0) {
			return " ";
		}
		String first = Normalizer.normalize(item.trim().substring(0, 1), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return first.length() > 0 ? first.toUpperCase(Locale.getDefault()) : " ";
	}

	@Override
	public Object[] getSections() {
		return mSections.toArray(new String[mSections.size()]);
	}

	/**
	 * The first position of the section; -1 when there is no such section.
	 */
	@Override
	public int getPositionForSection(int section) {
		return section >= 0 && section < mPositions.size() ? mPositions.get(section) : -1;
	}

	/**
	 * The section the position lies in; -1 before the first one.
	 */
	@Override
	public int getSectionForPosition(int position) {
		int section = -1;
		for (int i = 0; i < mPositions.size() && mPositions.get(i) <= position; i++) {
			section = i;
		}
		return section;
	}
}
