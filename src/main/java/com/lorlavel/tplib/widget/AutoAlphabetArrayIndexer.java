package com.lorlavel.tplib.widget;

import java.util.List;

/**
 * Sections a sorted list of strings by their first letters, with one section for each letter
 * that occurs.
 */
public class AutoAlphabetArrayIndexer extends AutoAlphabetIndexer {

	public AutoAlphabetArrayIndexer(List<String> items) {
		for (int i = 0; i < items.size(); i++) {
			addItem(items.get(i), i);
		}
	}
}
