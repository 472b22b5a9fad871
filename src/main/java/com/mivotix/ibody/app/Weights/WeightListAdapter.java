/*
 * Feeds an ExpandableListView with weight entries grouped under string headers, where each header
 * title maps to its own list of OneWeight objects. Group rows show the header and expand
 * themselves. Child rows show one entry's weight, its change against the next entry in the same
 * group, the day and weekday, WHR, BMI, comment and two user-chosen extra measurements. The labels
 * for those two extra measurements are worked out once in the constructor from the entry-field
 * setting in Global.so, so a settings change needs a new adapter. Tapping a child row hands that
 * entry and the wa reference to WeightEditActivity through its static fields, then starts that
 * activity.
 */
package com.mivotix.ibody.app.Weights;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WeightListAdapter extends BaseExpandableListAdapter {

	private Context _context;
	private List<String> _listDataHeader; // header titles
	// weights per header title
	private HashMap<String, List<OneWeight>> _listDataChild;

    /**
     * Public and assigned by the owner after construction. It is only read in the click handler,
     * so whatever it holds when a row is tapped is what the edit screen receives.
     */
    public WeightsActivity wa;

    /**
     * Labels for the two custom content columns, chosen by setCustomHeader. They stay null when a
     * slot's kind has no matching label, and the same two labels are written into every child row.
     */
    private String sContentHeader1;
    private String sContentHeader2;

	public WeightListAdapter(Context context, List<String> listDataHeader,
			HashMap<String, List<OneWeight>> listChildData) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
        // Runs after the fields are assigned because it reads _context for the label strings.
        setCustomHeader();
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Finds the group's list by its header title, so every header in _listDataHeader needs an
		// entry in _listDataChild; a missing entry throws a NullPointerException here.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which fits hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// A row is inflated only when no recycled view is offered; the fields below are set again
		// on each call, so a reused row shows the current entry.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = infalInflater.inflate(R.layout.list_item_weights_details, null);
		}

        OneWeight oneWeightThis = (OneWeight) getChild(groupPosition,
                childPosition);
        // The difference is taken against the next child in the group. The last child has no such
        // neighbour, so its difference text is cleared.
        OneWeight oneWeightLast = null;
        if(!isLastChild)
        {
            oneWeightLast = (OneWeight) getChild(groupPosition, childPosition + 1);
        }

        if(oneWeightThis != null)
        {
            TextView t1 = (TextView)convertView.findViewById(R.id.tvWeight);
            t1.setText(oneWeightThis.getWeightConverted());

            TextView tvDiff = (TextView) convertView.findViewById(R.id.tvDiff);


            if(oneWeightLast != null) {
                float differenceWeight = 0.0f;
                // Only kilograms and pounds are handled; any other unit leaves the difference at
                // 0.0.
                if(Global.so.pWeightUnit == Constants.KG)
                {
                    // Each value is rounded to one decimal through a Locale.ENGLISH string, so the
                    // decimal point always parses back, and the difference matches the rounded
                    // values: 80.04 and 79.96 both become 80.0, giving 0.0 rather than 0.08.
                    float fWeight = Float.parseFloat(String.format(Locale.ENGLISH, "%.1f", oneWeightThis.getWeightvalueinKG()));
                    float fWeightLast = Float.parseFloat(String.format(Locale.ENGLISH, "%.1f", oneWeightLast.getWeightvalueinKG()));

                    differenceWeight = fWeight - fWeightLast;
                }
                else if(Global.so.pWeightUnit == Constants.POUND)
                {

                    float fWeight = Float.parseFloat(String.format(Locale.ENGLISH, "%.1f", oneWeightThis.getWeightvalueinPound()));
                    float fWeightLast = Float.parseFloat(String.format(Locale.ENGLISH, "%.1f", oneWeightLast.getWeightvalueinPound()));

                    differenceWeight = fWeight - fWeightLast;
                }
                Resources resources = convertView.getResources();
                // This format uses the default locale, so the shown difference may use a comma,
                // e.g. the Diff label followed by -0,4.
                tvDiff.setText(String.format("%s %.1f", resources.getString(R.string.Diff), differenceWeight));
            }
            else
            {
                tvDiff.setText("");
            }

            TextView tvDay = (TextView) convertView.findViewById(R.id.tvDay);
            tvDay.setText(oneWeightThis.getDayAsString());
            // make the weekday red as Sunday
            if(oneWeightThis.getWeekDayAsInt() == 1)
            {
                tvDay.setTextColor(tvDay.getResources().getColor(R.color.textcolor_red));
            }
            else
            {
                tvDay.setTextColor(tvDay.getResources().getColor(R.color.textcolor2));
            }
            TextView tvWeekday = (TextView) convertView.findViewById(R.id.tvWeekday);
            tvWeekday.setText(oneWeightThis.getWeekDayAsString());

            LinearLayout llWHR = (LinearLayout) convertView.findViewById(R.id.llWHR);
            // A WHR of 0.0 hides the container with INVISIBLE, which keeps its space in the
            // layout; the null check covers layouts where findViewById finds no such id.
            if(llWHR != null)
            {
                if(oneWeightThis.getWHRAsDouble() == 0.0)
                {
                    llWHR.setVisibility(View.INVISIBLE);
                }
                else
                {
                    llWHR.setVisibility(View.VISIBLE);
                }
            }
            TextView tvWHR = (TextView) convertView.findViewById(R.id.tvWHRContent);
            tvWHR.setText(oneWeightThis.getWHRAsString());
            tvWHR.setTextColor(oneWeightThis.getWHRColorAsInt());

            LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.llBMI);
            if(linearLayout != null)
            {
                if(oneWeightThis.getBmiAsDouble() == 0.0)
                {
                    linearLayout.setVisibility(View.INVISIBLE);
                }
                else
                {
                    linearLayout.setVisibility(View.VISIBLE);
                }
            }
            TextView tvBMI = (TextView) convertView.findViewById(R.id.tvBMIContent);
            tvBMI.setText(oneWeightThis.getBMIAsString());
            tvBMI.setTextColor(oneWeightThis.getBMIColorAsInt());

            TextView tvComment = (TextView) convertView.findViewById(R.id.tvComment);
            // Guarded because findViewById returns null when the inflated layout has no view with
            // this id.
            if(tvComment != null)
            {
                tvComment.setText(oneWeightThis.getComment());
            }

            // Custom Header
            TextView tvHeader1 = (TextView)convertView.findViewById(R.id.tvHeader1);
            // The labels are the same for every row, while the contents are read per entry with
            // slot numbers 1 and 2 matching the two labels.
            tvHeader1.setText(sContentHeader1);
            TextView tvContent1= (TextView) convertView.findViewById(R.id.tvContent1);
            tvContent1.setText(oneWeightThis.getCustomContent((short)1));
            TextView tvHeader2 = (TextView)convertView.findViewById(R.id.tvHeader2);
            tvHeader2.setText(sContentHeader2);
            TextView tvContent2 = (TextView) convertView.findViewById(R.id.tvContent2);
            tvContent2.setText(oneWeightThis.getCustomContent((short)2));
        }


        // set on click listners
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(_context, WeightEditActivity.class);

                // The entry and wa go to the edit screen through static fields rather than Intent
                // extras. They are assigned before startActivity so they are in place when the
                // activity starts.
                WeightEditActivity.ow = _listDataChild.get(_listDataHeader.get(groupPosition)).get(childPosition);
                WeightEditActivity.wa = wa;
                _context.startActivity(i);
            }
        });


		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Uses the same lookup as getChild, so each header again needs a list in _listDataChild.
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
			convertView = infalInflater.inflate(R.layout.list_item_weights_group, null);
		}

		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.tv_wg_header);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText(headerTitle);

        // The parent is cast to ExpandableListView, which throws a ClassCastException for any
        // other parent. The group is expanded each time its header is drawn, so a collapsed group
        // opens again on the next redraw.
        ExpandableListView elv = (ExpandableListView)parent;
        elv.expandGroup(groupPosition);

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


    private void setCustomHeader()
    {

        // Each line of the setting describes one entry field as pipe-separated values. The first
        // value is a GRAPHICMODES ordinal, and only lines whose third value is 1 are picked. An
        // empty setting yields one empty string, which is skipped, so both labels stay null.
        String[] strarray = Global.so.pWeightentryfields.split("\n");
        // 0 marks a slot that has not been chosen yet while scanning.
        short sCustomKind1 = 0;
        short sCustomKind2 = 0;

        for (short index = 0; index < strarray.length; index++) {
            String s = strarray[index];
            // i.e 7|0|1
            String[] strOneElement = s.split("\\|");
            if(strOneElement.length == 0 || strOneElement[0].isEmpty())
            {
                continue;
            }
            // Weight, BMI and WHR already have their own views in the row, so they never fill a
            // custom slot.
            if(Integer.parseInt(strOneElement[0].toString()) == Constants.GRAPHICMODES.GR_WEIGHT_WEIGHT.ordinal())
            {
                continue;
            }
            else if(Integer.parseInt(strOneElement[0].toString()) == Constants.GRAPHICMODES.GR_WEIGHT_BMI.ordinal())
            {
                // BMI is not used as custom element
                continue;
            }
            else if(Integer.parseInt(strOneElement[0].toString()) == Constants.GRAPHICMODES.GR_WEIGHT_WHR.ordinal())
            {
                // WHR is not used as custom element
                continue;
            }

            if(sCustomKind1 == 0)
            {
                if(Short.parseShort(strOneElement[2]) == 1) {
                    sCustomKind1 = Short.parseShort(strOneElement[0].toString());
                }
            }
            else
            {
                if(sCustomKind2 != 0)
                {
                    break;
                }
                if(Short.parseShort(strOneElement[2]) == 1) {
                    sCustomKind2 = Short.parseShort(strOneElement[0].toString());
                }
            }
        }

        // Maps each slot's kind to its label string. Both chains list the same kinds, and kind 0
        // or any unlisted kind leaves the label null.
        if(sCustomKind1 == Constants.GRAPHICMODES.GR_WEIGHT_FAT.ordinal())
        {
            sContentHeader1 = _context.getString(R.string.Fettanteil);
        }
        else if(sCustomKind1 == Constants.GRAPHICMODES.GR_WEIGHT_WATER.ordinal())
        {
            sContentHeader1 = _context.getString(R.string.Wasseranteil);
        }
        else if(sCustomKind1 == Constants.GRAPHICMODES.GR_WEIGHT_MUSCLES.ordinal())
        {
            sContentHeader1 = _context.getString(R.string.Muskelanteil);
        }
        else if(sCustomKind1 == Constants.GRAPHICMODES.GR_WEIGHT_BONES.ordinal())
        {
            sContentHeader1 = _context.getString(R.string.Knochenanteil);
        }
        else if(sCustomKind1 == Constants.GRAPHICMODES.GR_WEIGHT_WAIST.ordinal())
        {
            sContentHeader1 = _context.getString(R.string.Taillenumfang);
        }
        else if(sCustomKind1 == Constants.GRAPHICMODES.GR_WEIGHT_HIP.ordinal())
        {
            sContentHeader1 = _context.getString(R.string.Hueftumfang);
        }
        else if(sCustomKind1 == Constants.GRAPHICMODES.GR_WEIGHT_ARM.ordinal())
        {
            sContentHeader1 = _context.getString(R.string.Oberarmumfang);
        }
        else if(sCustomKind1 == Constants.GRAPHICMODES.GR_WEIGHT_LEG.ordinal())
        {
            sContentHeader1 = _context.getString(R.string.Oberschenkelumfang);
        }
        else if(sCustomKind1 == Constants.GRAPHICMODES.GR_WEIGHT_BREAST.ordinal())
        {
            sContentHeader1 = _context.getString(R.string.Brustumfang);
        }

        if(sCustomKind2 == Constants.GRAPHICMODES.GR_WEIGHT_FAT.ordinal())
        {
            sContentHeader2 = _context.getString(R.string.Fettanteil);
        }
        else if(sCustomKind2 == Constants.GRAPHICMODES.GR_WEIGHT_WATER.ordinal())
        {
            sContentHeader2 = _context.getString(R.string.Wasseranteil);
        }
        else if(sCustomKind2 == Constants.GRAPHICMODES.GR_WEIGHT_MUSCLES.ordinal())
        {
            sContentHeader2 = _context.getString(R.string.Muskelanteil);
        }
        else if(sCustomKind2 == Constants.GRAPHICMODES.GR_WEIGHT_BONES.ordinal())
        {
            sContentHeader2 = _context.getString(R.string.Knochenanteil);
        }
        else if(sCustomKind2 == Constants.GRAPHICMODES.GR_WEIGHT_WAIST.ordinal())
        {
            sContentHeader2= _context.getString(R.string.Taillenumfang);
        }
        else if(sCustomKind2 == Constants.GRAPHICMODES.GR_WEIGHT_HIP.ordinal())
        {
            sContentHeader2 = _context.getString(R.string.Hueftumfang);
        }
        else if(sCustomKind2 == Constants.GRAPHICMODES.GR_WEIGHT_ARM.ordinal())
        {
            sContentHeader2 = _context.getString(R.string.Oberarmumfang);
        }
        else if(sCustomKind2 == Constants.GRAPHICMODES.GR_WEIGHT_LEG.ordinal())
        {
            sContentHeader2 = _context.getString(R.string.Oberschenkelumfang);
        }
        else if(sCustomKind2 == Constants.GRAPHICMODES.GR_WEIGHT_BREAST.ordinal())
        {
            sContentHeader2 = _context.getString(R.string.Brustumfang);
        }

    }
}
