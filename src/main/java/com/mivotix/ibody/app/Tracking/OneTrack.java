/*
 * Accumulates one live workout: each GPS fix passed to actTrackLocation updates speeds, route
 * points, distance in kilometres, climb and descent, and appends a throttled KML line. A separate
 * per-second path advances elapsed time through addTimeSecond and samples the heart rate through
 * addHFEntry, which also keeps the maximum and running average. The formatted getters convert the
 * stored metric values into the unit system in Global.so.pUnits. saveTrack copies the totals into
 * a OneFitness record, derives calories from the sport's rates and the newest body weight, and
 * stores it through Global.af.
 */
package com.mivotix.ibody.app.Tracking;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Fitness.OneFitness;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.Sports.OneSport;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

//enthält alle verlaufsbezogenen Variablen, speziell für die sportlichen Betätigung wie walken, joggen, laufen, mountainbiken, etc.
public class OneTrack {
    List<LatLng> routePoints;   //hierin befinden sich bereits zurückgelegte Locations
    OneSport sportsEntry; //derzeit durchgeführte Sportart, diese wird gestartet und zu Hintergrundberechnungen mit herangezogen

    /**
     * Most recent fix; it stays null until the first location arrives, and getActHeightFormatted
     * and addKMLEntry check for that.
     */
    Location actLocation;
    /**
     * Previous fix; it is null on the first call, so the first location adds no distance or height
     * change.
     */
    Location lastLocation = null;
    double lastTimeinMilliSeconds = 0.0;
    /**
     * Starts at construction time, so the first KML line is written only after one full interval,
     * whereas lastTimeHFEntryAdded starts at 0 and the first addHFEntry call samples at once.
     */
    double lastTimeKMLEntryAdded = 0.0;
    double lastTimeHFEntryAdded = 0.0;

    /**
     * Speeds are in metres per second as reported by Location.getSpeed, and the formatted getters
     * convert them.
     */
    float actSpeed;
    float maxSpeed;
    float avgSpeed;
    public short actHF; //Puls vom Brustgurt, den der Sekundentakt des Tracks setzt

    /**
     * Elapsed seconds, advanced only by addTimeSecond; this value drives the time display, the
     * average speed and the saved duration.
     */
    double timeDiff = 0.0;
    double timeStanding = 0.0;
    double timeMoving = 0.0;

    /**
     * Kilometres, because CalculationByDistance returns kilometres.
     */
    double distance = 0.0;
    /**
     * Metres: altdiffPos sums climbs and altdiffNeg sums descents as zero or negative values.
     */
    double altdiffPos = 0.0, altdiffNeg = 0.0;

    double counterForLogging = 0.0;

    /**
     * nHFMax and nHFAvg summarise nonzero samples taken in addHFEntry, and nHFCounts is the sample
     * count behind the running average.
     */
    short nHFMin = 0, nHFMax = 0;
    double nHFAvg = 0;
    int nHFCounts = 0;

    //Bike Cadence | Trittfrequenz
    double bikeCadence = 0.0;

    //Steps
    long steps = 0;

    /**
     * kmlData holds one lon,lat,alt,hf line per recorded point and hfData one seconds|hf line per
     * sample; saveTrack hands both to the fitness record.
     */
    String kmlData = "";
    String hfData = "";

    public OneTrack() {
        maxSpeed = 0;

        lastTimeKMLEntryAdded = new Date().getTime();

        routePoints = new ArrayList<LatLng>();

        // sportsEntry is only assigned for the ATTRAC version; otherwise it stays null here, and
        // actTrackLocation, addHFEntry and saveTrack all dereference it.
        if (Global.vVersion == Global.VERSION.ATTRAC) {
            sportsEntry = Global.as.getSportsEntryAsObjectWithName("Walken"); //derzeit hartverdrahtet auf Walken
        }
    }

    void setAvgSpeedInMS(double aVal) {
        avgSpeed = (float) aVal;    //"intern" wird immer in m/s gespeichert/berechnet
    }

