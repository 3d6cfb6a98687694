package com.teldatra.medialibrary;

import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Base of the library's list adapters: the letter index (sections and the row each one starts
 * at) that MediaLibrary builds, or none when both are null.
 */
abstract class IndexedAdapter extends BaseAdapter implements SectionIndexer {
	private final String[] sections;
	private final int[] positions;

	IndexedAdapter(String[] sections, String[] positions) {
		this.sections = sections != null ? sections : new String[0];
		this.positions = new int[positions != null ? positions.length : 0];
		for (int i = 0; i < this.positions.length; i++) {
			this.positions[i] = Integer.parseInt(positions[i]);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int section) {
		if (positions.length == 0) {
			return 0;
		}
		return positions[Math.max(0, Math.min(section, positions.length - 1))];
	}

	@Override
	public int getSectionForPosition(int position) {
		int section = 0;
		while (section + 1 < positions.length && positions[section + 1] <= position) {
			section++;
		}
		return section;
	}
}
