/*
 * Supplies the entries for one level of a cascading category spinner, filtered from a
 * CategoryTable by the item selected in the parent selector. rebuildItems reads the parent's
 * selected Category code and splits it into category, subcategory and rollup fields. It keeps the
 * matching table rows after a leading "..." placeholder whose code is 0, then notifies listeners.
 * getView and getDropDownView inflate spinner layouts and show the label at the given position.
 * The drop-down text is sized from the app's list font and indented more at level 0.
 */
package com.nortetec.elist;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

final class CategoryAdapter extends BaseAdapter {
	
	final YellowPagesCategorySelector selector;
	private Category items[];
	private CategoryTable table;

	CategoryAdapter(YellowPagesCategorySelector yellowpagesspinner, CategoryTable cTable) {
		super();
		selector = yellowpagesspinner;
		table = cTable;
		rebuildItems();
	}

	final void rebuildItems() {
		// -1 means there is no parent choice: either this is the top selector, or the parent still
		// shows its placeholder at index 0.
		int parentId = -1;
		int[] parentComponents;

		if(selector.parentSelector != null) {
			int indexOfParent = selector.parentSelector.getSelectedIndex();
			if(indexOfParent != 0)
				parentId = ((Category)selector.parentSelector.getItem(indexOfParent)).getCode();
		}

		// Splits the code into its 5-bit category, 7-bit subcategory and 4-bit rollup; for
		// example, 0x1830 gives 3, 3 and 0.
		parentComponents = new int[] { parentId >> 11 & 0x1f, parentId >> 4 & 0x7f, parentId & 0xf };	
		CategoryTable source = table;

		Vector vector = new Vector();
		vector.addElement(new Category(0, "..."));

		if(parentId == -1) {
			// Top-level rows are those whose lower 11 bits, the subcategory and rollup, are all
			// zero.
			for(int i = 0; i < source.count; i++) if((source.categories[i].getCode() & 0x7ff) == 0)
				vector.addElement(source.categories[i]);

		} else if (parentComponents[2] == 0) {
			int fromCat;
			int toCat;
			boolean addNonRolloups;
			// A parent with no subcategory lists its subcategories: codes from sub 1 to 127 of the
			// same category whose rollup is 0.
			if(parentComponents[1] == 0) {
				fromCat = CategoryTable.packCode(parentComponents[0], 1, 0);
				toCat = CategoryTable.packCode(parentComponents[0], 127, 0);
				addNonRolloups = true;
			} else {
				// A parent subcategory lists its rollups 1 to 15 within that subcategory, with no
				// rollup filter.
				fromCat = CategoryTable.packCode(parentComponents[0], parentComponents[1], 1);
				toCat = CategoryTable.packCode(parentComponents[0], parentComponents[1], 15);
				addNonRolloups = false;
			}

			for(int i = 0; i < source.count; i++) {
				int catCode = source.categories[i].getCode();
				if(catCode >= fromCat && catCode <= toCat && (!addNonRolloups || (catCode & 0xf) == 0))
					vector.addElement(source.categories[i]);
			}
		}
		// When the parent is itself a rollup, neither branch runs and only the placeholder is
		// listed.
		Category[] temp = new Category[vector.size()];

		vector.copyInto(temp);
		items = temp;
		notifyDataSetChanged();
	}

	public final int getCount() {
		return items == null ? 0 : items.length;
	}

	public final View getDropDownView(int position, View convertView, ViewGroup parent) {

		View view;
		if(convertView == null) 
			view = View.inflate(selector.getContext(), R.layout.sherlock_spinner_dropdown_item, null);
		else
			view = convertView;

		TextView textView = (TextView)view.findViewById(android.R.id.text1);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, smartlist.getListFontSize());
		// The row height is twice the text size in pixels, and the label is centred vertically
		// within it.
		textView.setHeight((int)(2.0f * textView.getTextSize()));
		textView.setGravity(Gravity.CENTER_VERTICAL);

		float f = selector.getResources().getDisplayMetrics().density;
		// Converts 10 or 5 dp of left padding to pixels, rounding by adding 0.5; for example,
		// density 2.0 gives 20 px at level 0.
		if(selector.level == 0)
			textView.setPadding((int)(10F * f + 0.5F), 0, 1, 0);
		else 
			textView.setPadding((int)(5F * f + 0.5F), 0, 1, 0);

		String curLabel = position < 0 || position > getCount() ? "" : items[position].label;
		textView.setText(curLabel);

		return textView;
	}

	public final Object getItem(int position) {
		return position >= 0 && position <= selector.getCount() ? items[position] : null;
	}

	public final long getItemId(int position) {
		return position < 0 || position > selector.getCount() ? 0L : (long)items[position].getCode();
	}

	public final View getView(int position, View inConvertView, ViewGroup parent) {
		View view;
		if(inConvertView == null)
			view = View.inflate(selector.getContext(), R.layout.sherlock_spinner_item, null);
		else
			view = inConvertView;

		TextView textView = (TextView)view.findViewById(android.R.id.text1);
		String curLabel = position >= 0 && position <= getCount() ? items[position].label: "";
		textView.setText(curLabel);

		return textView;
	}
}