    /**
     * Converts m/s into the requested unit, and pace is 60 divided by km/h: 2.5 m/s is 9 km/h, so
     * 60 / 9 shows 6.7 decimal minutes. Non-metric settings use Constants.KM_IN_MI for miles or
     * 3.2808399 for feet per second. A zero speed returns the default before any division, as does
     * an unrecognised aWay. The default locale decides the decimal separator.
     */
    public String getMaxSpeedFormatted(short aWay) {
        String strData = String.format("%.1f", 0.0f);
        if (maxSpeed != 0.0f) {
            if (Global.so.pUnits.shortValue() == Constants.METRIC.intValue()) {
                //metrisches System
                if (aWay == Constants.PACE_MIN_KM) {  //min/km
                    strData = String.format("%.1f", 60 / (maxSpeed * 3.6));
                }
                else if (aWay == Constants.PACE_M_S) {  //m/s
                    strData = String.format("%.1f", maxSpeed);
                }
                else if (aWay == Constants.PACE_KM_H) { //km/h
                    strData = String.format("%.1f", maxSpeed * 3.6);
                }
            }
            else {
                //angelsächsisches System
                if (aWay == Constants.PACE_MIN_KM) {  //min/mi
                    strData = String.format("%.1f", 60 / (maxSpeed * 3.6 * Constants.KM_IN_MI));
                }
                else if (aWay == Constants.PACE_M_S) {  //ft/s
                    strData = String.format("%.1f", maxSpeed * 3.2808399);
                }
                else if (aWay == Constants.PACE_KM_H) { //mi/h
                    strData = String.format("%.1f", maxSpeed * 3.6 * Constants.KM_IN_MI);
                }
            }
        }
        return strData;
    }

    /**
     * Applies the same conversions as getMaxSpeedFormatted to the latest fix's speed.
     */
    public String getActSpeedFormatted(short aWay) {
        String strData = String.format("%.1f", 0.0f);
        if (actSpeed != 0.0f) {
            if (Global.so.pUnits.shortValue() == Constants.METRIC.intValue()) {
                //metrisches System
                if (aWay == Constants.PACE_MIN_KM) {  //min/km
                    strData = String.format("%.1f", 60 / (actSpeed * 3.6));
                }
                else if (aWay == Constants.PACE_M_S) {  //m/s
                    strData = String.format("%.1f", actSpeed);
                }
                else if (aWay == Constants.PACE_KM_H) { //km/h
                    strData = String.format("%.1f", actSpeed * 3.6);
                }
            }
            else {
                //angelsächsisches System
                if (aWay == Constants.PACE_MIN_KM) {  //min/mi
                    strData = String.format("%.1f", 60 / (actSpeed * 3.6 * Constants.KM_IN_MI));
                }
                else if (aWay == Constants.PACE_M_S) {  //ft/s
                    strData = String.format("%.1f", actSpeed * 3.2808399);
                }
                else if (aWay == Constants.PACE_KM_H) { //mi/h
                    strData = String.format("%.1f", actSpeed * 3.6 * Constants.KM_IN_MI);
                }
            }
        }
        return strData;
    }

    /**
     * Applies the same conversions to the average that setAvgSpeedInMS stores.
     */
    public String getAvgSpeedFormatted(short aWay) {
        String strData = String.format("%.1f", 0.0f);
        if (avgSpeed != 0.0f) {
            if (Global.so.pUnits.shortValue() == Constants.METRIC.intValue()) {
                //metrisches System
                if (aWay == Constants.PACE_MIN_KM) {  //min/km
                    strData = String.format("%.1f", 60 / (avgSpeed * 3.6));
                }
                else if (aWay == Constants.PACE_M_S) {  //m/s
                    strData = String.format("%.1f", avgSpeed);
                }
                else if (aWay == Constants.PACE_KM_H) { //km/h
                    strData = String.format("%.1f", avgSpeed * 3.6);
                }
            }
            else {
                //angelsächsisches System
                if (aWay == Constants.PACE_MIN_KM) {  //min/mi
                    strData = String.format("%.1f", 60 / (avgSpeed * 3.6 * Constants.KM_IN_MI));
                }
                else if (aWay == Constants.PACE_M_S) {  //ft/s
                    strData = String.format("%.1f", avgSpeed * 3.2808399);
                }
                else if (aWay == Constants.PACE_KM_H) { //mi/h
                    strData = String.format("%.1f", avgSpeed * 3.6 * Constants.KM_IN_MI);
                }
            }
        }
        return strData;
    }

    /**
     * Returns an empty string when no fix exists yet; otherwise it shows whole metres, or feet via
     * Constants.M_IN_FT.
     */
    public String getActHeightFormatted() {
        String strReturn = "";
        if (actLocation != null) { //für Indoor ist es null, für Outdoor !=null
            if (Global.so.pUnits.shortValue() == Constants.METRIC.intValue()) {
                //metrisches System
                strReturn = String.format("%.0f", actLocation.getAltitude()); //Meter
            }
            else {
                //amerikanisches System
                strReturn = String.format("%.0f", actLocation.getAltitude() * Constants.M_IN_FT); //Feet
            }
        }
        return strReturn;
    }

