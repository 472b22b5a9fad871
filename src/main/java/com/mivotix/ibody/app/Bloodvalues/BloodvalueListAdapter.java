/*
 * Feeds an expandable list of blood value entries in which each header string is a group whose
 * children are the OneBloodValue entries stored under that string in the map. Child rows show day,
 * weekday, blood pressure, an optional amplitude, a comment and two extra columns. The captions
 * for those two columns are chosen once in the constructor from the field settings in
 * Global.so.pBloodentryfields. OneBloodValue.getCustomContent picks its values from the same
 * settings, so captions and values line up. Tapping a row passes the entry and the public ba field
 * to BloodvalueEditActivity through static fields, then starts that activity.
 */
package com.mivotix.ibody.app.Bloodvalues;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;

import java.util.HashMap;
import java.util.List;

// Class for creating elements used by bloodvaluesListView

public class BloodvalueListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader;
    /**
     * Keyed by the header strings, and every string in _listDataHeader must be a key here, or
     * getChild and getChildrenCount get null back from get and throw a NullPointerException.
     */
    private HashMap<String, List<OneBloodValue>> _listDataChild;
    /**
     * Captions for the two extra columns, set only by setCustomHeader; a caption stays null when
     * no field is chosen for its column.
     */
    private String sContentHeader1, sContentHeader2;


    public BloodvalueListAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<OneBloodValue>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        // The captions are computed once here, so later changes to Global.so.pBloodentryfields
        // show up only in a newly built adapter.
        setCustomHeader();
    }
    /**
     * Set by the owner after construction and handed to BloodvalueEditActivity on a tap; if it is
     * never assigned, null is passed on.
     */
    public BloodvaluesActivity ba;

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Two lookups, first the header string for the group, then that header's list;
        // getChildView uses this and casts the result to OneBloodValue.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        View v = convertView;
        // Final copies so the click listener created below can read the positions this row was
        // bound with.
        final int gPos = groupPosition;
        final int cPos = childPosition;
        // convertView is a recycled row when not null, so every label below is set again on each
        // call rather than only on inflation.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_bloodvalues_details, null);
        }

        OneBloodValue childText = (OneBloodValue) getChild(groupPosition, childPosition);

        if (childText != null) {
            //here the label is prepared
            TextView txtDay = (TextView)v.findViewById(R.id.tvDay);
            txtDay.setText(childText.getDayAsString());
            //set day color to red for sundays
            if (childText.getWeekDayAsInt()==1)
                txtDay.setTextColor(txtDay.getResources().getColor(R.color.textcolor_red));
            else
                txtDay.setTextColor(txtDay.getResources().getColor(R.color.textcolor2));

            TextView txtWeekday = (TextView)v.findViewById(R.id.tvWeekday);
            txtWeekday.setText(childText.getWeekDayAsString());

            TextView txtBlutdruck = (TextView)v.findViewById(R.id.tvBlutdruck);
            txtBlutdruck.setText(childText.getBlutdruckConverted());

            TextView txtDiff = (TextView)v.findViewById(R.id.tvDiff);
            // The amplitude (systolic minus diastolic) is written only when that field is enabled
            // in Global.ab.
            if (Global.ab.isFieldEnabled(Constants.GRAPHICMODES.GR_BODY_VALUES_AMPLI.ordinal()))
                txtDiff.setText(childText.getAmpliConverted());

            TextView txtComment = (TextView)v.findViewById(R.id.tvComment);
            txtComment.setText(childText.getComment());

            TextView txtHeader1 = (TextView)v.findViewById(R.id.tvHeader1);
            txtHeader1.setText(sContentHeader1);
            TextView txtContent1 = (TextView)v.findViewById(R.id.tvContent1);
            // getCustomContent rescans the field settings on every call, so each row parses them
            // twice, once for each column.
            txtContent1.setText(childText.getCustomContent((short) 1));

            TextView txtHeader2 = (TextView)v.findViewById(R.id.tvHeader2);
            txtHeader2.setText(sContentHeader2);
            TextView txtContent2 = (TextView)v.findViewById(R.id.tvContent2);
            txtContent2.setText(childText.getCustomContent((short) 2));
        }

        // show details on click
        v.setOnClickListener(new View.OnClickListener() {
                             @Override
                             public void onClick(View v) {
                                 // A new listener is set on every bind, so a recycled row opens
                                 // the entry at its current position. The entry and ba go into
                                 // static fields of BloodvalueEditActivity before startActivity,
                                 // because that activity reads them from there rather than from
                                 // the Intent.
                                 Intent i = new Intent(_context, BloodvalueEditActivity.class);

                                 // pass selected bloodvalue on to details activity
                                 BloodvalueEditActivity.ob = _listDataChild.get(_listDataHeader.get(gPos)).get(cPos);
                                 BloodvalueEditActivity.wa = ba;
                                 _context.startActivity(i);
                             }
                         }
        );
        return v;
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
        // Position used as id; see hasStableIds.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item_bloodvalues_group, null);
        }

        // The group layout must contain tv_wg_header, and the header string is shown in bold.
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.tv_wg_header);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);
        ((ExpandableListView)parent).expandGroup(groupPosition);

        // The expandGroup call just before this return expands the group on every bind, so groups
        // are shown opened; parent must be an ExpandableListView or the cast throws a
        // ClassCastException.
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because child and group ids are positions, not values tied to the entries.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Picks the first two settings lines that are not systolic, diastolic or amplitude and whose
     * third part is 1. Their ids become sField1 and sField2, and each id is then mapped to a
     * string resource. Example: lines for pulse with flag 0, temperature with flag 1 and HDL with
     * flag 1 give the Koerpertemperatur caption for column 1 and the HDL_Cholesterin caption for
     * column 2.
     */
    private void setCustomHeader() {
        short sField1=0, sField2=0;
        // One setting per line, with parts separated by '|'; the first part is the field id as a
        // GRAPHICMODES ordinal and the third is the list-display flag.
        String[] allFields = Global.so.pBloodentryfields.split("\n");

        // determine fields that are assigned to be displayed in the list view
        for (short i=0; i<allFields.length; i++) {
            String[] Fields = allFields[i].split("\\|");
            // split drops trailing empty parts, so only a line made up of separators alone yields
            // length 0 and is skipped. An empty line gives one empty part, and parseInt then
            // throws a NumberFormatException.
            if (Fields.length > 0)
            {
                //skip blood pressure fields, they are shown separately
                if (Integer.parseInt(Fields[0].toString()) == Constants.GRAPHICMODES.GR_BODY_VALUES_SYSTOL.ordinal());
                else if  (Integer.parseInt(Fields[0]) ==  Constants.GRAPHICMODES.GR_BODY_VALUES_DIASTOL.ordinal());
                else if  (Integer.parseInt(Fields[0]) ==  Constants.GRAPHICMODES.GR_BODY_VALUES_AMPLI.ordinal());
                else {
                    // 0 means not chosen yet, so the column stays open until a line with flag 1
                    // arrives. A non-pressure line with fewer than three parts throws an
                    // ArrayIndexOutOfBoundsException. Once both ids are set, the next non-pressure
                    // line ends the loop.
                    if (sField1 == 0) {
                        if (Short.parseShort(Fields[2])==1)
                            sField1 = Short.parseShort(Fields[0]);
                    } else if (sField2 ==0) {
                        if (Short.parseShort(Fields[2])==1)
                            sField2 = Short.parseShort(Fields[0]);
                    }
                    else
                        break;
                }
            }
        }
        //calculate header names
        if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_CHOLESTEROL.ordinal())
            sContentHeader1 = _context.getString(R.string.Gesamtcholesterin);
        else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_DIASTOL.ordinal())
            sContentHeader1 = _context.getString(R.string.Diastolisch);
        else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_SYSTOL.ordinal())
            sContentHeader1 = _context.getString(R.string.Systolisch);
        else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_BLOODSUGAR.ordinal())
            sContentHeader1 = _context.getString(R.string.Blutzucker);
        else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_LDL.ordinal())
            sContentHeader1 = _context.getString(R.string.LDL_Cholesterin);
        else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_HDL.ordinal())
            sContentHeader1 = _context.getString(R.string.HDL_Cholesterin);
        else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_LACTATE.ordinal())
            sContentHeader1 = _context.getString(R.string.Laktat);
        else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_PULSE.ordinal())
            sContentHeader1 = _context.getString(R.string.Puls);
        else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_TEMPERATURE.ordinal())
            sContentHeader1 = _context.getString(R.string.Koerpertemperatur);
        else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_SO2.ordinal())
            sContentHeader1 = _context.getString(R.string.Sauerstoffsaettigung);
        else if (sField1 == Constants.GRAPHICMODES.GR_BODY_VALUES_TRIGLYCERIDES.ordinal())
            sContentHeader1 = _context.getString(R.string.Triglyceride);

        // Same mapping for the second column; if sField2 is 0 or matches none of these ids,
        // sContentHeader2 stays null.
        if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_CHOLESTEROL.ordinal())
            sContentHeader2 = _context.getString(R.string.Gesamtcholesterin);
        else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_DIASTOL.ordinal())
            sContentHeader2 = _context.getString(R.string.Diastolisch);
        else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_SYSTOL.ordinal())
            sContentHeader2 = _context.getString(R.string.Systolisch);
        else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_BLOODSUGAR.ordinal())
            sContentHeader2 = _context.getString(R.string.Blutzucker);
        else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_LDL.ordinal())
            sContentHeader2 = _context.getString(R.string.LDL_Cholesterin);
        else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_HDL.ordinal())
            sContentHeader2 = _context.getString(R.string.HDL_Cholesterin);
        else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_LACTATE.ordinal())
            sContentHeader2 = _context.getString(R.string.Laktat);
        else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_PULSE.ordinal())
            sContentHeader2 = _context.getString(R.string.Puls);
        else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_TEMPERATURE.ordinal())
            sContentHeader2 = _context.getString(R.string.Koerpertemperatur);
        else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_SO2.ordinal())
            sContentHeader2 = _context.getString(R.string.Sauerstoffsaettigung);
        else if (sField2 == Constants.GRAPHICMODES.GR_BODY_VALUES_TRIGLYCERIDES.ordinal())
            sContentHeader2 = _context.getString(R.string.Triglyceride);
    }
}
