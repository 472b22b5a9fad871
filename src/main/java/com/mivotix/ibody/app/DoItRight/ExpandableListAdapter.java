/*
 * Feeds an ExpandableListView from a list of header texts and a map from each header text to its
 * entry texts. Group positions index the header list, and children are found by looking up the
 * header's text in the map. Rows are inflated once and then rebound through the recycled
 * convertView. A tapped entry writes its header and entry text into DoitsSubActivity's static
 * fields and then starts that activity.
 */
package com.mivotix.ibody.app.DoItRight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mivotix.ibody.app.R;

import java.util.HashMap;
import java.util.List;

/**
 * The guide's list: groups are the header texts, children the entry texts stored under each
 * header. Tapping an entry opens DoitsSubActivity for that header and entry.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context _context;
	/**
	 * The order of this list fixes the group positions. Every header must also be a key of
	 * _listDataChild, or the child lookups throw.
	 */
	private List<String> _listDataHeader; // header titles
	// entries per header title
	private HashMap<String, List<String>> _listDataChild;

	public ExpandableListAdapter(Context context, List<String> listDataHeader,
			HashMap<String, List<String>> listChildData) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// The lookup goes from position to header text to entry list. With headers [A, B], group 1
		// and child 2 read _listDataChild.get("B").get(2).
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, unique only within one group, which is why hasStableIds returns
		// false.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final String childText = (String) getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_item_doits_details, null);
		}

		// The cast needs list_item_doits_details to have a TextView as its root view.
		TextView txtListChild = (TextView) convertView;
		txtListChild.setText(childText);

		// DoitsSubActivity reads the header and entry texts from its static fields, so they are
		// set before startActivity.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(_context, DoitsSubActivity.class);
				// The listener is set again on every bind, so a recycled row opens the entry it
				// shows now, not the one it was first created for.
				DoitsSubActivity.actDoitGroup = _listDataHeader.get(groupPosition);
				DoitsSubActivity.actDoitSubGroup = childText;
				_context.startActivity(i);
			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_item_doits_group, null);
		}

		// list_item_doits_group must hold a TextView with id tv_wg_header. The bold style is
		// applied again on each bind.
		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.tv_wg_header);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText(headerTitle);

		// As in the other lists, every group is shown expanded.
		((ExpandableListView) parent).expandGroup(groupPosition);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