    /**
     * The record receives distance in km, the summed climb, the m/s maximum, the heart-rate
     * summary, both data strings and timeDiff in seconds.
     */
    public void saveTrack() {
        //wird der Track als abgeschlossen angesehen, wird dieser zur Verarbeitung gespeichert
        OneFitness of = new OneFitness();
        of.setSportID(sportsEntry.myid);
        of.setIntensity(1.0);
        of.setLength(distance);
        of.setHeights(altdiffPos);
        of.setMaxSpeedinM_S(maxSpeed);
        of.setMaxHF(nHFMax);
        of.setAVGHF(nHFAvg);
        of.setHFData(hfData);

        //Schritte und Trittfrequenz
        of.setSteps(steps);
        of.setBikecadence(bikeCadence);

        of.setTime(timeDiff);
        of.setKMLData(kmlData);
        of.setDate(new Date());
        // Calories are derived only when a weight is on record and the sport does not use manual
        // entry.
        if (Global.aw.getNewestWeight() != null) {
            double myWeight = Global.aw.getNewestWeight().getWeightvalueinKG();

            if (of.getSportAsOneSport().enterCaloriesManually.shortValue() == 0) {  //Kalorien nur berechnen, wenn keine manuelle Eingabe eingestellt ist
                // getCalories is divided by 15 and multiplied by the duration in minutes: a result
                // of 150 over 1800 seconds gives 150 / 15 × 30 = 300. Weights well under 60 kg can
                // push this below zero, hence the clamp to 0.
                of.setCalories((((of.getSportAsOneSport().getCalories(myWeight, of.getIntensity())) / 15f) * (of.getTime() / 60.0)));
                if (of.getCalories() < 0.0) {
                    of.setCalories(0.0);
                }
            }
        }
        String strData = "";    //derzeit leer
        of.setComment(strData);
        Global.af.saveOneFitness(of);
        // Assigned after saving, so Global.actFitness refers to the record just stored.
        Global.actFitness = of;
    }

    /**
     * Splits seconds with truncation: 3725 s gives 1 h, the remaining 125 s give 2 min, and 5 s
     * are left over, shown as 01:02:05. Hours are not wrapped at 24.
     */
    public String getElapTimeinHMS() { //Zeit
        String strData;
        double v = timeDiff;

        int nHours = (int) (v / 3600);
        v = v - nHours * 3600;
        int nMinutes = (int) (v / 60);
        v = v - nMinutes * 60;
        strData = String.format("%02d:%02d:%02d", nHours, nMinutes, (int) v);

        return strData;
    }

    public double getElapTimeAsDouble() { //Zeit
        return timeDiff;
    }

    /**
     * Three decimals in kilometres, or in miles via Constants.KM_IN_MI for non-metric settings.
     */
    public String getDistanceFormatted() {
        if (Global.so.pUnits == Constants.METRIC) {
            //metrisches System
            return String.format("%.3f", distance);
        }
        else {
            //anglo-amerikanisches System
            return String.format("%.3f", distance * Constants.KM_IN_MI);
        }
    }

    public double getDistanceAsDouble() {
        return distance;
    }

    public String getKMLDataAsString() {
        return kmlData;
    }

    public String getAltDiffPosFormatted() {
        if (Global.so.pUnits == Constants.METRIC) {
            //metrisches System
            return String.format("%.0f", altdiffPos);
        }
        else {
            //anglo-amerikanisches System
            return String.format("%.0f", altdiffPos * Constants.M_IN_FT);
        }
    }

