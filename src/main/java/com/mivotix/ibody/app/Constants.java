/*
 * Holds app-wide fixed values: enums naming chart modes and time-filter ranges, numeric codes for
 * settings such as gender, unit system and week start, unit conversion factors, a set of exercise
 * codes and group label strings. All are plain static fields that other classes read directly;
 * nothing here computes or validates anything.
 */
package com.mivotix.ibody.app;

public class Constants {
    /**
     * Each GRAPHICMODES constant selects one charted series; if ordinals are stored anywhere,
     * inserting or reordering constants shifts them, so new modes belong at the end.
     */
    public enum GRAPHICMODES {GR_WEIGHT_ALL, GR_WEIGHT_BMI, GR_WEIGHT_WHR, GR_WEIGHT_WEIGHT, GR_WEIGHT_FAT, GR_WEIGHT_WATER, GR_WEIGHT_MUSCLES, GR_WEIGHT_BONES, GR_WEIGHT_WAIST, GR_WEIGHT_HIP, GR_WEIGHT_ARM, GR_WEIGHT_LEG,
        GR_BODY_VALUES_ALL, GR_BODY_VALUES_SYSTOL, GR_BODY_VALUES_DIASTOL, GR_BODY_VALUES_PULSE, GR_BODY_VALUES_TEMPERATURE, GR_BODY_VALUES_CHOLESTEROL, GR_BODY_VALUES_HDL, GR_BODY_VALUES_LDL, GR_BODY_VALUES_TRIGLYCERIDES,
        GR_FITNESS_CALORIES,GR_FITNESS_LENGTH, GR_FITNESS_TIME, GR_FITNESS_SPEED, GR_FITNESS_HEIGHTDIFF, GR_FITNESS_MAXSPEED, GR_FITNESS_MAXHF, GR_FITNESS_AVGHF, GR_FITNESS_KIND, GR_FITNESS_SHOES, GR_FITNESS_STEPS, GR_FITNESS_BIKECADENCE, GR_BODY_VALUES_LACTATE,
        GR_BODY_VALUES_BLOODSUGAR, GR_FITNESS_ALLHF, GR_FITNESS_WATT, GR_BODY_VALUES_AMPLI, GR_WEIGHT_BREAST, GR_BODY_VALUES_SO2}
    /**
     * The values 2, 3 and 4 tell blood-value, fitness and weight records apart.
     */
    public static short ENTITY_BLOODVALUE = 2;
    public static short ENTITY_FITNESS = 3;
    public static short ENTITY_WEIGHT = 4;

    public enum TIMEFILTER {THISWEEK, LASTWEEK, FREEWEEK, THISMONTH, LASTMONTH, FREEMONTH, THISYEAR, LASTYEAR, FREEYEAR, FREEFILTER, NOTIMEFILTER}

    /**
     * Codes for different settings reuse the same numbers (GENERAL_YES and GENDER_MALE are both
     * 0), so a value only means something together with the setting it came from; the weight units
     * start at 1, not 0.
     */
    public static Integer
        GENDER_MALE = 0,
        GENDER_FEMALE =1,
        GENERAL_YES = 0,
        GENERAL_NO = 1,
        WEEK_STARTS_SUNDAY = 0,
        WEEK_STARTS_MONDAY = 1,
        METRIC = 0,
        IMPERIAL = 1,
        BMI_KIND_WHO = 0,
        BMI_KIND_DGE = 1,
        KG = 1,
        POUND = 2,
        STONES = 3,
        MMOL = 0,
        MGDL = 1,
        RELATIVE = 0,
        ABSOLUTE = 1;

    /**
     * The two factors are reciprocals: 80 kg times KG2POUND gives about 176.37 lb, and 176.37
     * times POUND2KG returns about 80.
     */
    public static Double
        KG2POUND = 2.20462262,
        POUND2KG = 0.453592370380378254224463305127;
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 milliseconds, that is twelve hours.
     */
    public static long    AUSGLEICHSWERT_DATUM = 12 * 60 * 60 * 1000;
    /**
     * Multiply to go from metric to imperial and divide to go back; for example 10 km times
     * KM_IN_MI is about 6.21 mi.
     */
    public static double
        KM_IN_MI = 0.621371192,
        M_IN_FT  = 3.2808399,
        CM_IN_INCH = 0.393700787;
            //1m = 3.2808399ft
            //1km = 0.621371192mi
            //1cm=0,393700787inch
    public static short PACE_MIN_KM = 0, PACE_M_S = 1, PACE_KM_H = 2;
    /**
     * The codes cluster by tens digit (1–3, 11–15, 21–28, up to 81–86) with gaps between, so they
     * are identifiers, not counts or array indexes.
     */
    public static int
		vt_lockeres_laufen=1,
        vt_richtige_technik=2,
        vt_falsche_technik=3,
        vt_beinpendel=11,
        vt_armschwingen=12,
        vt_ruecken_twist=13,
        vt_gehen_am_platz=14,
        vt_schulterkreisen=15,
        vt_aussen_oberschenkel=21,
        vt_hochdruck=22,
        vt_kniebeugen=23,
        vt_beinkraeftigung=24,
        vt_oberschenkelkraeft=25,
        vt_oberschenkelspannung=26,
        vt_sidesteps=27,
        vt_stempeln=28,
        vt_bein_po_kraeft=31,
        vt_bein_po_straff=32,
        vt_obersch_po=33,
        vt_bauch_ruecken=41,
        vt_power_bauch=42,
        vt_taille=43,
        vt_brust_ruecken=51,
        vt_brustmuskulatur=52,
        vt_oberer_ruecken=61,
        vt_power_ruecken=62,
        vt_rueckenheben=63,
        vt_rueckenstrecken=64,
        vt_schulter=65,
        vt_armcurl=71,
        vt_oberer_bizeps=72,
        vt_liegestuetz=73,
        vt_muehle=74,
        vt_oberarmrueckseite=75,
        vt_rudern=76,
        vt_schulterstraffer=77,
        vt_trizeps=78,
        vt_entspannung=81,
        vt_flankendehnung=82,
        vt_gesaessdehnung=83,
        vt_oberschenkeldehnung=84,
        vt_rueckendehnung=85,
        vt_wadendehnung=86;
    public static String
        GRP_AUFW = "Aufwärmen",
        GRP_BEIN = "Beinmuskulatur",
        GRP_GESA = "Gesäßmuskulatur",
        GRP_BAUC = "Bauchmuskulatur",
        GRP_BRUS = "Brustmuskulatur",
        GRP_RUEC = "Rückenmuskulatur",
        GRP_ARMM = "Armmuskulatur",
        GRP_DEHN = "Dehnübungen - Slow Down",
        GRP_GENE = "Allgemein";

}
