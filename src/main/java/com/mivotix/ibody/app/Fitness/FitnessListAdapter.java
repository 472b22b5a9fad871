/*
 * Binds fitness entries, grouped under header titles, to an expandable list: each group row shows
 * its title in bold and expands itself, and each child row shows one entry's day, weekday, sport,
 * calories, time, comment and two value columns. In the ATTRAC version the two columns are fixed
 * to length and pace; otherwise they are the first two marked fields of the entry's sport
 * definition. Tapping a child row passes that entry and the owning activity to FitnessEditActivity
 * through its static fields, then starts it. Every child lookup goes through the header list,
 * whose titles key the child map.
 */
package com.mivotix.ibody.app.Fitness;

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
import com.mivotix.ibody.app.Sports.OneSport;

import java.util.HashMap;
import java.util.List;

public class FitnessListAdapter extends BaseExpandableListAdapter
{

    private Context _context;
    private List<String> _listDataHeader; // header titles
    // child data in format of header title, child title
    private HashMap<String, List<OneFitness>> _listDataChild;
    /**
     * Must be assigned by the owner after construction; each click passes it on to
     * FitnessEditActivity.fa, so an unset field passes null.
     */
    public FitnessActivity fa;
    /**
     * Shared by all rows and cleared before each row's columns are chosen, so a row that fills
     * fewer than two slots shows an empty header for each unfilled slot.
     */
    private String sContentHeader1;
    private String sContentHeader2;