    /**
     * altdiffNeg is a negative sum, so it is negated to show the descent as a positive amount.
     */
    public String getAltDiffNegFormatted() {
        if (Global.so.pUnits == Constants.METRIC) {
            //metrisches System
            return String.format("%.0f", altdiffNeg * -1.0);
        }
        else {
            //anglo-amerikanisches System
            return String.format("%.0f", altdiffNeg * -1.0 * Constants.M_IN_FT);
        }
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, returned in kilometres; for
     * example, points 0.001° of latitude apart give about 0.111 km.
     */
    private double CalculationByDistance(LatLng StartP, LatLng EndP) {
        int Radius = 6371;//radius of earth in Km
        double lat1 = StartP.latitude;
        double lat2 = EndP.latitude;
        double lon1 = StartP.longitude;
        double lon2 = EndP.longitude;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        double valueResult = Radius * c;
        double km = valueResult / 1;
        DecimalFormat newFormat = new DecimalFormat("####");
        int kmInDec = Integer.valueOf(newFormat.format(km));
        double meter = valueResult % 1000;
        int meterInDec = Integer.valueOf(newFormat.format(meter));
        return valueResult;
    }


    public void actTrackLocation(Location aLocation) {
        // Null fixes are ignored, leaving every total unchanged.
        if (aLocation != null) {    //ohne Standort wird nichts berechnet
            double actMomentinMilliSec = new Date().getTime();

            actLocation = aLocation;

            //aktuelle Daten
            LatLng actPoint = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());

            actSpeed = aLocation.getSpeed(); //ist in m/s
            // The maximum only ever rises during a track.
            if (maxSpeed < actSpeed) {    //Schnelleres als bisher Max?
                maxSpeed = actSpeed;
            }

            routePoints.add(actPoint);

            // Distance and height start counting from the second fix, since the first has no
            // predecessor.
            if (lastLocation != null) {
                //neue Strecke berechnen (in km)
                double MetersSinceLastLocation = CalculationByDistance(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), actPoint);

                distance += MetersSinceLastLocation;
                // Multiplying km by 1000 and dividing by seconds gives m/s, so 1.5 km after 600 s
                // gives 2.5. While timeDiff is still 0, the double division gives Infinity, or NaN
                // if distance is also 0.
                setAvgSpeedInMS(distance * 1000.0 / timeDiff);

                // Both the previous and the new fix's altitude are checked for 0.
                if (lastLocation.getAltitude() != 0d && aLocation.getAltitude() != 0d) { //eine Altitude von "0" bedeutet noch keine GPS-Höhe, deshalb Abfangen
                    // A difference of exactly 0 takes the descent branch but adds nothing.
                    double altdiff = aLocation.getAltitude() - lastLocation.getAltitude();
                    if (altdiff > 0) {
                        altdiffPos += altdiff;
                    }
                    else {
                        altdiffNeg += altdiff;
                    }
                }
            }

            //KML abspeichern
            double actTimeinErdTime = new Date().getTime();

            // The interval comes from the sport in seconds and is raised to at least 10. With
            // track_interval 5, a line is added only after more than 10,000 ms since the last one.
            int nDataPickup = sportsEntry.track_interval.intValue();
            if (nDataPickup < 10) {
                nDataPickup = 10; //ist wichtig, falls irgendwler Mist in der DB abgespeichert hat
            }
            if (((actTimeinErdTime - lastTimeKMLEntryAdded) > nDataPickup * 1000)) { //frühestens alle nDataPickup Sekunden einen Eintrag
                addKMLEntry();
                lastTimeKMLEntryAdded = actTimeinErdTime;
            }

            // Stored after the calculations so the next fix measures against this one.
            lastLocation = aLocation; //merken für Höhendifferenzen
            lastTimeinMilliSeconds = actMomentinMilliSec;
        }
    }

    private void addKMLEntry() {
        if (actLocation != null) {  //doppelte Sicherheit, falls kein Standort vorhanden ist
            // Locale.ENGLISH keeps a dot as the decimal separator, so commas only separate fields.
            // Longitude precedes latitude as in KML coordinates, followed by altitude and the
            // current heart rate.
            kmlData += String.format(Locale.ENGLISH, "%.13f,%.13f,%.0f,%d\n", actLocation.getLongitude(), actLocation.getLatitude(), actLocation.getAltitude(), actHF);
        }
    }

    /**
     * Samples actHF at most every nHFFrequency seconds, raised to at least 3; a zero heart rate is
     * not recorded but still resets the interval timer.
     */
    public void addHFEntry() { //PulsveränderungEntry anhand von Zeit ausführen
        //HFFrequency abspeichern
        double actTimeinErdTime = new Date().getTime();

        int nDataPickup = sportsEntry.nHFFrequency.intValue();
        if (nDataPickup < 3) {
            nDataPickup = 3; //ist wichtig, falls irgendwler Mist in der DB abgespeichert hat
        }
        if (((actTimeinErdTime - lastTimeHFEntryAdded) > nDataPickup * 1000)) { //frühestens alle nDataPickup Sekunden einen Eintrag
            if (actHF != 0) {
                // Each line holds Unix time in fractional seconds and the pulse, ended by the
                // platform line separator from %n.
                hfData += String.format(Locale.ENGLISH, "%f|%d%n", new Date().getTime() / 1000d, actHF);
                if (actHF > nHFMax) nHFMax = actHF; //Maximum und Durchschnitt für saveTrack
                // Running mean that uses the pre-incremented count as divisor: an average of 100
                // over 2 samples plus 130 gives (200 + 130) / 3 = 110.
                nHFAvg = (nHFAvg * nHFCounts + actHF) / ++nHFCounts;
            }
            lastTimeHFEntryAdded = actTimeinErdTime;

        }
    }

    /**
     * Adds one per call without reading the clock, so elapsed time is only as accurate as the
     * caller's one-second timing.
     */
    public void addTimeSecond() { //zählt die verstrichene Zeit um eine Sekunde hoch
        timeDiff++;
    }

}
