/*
 * Holds one workout entry and turns its stored values into the units and strings the screens show.
 * The date is kept as seconds since the epoch, length in kilometres, time in seconds, heights in
 * metres and max speed in km/h. Every other unit is computed on read and converted back on write.
 * The unit choice comes from Global.so.pUnits and from the sport's mes_unit, where the sport is
 * looked up through Global.as by sport_id on each call. Calories are recomputed from the newest
 * weight in Global.aw. The track is kept as text lines of "lon,lat,0" that feed both the KML
 * export and the map points.
 */
package com.mivotix.ibody.app.Fitness;

import com.google.android.gms.maps.model.LatLng;
import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.Sports.OneSport;
import com.mivotix.ibody.app.Weights.OneWeight;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OneFitness {

	private String myid;
	/**
	 * Boxed, so getUsernumber unboxes it and throws NullPointerException until setUsernumber has
	 * been called.
	 */
	private Short usernumber;

	/**
	 * Seconds since the epoch, possibly with a fraction; every date reader multiplies by 1000 to
	 * get milliseconds.
	 */
	private double tidate;
	private double length;
	/**
	 * Duration in seconds; the pace, calorie and time-string methods all derive their values from
	 * it.
	 */
	private double time;
	private double heights; // Height in meters up
	private double calories; // calculated using sports calories, newest user
								// weight and time
	private double intensity = 1;
	private double steps;
	private double maxspeed; // max speed always in km/hr! converts if necessary
								// depending on presentation ;-)
	private double watt;
	private double avghf;
	private double maxhf;
	private double bikecadence; // rpm of bike
	private double cek;
	/**
	 * Newline-separated track points, one "lon,lat,0" per line, as read by getKMLDataForExport and
	 * getKMLAsRoutePoints.
	 */
	private String kmldata;
	private String opt_shoes;
	private String entrycomment;
	private String hfdata;
	private String sport_id;
	private String monthindate; // only to pass data!
	private String opt_kind; // string to pass data
	private String art; // string to pass data

	public OneFitness() {
	}

	public String getMyid() {
		return myid;
	}

	public void setMyid(String myid) {
		this.myid = myid;
	}

	public short getUsernumber() {
		return usernumber;
	}

	public void setUsernumber(short usernumber) {
		this.usernumber = usernumber;
	}

	public Integer getMyidAsInteger() {
		// Throws NumberFormatException when myid is null or not a decimal integer.
		return Integer.parseInt(myid);
	}

	public String getComment() {
		return entrycomment;
	}

	public void setComment(String comment) {
		this.entrycomment = comment;
	}

	public String getMonthindate() {
		// Derived from tidate on every call; the monthindate field is never read here.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMMM",
				Locale.getDefault());
		String foundDate = dateFormat.format(tidate * 1000);
		return foundDate;
	}

	public void setDate(Date ndate) {
		// Milliseconds are divided by 1000.0 so the fraction is kept: 1500 ms is stored as 1.5 s.
		this.tidate = ndate.getTime() / 1000.0;
	}

	public void setDateAsDouble(double indate) {
		this.tidate = indate;
	}

	public Date getDateAsDate() {
		Date foundDate = new Date();
		// The cast binds before the multiply, so fractional seconds are dropped: 1.5 becomes 1 and
		// then 1000 ms. getDateAsString, getWeekDayAsString and getWeekDayAsInt truncate the same
		// way.
		foundDate.setTime((long) tidate * 1000);
		return foundDate;
	}

	public double getDateAsDouble() {
		return tidate;
	}

	public String getDateAsString() {
		Date toDate = new Date();
		toDate.setTime((long) tidate * 1000);
		return toDate.toLocaleString();
	}

	public String getDateAsShortString() {
		DateFormat daf = DateFormat
				.getDateInstance(DateFormat.SHORT);
		return daf.format(tidate * 1000);
	}

	public String getDayAsString() {
		Locale locale = Locale.getDefault();
		SimpleDateFormat sdf = new SimpleDateFormat("d", locale);
		return sdf.format(tidate * 1000);
	}

	public String getWeekDayAsString() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis((long) tidate * 1000);
		Locale locale = Locale.getDefault();
		return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
	}

	public String getDateWithoutTimeAsString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		return sdf.format(tidate * 1000).toString();
	}

	public int getWeekDayAsInt() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis((long) tidate * 1000);
		// Calendar numbering runs from 1 for Sunday to 7 for Saturday, in the default time zone.
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	public double getLengthinMiles() {
		// Kilometres times Constants.KM_IN_MI; setLengthinMiles divides by the same constant, so
		// the two are inverses.
		return length * Constants.KM_IN_MI;
	}

	public String getLengthConverted() {
		if (Global.so.pUnits == Constants.METRIC) {
			return String.format("%.1f km", getLength());
		} else {
			return String.format("%.1f mi", getLengthinMiles());
		}
	}

	public void setLengthinMiles(double newlength) {
		// Writes only when the value differs from the current miles reading, so handing back what
		// getLengthinMiles returned leaves the stored kilometres exactly as they were.
		if (newlength != getLengthinMiles())
			this.length = newlength / Constants.KM_IN_MI;
	}

	public double getHeightsInMeter() {
		return this.heights;
	}

	public void setHeights(double indata) {
		this.heights = indata;
	}

	public double getHeightsinFoot() {
		return this.heights * Constants.M_IN_FT;
	}

	public void setHeightsinFoot(double newheight) {
		// Same guard as setLengthinMiles: the metres change only when the feet value differs from
		// the current one.
		if (newheight != getHeightsinFoot())
			this.heights = newheight / Constants.M_IN_FT;
	}

	public String getHeightConverted() {
		if (Global.so.pUnits == Constants.METRIC) {
			return String.format("%.0f m", getHeightsInMeter());
		} else {
			return String.format("%.0f ft", getHeightsinFoot());
		}
	}

	public String getMaxSpeedConverted() {
		// Returns "" when there is no sport, and also falls through to "" when mes_unit matches
		// none of the three pace kinds.
		if (getSportAsOneSport() == null)
			return "";
		if (Global.so.pUnits == Constants.METRIC) {
			// mes_unit picks the quantity and pUnits picks the system: PACE_KM_H maps to km/h or
			// mi/h, PACE_M_S to m/s or ft/s, and PACE_MIN_KM to min/km or min/mi.
			if (getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_KM_H) {
				return String.format("%.1f km/h", getMaxSpeedinKM_H());
			} else if (getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_M_S) {
				return String.format("%.1f m/s", getMaxSpeedinM_S());
			} else if (getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_MIN_KM) {
				return String.format("%.1f min/km", getMaxSpeedinMIN_KM());
			}
		} else {
			if (getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_KM_H) {
				return String.format("%.1f mi/h", getMaxSpeedinMI_H());
			} else if (getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_M_S) {
				return String.format("%.1f ft/s", getMaxSpeedinFT_S());
			} else if (getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_MIN_KM) {
				return String.format("%.1f min/mi", getMaxSpeedinMIN_MI());
			}
		}
		return "";
	}

	public double getMaxSpeedinKM_H() {
		// Infinite speeds read as 0 here, while getMaxSpeed returns the raw value.
		if (maxspeed == Double.POSITIVE_INFINITY
				|| maxspeed == Double.NEGATIVE_INFINITY) {
			return 0;
		}
		return maxspeed;
	}

	public void setMaxSpeedinKM_H(double newspeed) {
		if (newspeed != this.maxspeed)
			this.maxspeed = newspeed;
	}

	public double getMaxSpeedinM_S() {
		// 0.2778 converts km/h to m/s: 36 km/h gives about 10.0 m/s.
		return maxspeed * 0.2778;
	}

	public void setMaxSpeedinM_S(double newspeed) {
		if (newspeed != getMaxSpeedinM_S())
			this.maxspeed = newspeed / 0.2778;
	}

	public double getMaxSpeedinMIN_KM() {
		// Pace is the reciprocal of speed: 12 km/h gives 60 / 12 = 5 min/km. A zero speed yields 0
		// instead of a division by zero.
		if (maxspeed != 0)
			return 60 / maxspeed;
		return 0;
	}

	public void setMaxSpeedinMIN_KM(double newspeed) {
		// With newspeed 0 and a nonzero speed, 60 / 0 stores Infinity. When maxspeed is already 0,
		// the getter also returns 0, so the guard skips the write.
		if (newspeed != getMaxSpeedinMIN_KM())
			this.maxspeed = 60 / newspeed;
	}

	public double getMaxSpeedinMI_H() {
		if (maxspeed != 0)
			return maxspeed * Constants.KM_IN_MI;
		return 0;
	}

	public void setMaxSpeedinMI_H(double newspeed) {
		if (newspeed != getMaxSpeedinMI_H())
			this.maxspeed = newspeed / Constants.KM_IN_MI;
	}

	public double getMaxSpeedinFT_S() {
		if (maxspeed != 0)
			return maxspeed * 0.2778 * Constants.M_IN_FT;
		return 0;
	}

	public void setMaxSpeedinFT_S(double newspeed) {
		if (newspeed != getMaxSpeedinFT_S())
			this.maxspeed = newspeed / 0.2778 / Constants.M_IN_FT;
	}

	public double getMaxSpeedinMIN_MI() {
		if (maxspeed != 0)
			return (60 / maxspeed / Constants.KM_IN_MI);
		return 0;
	}

	public void setMaxSpeedinMIN_MI(double newspeed) {
		if (newspeed != getMaxSpeedinMIN_MI())
			this.maxspeed = 60 / newspeed / Constants.KM_IN_MI;
	}

	/*
	 * There are different pace possible: MinPerKM, MPerS, KMPerH
	 */
	public double getPaceinMin_KM() {
		// Time is in seconds and length in kilometres. For example, 1800 s over 5 km gives 6
		// min/km. Zero time or zero length returns 0.
		if (this.time > 0 && this.length != 0)
			return (this.time / 60 / this.length);
		else
			return 0;
	}

	public double getPaceinM_S() {
		// Kilometres are scaled to metres and divided by seconds: 5 km in 1800 s is about 2.78
		// m/s. A zero length simply gives 0.
		if (this.time > 0)
			return (this.length * 1000.0 / this.time);
		else
			return 0;
	}

	public double getPaceinKM_H() {
		// Seconds are turned into hours first: 5 km in 1800 s is 5 / 0.5 = 10 km/h.
		if (this.time > 0)
			return (this.length / (this.time / 3600));
		else
			return 0;
	}

	public double getPaceinMin_MI() {
		if (this.time > 0 && this.length != 0)
			return (this.time / 60 / getLengthinMiles());
		else
			return 0;
	}

	public double getPaceinFT_S() {
		// 3.2808399 is feet per metre, so this is getPaceinM_S in feet: 2.78 m/s is about 9.1
		// ft/s.
		if (this.time > 0)
			return (this.length * 1000.0 * 3.2808399 / this.time);
		else
			return 0;
	}

	public double getPaceinMI_H() {
		if (this.time > 0)
			return (getLengthinMiles() / (this.time / 3600));
		else
			return 0;
	}

	public String getPaceConverted() {
		// Same unit table as getMaxSpeedConverted, but the values are average pace from time and
		// length rather than maxspeed.
		if (getSportAsOneSport() == null)
			return "";
		if (Global.so.pUnits == Constants.METRIC) {
			if (getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_KM_H) {
				return String.format("%.1f km/h", getPaceinKM_H());
			} else if (getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_M_S) {
				return String.format("%.1f m/s", getPaceinM_S());
			} else if (getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_MIN_KM) {
				return String.format("%.1f min/km", getPaceinMin_KM());
			}
		} else {
			if (getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_KM_H) {
				return String.format("%.1f mi/h", getPaceinMI_H());
			} else if (getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_M_S) {
				return String.format("%.1f ft/s", getPaceinFT_S());
			} else if (getSportAsOneSport().mes_unit.shortValue() == Constants.PACE_MIN_KM) {
				return String.format("%.1f min/mi", getPaceinMin_MI());
			}
		}
		return "";
	}

	public double getAVGHF() {
		return avghf;
	}

	public String getAvgHFConverted() {
		return String.format("%.0f", avghf);
	}

	public void setAVGHF(double hfvalue) {
		this.avghf = hfvalue;
	}

	public double getBikeCadence() {
		return bikecadence;
	}

	public void setBikecadence(double newvalue) {
		this.bikecadence = newvalue;
	}

	/**
	 * Reading calories may write both intensity and calories, so this getter changes state.
	 */
	public double getCalories() {
		if (this.intensity == 0)
			this.intensity = 1; // must not be 0(!)
		// When a weight and the sport exist, the stored calories are overwritten on every call.
		// Otherwise, the last stored or set value is returned.
		OneWeight ow = Global.aw.getNewestWeight();
		if (ow != null && this.getSportAsOneSport() != null) {
			// The sport's rate for the weight and intensity is divided by 15 and multiplied by
			// minutes: a rate of 150 over 1800 s gives 150 / 15 × 30 = 300.
			calories = (this.getSportAsOneSport().getCalories(
					ow.getWeightvalueinKG(), intensity) / 15.0f) * (time / 60);
			// Negative results are clamped to 0 before being stored.
			if (calories < 0)
				calories = 0;
		}
		return calories;
	}

	public void setCalories(double newvalue) {
		this.calories = newvalue;
	}

	public double getCEK() {
		return cek;
	}

	public void setCEK(double newvalue) {
		this.cek = newvalue;
	}

	public String getHFData() {
		return hfdata;
	}

	public void setHFData(String newdata) {
		this.hfdata = newdata;
	}

	public double getIntensity() {
		return intensity;
	}

	public void setIntensity(double value) {
		this.intensity = value;
	}

	public String getDistanceFormatted() {
		if (Global.so.pUnits == Constants.METRIC) {
			// Three decimals and no unit suffix, unlike getLengthConverted; the imperial branch
			// uses the same factor as getLengthinMiles.
			return (String.format("%.3f", this.length));
		} else {
			return (String.format("%.3f", this.length * Constants.KM_IN_MI));
		}
	}

	public String getKMLData() {
		// Stores "" in place of null, so callers can split without a null check; "" splits into
		// one empty element.
		if (this.kmldata == null)
			this.kmldata = "";
		return kmldata;
	}

	public void setKMLData(String newdata) {
		this.kmldata = newdata;
	}

	/*
	 * Builds a KML document from the stored coordinate lines
	 * ("lon,lat,0" per line): a start placemark, the track as line string
	 * and an end placemark.
	 */
	public String getKMLDataForExport() {
		String newkmldata;

		// Fixed header with a line style with the id ID_Line, which the track placemark names in
		// its styleUrl.
		newkmldata = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>%n<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">%n<Document>%n<name>iBody Track</name>%n<description>iBody Track Data</description>%n<open>1</open>%n<description>iBody Track Data</description>%n<LineStyle id=\"ID_Line\">"
						+ "%n<color>ffffffcc</color>%n<colorMode>normal</colorMode>%n<width>4</width>%n<gx:outerColor>ffffcccc</gx:outerColor>%n<gx:outerWidth>4.0</gx:outerWidth>"
						+ "%n<gx:physicalWidth>4.0</gx:physicalWidth>%n</LineStyle>%n");

		// At least two points needed - otherwise only the header is returned
		String[] logpoints = this.getKMLData().split("\n");
		// Each ",0" substring is removed, so a line like "8.5,47.1,0" becomes "8.5,47.1". The
		// track uses the whole text, with its newlines as coordinate separators; this.kmldata is
		// non-null there because getKMLData ran above. The closing tags are added only in this
		// branch.
		if (logpoints.length > 1) {
			// Create Startpoint
			newkmldata += String
					.format("<Placemark>%n<name>Start</name>%n<Point>%n<coordinates>%s</coordinates>%n</Point>%n</Placemark>%n",
							logpoints[0].replace(",0", ""));

			// Create Track
			newkmldata += String
					.format("<Placemark>%n<name>iBody Track</name>%n<styleUrl>ID_Line</styleUrl>%n<LineString>%n<coordinates>%s</coordinates>%n</LineString>%n</Placemark>%n",
							this.kmldata.replace(",0", ""));

			// Create endpoint
			newkmldata += String
					.format("<Placemark>%n<name>_End</name>%n<Point>%n<coordinates>%s</coordinates>%n</Point>%n</Placemark>%n",
							logpoints[logpoints.length - 1].replace(",0", ""));

			// Close Document
			newkmldata += String.format("</Document>%n</kml>%n");

		}
		return newkmldata;
	}

	public List<LatLng> getKMLAsRoutePoints() {
		List<LatLng> foundLatLongs = new ArrayList<LatLng>();
		// Each non-empty line must hold at least "lon,lat". Otherwise pos[1] or parseDouble throws.
		String[] positions = this.getKMLData().split("\n");
		for (int zz = 0; zz < positions.length; zz++) {
			// Blank lines, including the single element from an empty track, are skipped, so an
			// empty track gives an empty list.
			if (positions[zz].length() == 0)
				continue;
			String[] pos = positions[zz].split(",");
			// Lines hold the longitude first, but LatLng takes the latitude first, hence pos[1]
			// before pos[0].
			LatLng pnt = new LatLng(Double.parseDouble(pos[1]),
					Double.parseDouble(pos[0]));
			foundLatLongs.add(pnt);
		}
		return foundLatLongs;
	}

	public String getArt() {
		// Always "w"; the art field is not read.
		return "w";
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public double getMaxHF() {
		return maxhf;
	}

	public String getMaxHFConverted() {
		return String.format("%.0f", maxhf);
	}

	public void setMaxHF(double maxhf) {
		this.maxhf = maxhf;
	}

	public double getMaxSpeed() {
		return maxspeed;
	}

	public void setMaxSpeed(double maxspeed) {
		this.maxspeed = maxspeed;
	}

	public String getOptKind() {
		return opt_kind == null ? "" : opt_kind;
	}

	public void setOptKind(String optKind) {
		this.opt_kind = optKind;
	}

	public String getOptShoes() {
		return opt_shoes == null ? "" : opt_shoes;
	}

	public void setOptShoes(String optShoes) {
		this.opt_shoes = optShoes;
	}

	public String getSportID() {
		return sport_id;
	}

	public void setSportID(String sport_id) {
		this.sport_id = sport_id;
	}

	public OneSport getSportAsOneSport() {
		// Looked up anew on every call, so methods here call it several times; the code here
		// treats a null result as no sport.
		return Global.as.getSportsEntryAsObjectWithMyID(this.sport_id);
	}

	public double getSteps() {
		return steps;
	}

	public String getStepsConverted() {
		return String.format("%.0f", steps);
	}

	public void setSteps(double steps) {
		this.steps = steps;
	}

	public double getTime() {
		return time;
	}

	public String getTimeAsString() {
		if (this.getSportAsOneSport() != null) {
			// Whole seconds are split into parts, with any fraction dropped: 3725 s gives 1 h, 2
			// min and 5 s, which shows as "1:02:05" when all three flags are set.
			int ttime = (int) time;
			short shours = (short) (ttime / 60 / 60);
			int remain_in_seconds = ttime - shours * 60 * 60;
			short sminutes = (short) ((remain_in_seconds) / 60);
			short sseconds = (short) (remain_in_seconds - sminutes * 60);
			// Special Case
			if (this.getSportAsOneSport().bShowHours()
					&& !this.getSportAsOneSport().bShowMinutes()) {
				// The hours-only display rounds up past half an hour: 5400 s (1 h 30) shows "1 h",
				// and 5460 s (1 h 31) shows "2 h".
				if (sminutes > 30) {
					shours++;
				}
				return (String.format("%d h", shours));
			} else if (!this.getSportAsOneSport().bShowHours()
					&& this.getSportAsOneSport().bShowMinutes()
					&& !this.getSportAsOneSport().bShowSeconds()) {
				// The minutes-only display folds the hours in: 3725 s shows "62 min".
				return (String.format("%d min", sminutes + shours * 60));
			} else if (this.getSportAsOneSport().bShowHours()
					&& this.getSportAsOneSport().bShowMinutes()
					&& !this.getSportAsOneSport().bShowSeconds()) {
				return (String.format("%d:%02d", shours, sminutes));
			} else if (this.getSportAsOneSport().bShowHours()
					&& this.getSportAsOneSport().bShowMinutes()
					&& this.getSportAsOneSport().bShowSeconds()) {
				// Any flag combination not matched above gives an empty string.
				return (String.format("%d:%02d:%02d", shours, sminutes,
						sseconds));
			} else
				return "";
		} else
			return "";
	}

	public void setTime(double time) {
		this.time = time;
	}

	public void setTimeWithHours(int hours) {
		this.time = (hours * 60 * 60);
	}

	public void setTimeWithMinutes(int minutes) {
		this.time = (minutes * 60);
	}

	public void setTimeWithHoursAndMinutes(int hours, int minutes) {
		// 1 h 30 min stores 5400 s; the hours-only and minutes-only setters are the same sum with
		// the other parts at zero.
		this.time = (hours * 60 * 60 + minutes * 60);
	}

	public void setTimeWithHoursAndMinutesAndSeconds(int hours, int minutes,
			int seconds) {
		this.time = (hours * 60 * 60 + minutes * 60 + seconds);
	}

	public double getWatt() {
		return this.watt;
	}

	public void setWatt(double watt) {
		this.watt = watt;
	}

	public String getWattConverted() {
		return String.format("%.0f", watt);
	}
}
