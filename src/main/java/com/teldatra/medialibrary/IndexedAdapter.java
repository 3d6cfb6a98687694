package com.teldatra.medialibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Base of the library's list adapters: the rows' items and the letter index (sections and the
 * row each one starts at) that MediaLibrary builds, or none when both are null.
 */
abstract class IndexedAdapter extends BaseAdapter implements SectionIndexer {
	final Context context;
	private final Object[] items;
	private final String[] sections;
	private final int[] positions;

	IndexedAdapter(Context context, Object[] items, String[] sections, String[] positions) {
		this.context = context;
		this.items = items;
		this.sections = sections != null ? sections : new String[0];
		this.positions = new int[positions != null ? positions.length : 0];
		for (int i = 0; i < this.positions.length; i++) {
			this.positions[i] = Integer.parseInt(positions[i]);
		}
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** The row view to fill: the recycled one, or a new one from the layout. */
	View row(int layout, View convertView, ViewGroup parent) {
		return convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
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