    /**
     * Keeps the caller's list and map themselves rather than copies, so later changes to them are
     * read by the next adapter call.
     */
    public FitnessListAdapter(Context context, List<String> listDataHeader,
                              HashMap<String, List<OneFitness>> listChildData)
    {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon)
    {
        // The group's title is the map key, so every header must have a list in the map, and two
        // groups with the same title share one list.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Ids are plain positions and repeat across groups, which fits hasStableIds returning
        // false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent)
    {

        // Re-read by position on every bind, so the row always reflects the current contents of
        // the map.
        final OneFitness oN = (OneFitness) getChild(groupPosition, childPosition);
        // An empty string marks a slot as free; the column loop below fills the first free slot it
        // finds.
        String content1 = "";
        String content2 = "";

        // Reuses a recycled row when given one; every text view below is rewritten, so no value
        // from the old row survives.
        if (convertView == null)
        {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item_fitness_details, null);
        }
        if(oN != null)
        {

            // Spaltenbelegung je nach App-Version
            if (Global.vVersion == Global.VERSION.ATTRAC)
            {
                // Standardspalten
                sContentHeader1 = _context.getString(R.string.Strecke);
                sContentHeader2 = _context.getString(R.string.Speed);

                content1 = oN.getLengthConverted();
                content2 = oN.getPaceConverted();
            }
            else
            {
                // Fields are separated by '^', and each field's parts by '|'; part 0 is compared
                // with GRAPHICMODES ordinals and part 2 is the shown flag.
                String[] spalten = oN.getSportAsOneSport().strEntryFields.split("\\^");
                if(spalten.length > 0)
                {
                    content1 = "";
                    content2 = "";
                    sContentHeader1 = "";
                    sContentHeader2 = "";
                    // Nur die markierten Spalten werden angezeigt
                    for (String temp : spalten)
                    {
                        String[] details = temp.split("\\|");
                        // Only fields flagged 1 are considered, and calories and time are skipped
                        // because they have their own text views below. Example: with four fields
                        // flagged 1, 0, 1, 1 (none of them calories or time), the first fills slot
                        // 1, the second is skipped, the third fills slot 2 and the fourth is
                        // dropped because both slots are taken.
                        if (Short.parseShort(details[2]) == 1
                                && Integer.parseInt(details[0].toString()) != Constants.GRAPHICMODES.GR_FITNESS_CALORIES.ordinal()
                                && Integer.parseInt(details[0].toString()) != Constants.GRAPHICMODES.GR_FITNESS_TIME.ordinal())
                        {
                            // All-HF and average-HF fields both show the average heart rate under
                            // the Puls header.
                            if (Integer.parseInt(details[0].toString()) == Constants.GRAPHICMODES.GR_FITNESS_ALLHF.ordinal())
                            {
                                // A slot counts as free while its content is empty, so a getter
                                // that returns "" leaves the slot open and the next marked field
                                // takes it, overwriting the header.
                                if (content1.equals(""))
                                {
                                    sContentHeader1 = _context.getString(R.string.Puls);
                                    content1 = oN.getAvgHFConverted();
                                }
                                else if (content2.equals(""))
                                {
                                    sContentHeader2 = _context.getString(R.string.Puls);
                                    content2 = oN.getAvgHFConverted();
                                }
                            }
                            else if (Integer.parseInt(details[0].toString()) == Constants.GRAPHICMODES.GR_FITNESS_AVGHF.ordinal())
                            {
                                if (content1.equals(""))
                                {
                                    sContentHeader1 = _context.getString(R.string.Puls);
                                    content1 = oN.getAvgHFConverted();
                                }
                                else if (content2.equals(""))
                                {
                                    sContentHeader2 = _context.getString(R.string.Puls);
                                    content2 = oN.getAvgHFConverted();
                                }
                            }
                            else if (Integer.parseInt(details[0].toString()) == Constants.GRAPHICMODES.GR_FITNESS_HEIGHTDIFF.ordinal())
                            {
                                if (content1.equals(""))
                                {
                                    sContentHeader1 = _context.getString(R.string.Hoehendifferenz);
                                    content1 = oN.getHeightConverted();
                                }
                                else if (content2.equals(""))
                                {
                                    sContentHeader2 = _context.getString(R.string.Hoehendifferenz);
                                    content2 = oN.getHeightConverted();
                                }
                            }
                            else if (Integer.parseInt(details[0].toString()) == Constants.GRAPHICMODES.GR_FITNESS_KIND.ordinal())
                            {
                                if (content1.equals(""))
                                {
                                    sContentHeader1 = _context.getString(R.string.Trainingsart);
                                    content1 = oN.getOptKind();
                                }
                                else if (content2.equals(""))
                                {
                                    sContentHeader2 = _context.getString(R.string.Trainingsart);
                                    content2 = oN.getOptKind();
                                }
                            }
                            else if (Integer.parseInt(details[0].toString()) == Constants.GRAPHICMODES.GR_FITNESS_MAXHF.ordinal())
                            {
                                if (content1.equals(""))
                                {
                                    sContentHeader1 = _context.getString(R.string.MaxHF);
                                    content1 = oN.getMaxHFConverted();
                                }
                                else if (content2.equals(""))
                                {
                                    sContentHeader2 = _context.getString(R.string.MaxHF);
                                    content2 = oN.getMaxHFConverted();
                                }
                            }
                            else if (Integer.parseInt(details[0].toString()) == Constants.GRAPHICMODES.GR_FITNESS_LENGTH.ordinal())
                            {
                                // Unlike the ATTRAC branch, this uses the Laenge header for the
                                // same length value.
                                if (content1.equals(""))
                                {
                                    sContentHeader1 = _context.getString(R.string.Laenge);
                                    content1 = oN.getLengthConverted();
                                }
                                else if (content2.equals(""))
                                {
                                    sContentHeader2 = _context.getString(R.string.Laenge);
                                    content2 = oN.getLengthConverted();
                                }
                            }
                            else if (Integer.parseInt(details[0].toString()) == Constants.GRAPHICMODES.GR_FITNESS_MAXSPEED.ordinal())
                            {
                                if (content1.equals(""))
                                {
                                    sContentHeader1 = _context.getString(R.string.MaxGeschwindigkeit);
                                    content1 = oN.getMaxSpeedConverted();
                                }
                                else if (content2.equals(""))
                                {
                                    sContentHeader2 = _context.getString(R.string.MaxGeschwindigkeit);
                                    content2 = oN.getMaxSpeedConverted();
                                }
                            }
                            else if (Integer.parseInt(details[0].toString()) == Constants.GRAPHICMODES.GR_FITNESS_SPEED.ordinal())
                            {
                                // The speed field is shown as pace under the Pace header, not as a
                                // speed value.
                                if (content1.equals(""))
                                {
                                    sContentHeader1 = _context.getString(R.string.Pace);
                                    content1 = oN.getPaceConverted();
                                }
                                else if (content2.equals(""))
                                {
                                    sContentHeader2 = _context.getString(R.string.Pace);
                                    content2 = oN.getPaceConverted();
                                }
                            }
                            else if (Integer.parseInt(details[0].toString()) == Constants.GRAPHICMODES.GR_FITNESS_STEPS.ordinal())
                            {
                                if (content1.equals(""))
                                {
                                    sContentHeader1 = _context.getString(R.string.Schritte);
                                    content1 = oN.getStepsConverted();
                                }
                                else if (content2.equals(""))
                                {
                                    sContentHeader2 = _context.getString(R.string.Schritte);
                                    content2 = oN.getStepsConverted();
                                }
                            }
                            else if (Integer.parseInt(details[0].toString()) == Constants.GRAPHICMODES.GR_FITNESS_WATT.ordinal())
                            {
                                if (content1.equals(""))
                                {
                                    sContentHeader1 = _context.getString(R.string.Watt);
                                    content1 = oN.getWattConverted();
                                }
                                else if (content2.equals(""))
                                {
                                    sContentHeader2 = _context.getString(R.string.Watt);
                                    content2 = oN.getWattConverted();
                                }
                            }
                        }
                    }
                }
            }


            TextView tvDay = (TextView) convertView.findViewById(R.id.tvDay);
            tvDay.setText(oN.getDayAsString());
            // The color is set in both branches because a recycled row would otherwise keep the
            // color of the day it showed before.
            if (oN.getWeekDayAsInt() == 1)
                tvDay.setTextColor(tvDay.getResources().getColor(R.color.textcolor_red));
            else
                tvDay.setTextColor(tvDay.getResources().getColor(R.color.textcolor2));
            ((TextView) convertView.findViewById(R.id.tvWeekday)).setText(oN.getWeekDayAsString());
            // The sport name is only written outside the ATTRAC version; ATTRAC rows leave tvSport
            // as the layout or recycled row left it.
            if (Global.vVersion != Global.VERSION.ATTRAC)
            {
                OneSport tmpSport = oN.getSportAsOneSport();
                oN.setSportID(tmpSport.myid);
                if (tmpSport != null)
                    ((TextView) convertView.findViewById(R.id.tvSport)).setText(tmpSport.sportEntryName);
            }
            ((TextView) convertView.findViewById(R.id.tvCalories)).setText(String.format("%.0f kcal", oN.getCalories()));
            ((TextView) convertView.findViewById(R.id.tvCZeit)).setText(String.format("%s", oN.getTimeAsString()));
            ((TextView) convertView.findViewById(R.id.tvComment)).setText(oN.getComment());

            ((TextView) convertView.findViewById(R.id.tvHeader1)).setText(sContentHeader1);
            ((TextView) convertView.findViewById(R.id.tvContent1)).setText(content1);
            ((TextView) convertView.findViewById(R.id.tvHeader2)).setText(sContentHeader2);
            ((TextView) convertView.findViewById(R.id.tvContent2)).setText(content2);
        }

        // The listener is replaced on every bind so that a recycled row opens the entry at its new
        // position, not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(_context, FitnessEditActivity.class);
                // The entry is fetched from the map at click time using the captured positions,
                // not from oN.
                FitnessEditActivity.of = _listDataChild.get(_listDataHeader.get(groupPosition)).get(childPosition);
                FitnessEditActivity.fa = fa;
                // Both static fields must be set before this call, because the started activity
                // reads the entry and owner from them rather than from the intent.
                _context.startActivity(intent);
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Fails in the same way as getChild when a header has no list in the map.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        // The header list alone sets the group count; map keys with no matching header are never
        // shown.
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent)
    {
        // Group data is the header string itself, so the cast always holds.
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null)
        {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout parameters on the root of
            // list_item_fitness_group are not applied.
            convertView = infalInflater.inflate(R.layout.list_item_fitness_group,null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.tv_wg_header);
        // Bold is set on each bind rather than only at inflation; this has the same effect since
        // nothing else changes the typeface.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);
        ((ExpandableListView) parent).expandGroup(groupPosition);
        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Children must be selectable for the click listener set in getChildView to take effect.
        return true;
    }
}
