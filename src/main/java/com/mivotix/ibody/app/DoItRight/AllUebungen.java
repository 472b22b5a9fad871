/*
 * Builds a fixed, in-memory catalogue of OneUebung records and a separate ordered list of group
 * names, then answers lookups against them. The constructor fills both lists once, and no method
 * in this class adds, removes or reorders entries afterwards, so list order is construction order.
 * Records are found by idNo through a linear scan and by group name through a filtered copy. Group
 * names are found by position. The group list is handed out by reference, so it is shared with
 * whoever calls getAllGroups.
 */
package com.mivotix.ibody.app.DoItRight;

import com.mivotix.ibody.app.Constants;

import java.util.ArrayList;

/**
 * Holds all entries and group names for the lifetime of the instance; the query methods only read
 * these two lists and never write to the entry list.
 */
public class AllUebungen {
	/**
	 * Entries in insertion order; the query methods return matches in this order, and a repeated
	 * idNo would be hidden behind the first entry carrying it.
	 */
	ArrayList<OneUebung> arrUebungen = new ArrayList<OneUebung>();
	/**
	 * Group names in the order the constructor reaches each section; index 0 is Constants.GRP_AUFW
	 * and the last is Constants.GRP_DEHN. Constants.GRP_GENE is assigned to entries but never
	 * added here, so those entries are reachable by name only, not by index or through
	 * getAllGroups.
	 */
	ArrayList<String> arrGroups = new ArrayList<String>();
	
	/**
	 * The local variable is reassigned to a new OneUebung before every add; appending without that
	 * reassignment would put one object into several slots, and later field writes would then
	 * change all of them.
	 */
	public AllUebungen(){
 		OneUebung uebung;
		
		// The first three entries differ from every later one: they have empty title and text and
		// a viewHeight of 0. They belong to Constants.GRP_GENE, which no arrGroups.add call
		// registers.
		uebung = new OneUebung();
		uebung.idNo = Constants.vt_lockeres_laufen;
		uebung.group = Constants.GRP_GENE;
		uebung.title = "";
		uebung.text = "";
		uebung.videofilename = "NW_Lockeres Laufen";
		uebung.viewHeight = 0;
		uebung.showInLiteVersion = true;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_richtige_technik;
		uebung.group = Constants.GRP_GENE;
		uebung.title = "";
		uebung.text = "";
		uebung.videofilename = "NW_Richtige Technik";
		uebung.showInLiteVersion = true;
		uebung.viewHeight = 0;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_falsche_technik;
		uebung.group = Constants.GRP_GENE;
		uebung.title = "";
		uebung.text = "";
		uebung.videofilename = "NW_Falsche Technik";
		uebung.showInLiteVersion = true;
		uebung.viewHeight = 0;
		arrUebungen.add(uebung);

		// Each section first appends its group name to arrGroups and then its entries, so a name's
		// position in arrGroups follows the order of the sections below; moving a section changes
		// which name getGroupWithGroupIndex returns for a given index.
		arrGroups.add(Constants.GRP_AUFW);
 		uebung = new OneUebung();
		uebung.idNo = Constants.vt_beinpendel;
		uebung.group = Constants.GRP_AUFW;
		uebung.title = "Beinpendel";
		uebung.text = "Aufwaermen_01";
		uebung.videofilename = "NW_Beinpendel";
		uebung.viewHeight = 290;
		// Within every section, the entries with showInLiteVersion true come before those with
		// false; this class stores the flag but never reads it, so any filtering by it happens in
		// callers.
		uebung.showInLiteVersion = true;
		arrUebungen.add(uebung);
		
		uebung = new OneUebung();
		uebung.idNo = Constants.vt_armschwingen;
		uebung.group = Constants.GRP_AUFW;
		uebung.title = "Armschwingen";
		uebung.text = "Aufwaermen_02";
		uebung.videofilename = "NW_Armschwingen";
		uebung.viewHeight = 280;
		uebung.showInLiteVersion = true;
		arrUebungen.add(uebung);

		// The text key here ends in _04 while the next entry's ends in _03; list position follows
		// the order of these blocks, not the numeric suffix of text.
		uebung = new OneUebung();
		uebung.idNo = Constants.vt_gehen_am_platz;
		uebung.group = Constants.GRP_AUFW;
		uebung.title = "Gehen am Platz";
		uebung.text = "Aufwaermen_04";
		uebung.videofilename = "NW_Gehen_am_Platz";
		uebung.viewHeight = 320;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_ruecken_twist;
		uebung.group = Constants.GRP_AUFW;
		uebung.title = "RückenTwist";
		uebung.text = "Aufwaermen_03";
		uebung.videofilename = "NW_RueckenTwist";
		uebung.viewHeight = 290;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_schulterkreisen;
		uebung.group = Constants.GRP_AUFW;
		uebung.title = "Schulterkreisen";
		uebung.text = "Aufwaermen_05";
		uebung.videofilename = "NW_Schulterkreisen";
		uebung.viewHeight = 300;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		arrGroups.add(Constants.GRP_BEIN);
		uebung = new OneUebung();
		uebung.idNo = Constants.vt_aussen_oberschenkel;
		uebung.group = Constants.GRP_BEIN;
		uebung.title = "Aussenseite Oberschenkel";
		uebung.text = "Beinmuskulatur_01";
		uebung.videofilename = "NW_Aussenseite_Oberschenkel";
		uebung.viewHeight = 320;
		uebung.showInLiteVersion = true;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_hochdruck;
		uebung.group = Constants.GRP_BEIN;
		uebung.title = "Hochdruck";
		uebung.text = "Beinmuskulatur_02";
		uebung.videofilename = "NW_Hochdruck";
		uebung.viewHeight = 290;
		uebung.showInLiteVersion = true;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_kniebeugen;
		uebung.group = Constants.GRP_BEIN;
		uebung.title = "Kniebeugen";
		uebung.text = "Beinmuskulatur_03";
		uebung.videofilename = "NW_Kniebeuge";
		uebung.viewHeight = 310;
		uebung.showInLiteVersion = true;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_beinkraeftigung;
		uebung.group = Constants.GRP_BEIN;
		uebung.title = "Kräftigung der Beine";
		uebung.text = "Beinmuskulatur_04";
		// The videofilename values mix spaces, underscores and hyphens and are stored exactly as
		// written, so anything that matches against them must use the same spelling.
		uebung.videofilename = "NW_Kraeftigung der Beine";
		uebung.viewHeight = 320;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_oberschenkelkraeft;
		uebung.group = Constants.GRP_BEIN;
		uebung.title = "Kräftigung der Oberschenkelvorderseite";
		uebung.text = "Beinmuskulatur_05";
		uebung.videofilename = "NW_Oberschenkel 2";
		uebung.viewHeight = 370;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_oberschenkelspannung;
		uebung.group = Constants.GRP_BEIN;
		uebung.title = "Oberschenkelspannung";
		uebung.text = "Beinmuskulatur_06";
		uebung.videofilename = "NW_Oberschenkel";
		uebung.viewHeight = 360;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_sidesteps;
		uebung.group = Constants.GRP_BEIN;
		uebung.title = "SideSteps";
		uebung.text = "Beinmuskulatur_07";
		uebung.videofilename = "NW_SideSteps";
		uebung.viewHeight = 310;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_stempeln;
		uebung.group = Constants.GRP_BEIN;
		uebung.title = "Stempeln";
		uebung.text = "Beinmuskulatur_08";
		uebung.videofilename = "NW_Stempeln";
		uebung.viewHeight = 280;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		arrGroups.add(Constants.GRP_GESA);
		uebung = new OneUebung();
		uebung.idNo = Constants.vt_bein_po_kraeft;
		uebung.group = Constants.GRP_GESA;
		uebung.title = "Bein-Po Kräftigung";
		uebung.text = "Gesaessmuskulatur_01";
		uebung.videofilename = "NW_BeinPo Kraeftigung";
		uebung.viewHeight = 310;
		uebung.showInLiteVersion = true;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_bein_po_straff;
		uebung.group = Constants.GRP_GESA;
		uebung.title = "Bein-Po Straffung";
		uebung.text = "Gesaessmuskulatur_02";
		uebung.videofilename = "NW_BeinPo Straffung";
		uebung.viewHeight = 310;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_obersch_po;
		uebung.group = Constants.GRP_GESA;
		uebung.title = "Oberschenkel Po";
		uebung.text = "Gesaessmuskulatur_03";
		uebung.videofilename = "NW_Oberschenkel Po";
		uebung.viewHeight = 390;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

 		arrGroups.add(Constants.GRP_BAUC);
		uebung = new OneUebung();
		uebung.idNo = Constants.vt_bauch_ruecken;
		uebung.group = Constants.GRP_BAUC;
		uebung.title = "Bauch-Rücken";
		uebung.text = "Bauchmuskulatur_01";
		uebung.videofilename = "NW_Bauch Ruecken";
		uebung.viewHeight = 310;
		uebung.showInLiteVersion = true;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_power_bauch;
		uebung.group = Constants.GRP_BAUC;
		uebung.title = "Power-Übung Bauch";
		uebung.text = "Bauchmuskulatur_02";
		uebung.videofilename = "NW_PowerUebung Bauch";
		uebung.viewHeight = 310;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_taille;
		uebung.group = Constants.GRP_BAUC;
		uebung.title = "Taille";
		uebung.text = "Bauchmuskulatur_03";
		uebung.videofilename = "NW_Taile";
		uebung.viewHeight = 330;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		arrGroups.add(Constants.GRP_BRUS);
		uebung = new OneUebung();
		uebung.idNo = Constants.vt_brust_ruecken;
		uebung.group = Constants.GRP_BRUS;
		uebung.title = "Brust und Rücken";
		uebung.text = "Brustmuskulatur_01";
		uebung.videofilename = "NW_Brust und Ruecken";
		uebung.viewHeight = 340;
		uebung.showInLiteVersion = true;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_brustmuskulatur;
		uebung.group = Constants.GRP_BRUS;
		uebung.title = "Brustmuskulatur";
		uebung.text = "Brustmuskulatur_02";
		uebung.videofilename = "NW_Brustmuskulatur";
		uebung.viewHeight = 300;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		arrGroups.add(Constants.GRP_RUEC);
		uebung = new OneUebung();
		uebung.idNo = Constants.vt_oberer_ruecken;
		uebung.group = Constants.GRP_RUEC;
		uebung.title = "Oberer Rücken";
		uebung.text = "Rueckenmuskulatur_01";
		uebung.videofilename = "NW_Oberer Ruecken";
		uebung.viewHeight = 340;
		uebung.showInLiteVersion = true;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_power_ruecken;
		uebung.group = Constants.GRP_RUEC;
		uebung.title = "Power-Rücken";
		uebung.text = "Rueckenmuskulatur_02";
		uebung.videofilename = "NW_Power-Ruecken";
		uebung.viewHeight = 310;
		uebung.showInLiteVersion = true;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_rueckenheben;
		uebung.group = Constants.GRP_RUEC;
		uebung.title = "Rückenheben";
		uebung.text = "Rueckenmuskulatur_03";
		uebung.videofilename = "NW_Rueckenheben";
		uebung.viewHeight = 340;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_rueckenstrecken;
		uebung.group = Constants.GRP_RUEC;
		uebung.title = "Rückenstrecken";
		uebung.text = "Rueckenmuskulatur_04";
		uebung.videofilename = "NW_Rueckenstrecken";
		uebung.viewHeight = 300;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_schulter;
		uebung.group = Constants.GRP_RUEC;
		uebung.title = "Schultern";
		uebung.text = "Rueckenmuskulatur_05";
		uebung.videofilename = "NW_Schultern";
		uebung.viewHeight = 310;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		arrGroups.add(Constants.GRP_ARMM);
		uebung = new OneUebung();
		uebung.idNo = Constants.vt_armcurl;
		uebung.group = Constants.GRP_ARMM;
		uebung.title = "Armcurl";
		uebung.text = "Armmuskulatur_01";
		uebung.videofilename = "NW_Armcurl";
		uebung.viewHeight = 320;
		uebung.showInLiteVersion = true;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_oberer_bizeps;
		uebung.group = Constants.GRP_ARMM;
		uebung.title = "Bizeps";
		uebung.text = "Armmuskulatur_02";
		uebung.videofilename = "NW_Bizeps";
		uebung.viewHeight = 280;
		uebung.showInLiteVersion = true;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_liegestuetz;
		uebung.group = Constants.GRP_ARMM;
		uebung.title = "Liegestütze";
		uebung.text = "Armmuskulatur_03";
		uebung.videofilename = "NW_Liegestuetze";
		uebung.viewHeight = 350;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_muehle;
		uebung.group = Constants.GRP_ARMM;
		uebung.title = "Mühle";
		uebung.text = "Armmuskulatur_04";
		uebung.videofilename = "NW_Muehle";
		uebung.viewHeight = 380;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_oberarmrueckseite;
		uebung.group = Constants.GRP_ARMM;
		uebung.title = "Oberarmrueckseite";
		uebung.text = "Armmuskulatur_05";
		uebung.videofilename = "NW_Oberarmrueckseite";
		uebung.viewHeight = 370;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_rudern;
		uebung.group = Constants.GRP_ARMM;
		uebung.title = "Rudern";
		uebung.text = "Armmuskulatur_06";
		uebung.videofilename = "NW_Rudern";
		uebung.viewHeight = 340;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_schulterstraffer;
		uebung.group = Constants.GRP_ARMM;
		uebung.title = "Schulterstraffer";
		uebung.text = "Armmuskulatur_07";
		uebung.videofilename = "NW_Schulterstraffer";
		uebung.viewHeight = 330;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_trizeps;
		uebung.group = Constants.GRP_ARMM;
		uebung.title = "Trizeps";
		uebung.text = "Armmuskulatur_08";
		uebung.videofilename = "NW_Trizeps";
		uebung.viewHeight = 360;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		arrGroups.add(Constants.GRP_DEHN);
		uebung = new OneUebung();
		uebung.idNo = Constants.vt_entspannung;
		uebung.group = Constants.GRP_DEHN;
		uebung.title = "Entspannung";
		uebung.text = "Dehnung_01";
		uebung.videofilename = "NW_Entspannung";
		uebung.viewHeight = 265;
		uebung.showInLiteVersion = true;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_flankendehnung;
		uebung.group = Constants.GRP_DEHN;
		uebung.title = "Flankendehnung";
		uebung.text = "Dehnung_02";
		uebung.videofilename = "NW_Flankendehnung";
		uebung.viewHeight = 330;
		uebung.showInLiteVersion = true;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_gesaessdehnung;
		uebung.group = Constants.GRP_DEHN;
		uebung.title = "Gesäßdehnung";
		uebung.text = "Dehnung_03";
		uebung.videofilename = "NW_Gesaessdehnung";
		uebung.viewHeight = 340;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_oberschenkeldehnung;
		uebung.group = Constants.GRP_DEHN;
		uebung.title = "Oberschenkeldehnung";
		uebung.text = "Dehnung_04";
		uebung.videofilename = "NW_Oberschenkeldehnung";
		uebung.viewHeight = 320;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_rueckendehnung;
		uebung.group = Constants.GRP_DEHN;
		uebung.title = "Rückendehnung";
		uebung.text = "Dehnung_05";
		uebung.videofilename = "NW_Rueckendehnung";
		uebung.viewHeight = 295;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);

		uebung = new OneUebung();
		uebung.idNo = Constants.vt_wadendehnung;
		uebung.group = Constants.GRP_DEHN;
		uebung.title = "Wadendehnung";
		uebung.text = "Dehnung_06";
		uebung.videofilename = "NW_Wadendehnung";
		uebung.viewHeight = 360;
		uebung.showInLiteVersion = false;
		arrUebungen.add(uebung);
	}
	
	/**
	 * Scans arrUebungen from the start and returns the first entry whose idNo equals id, or null
	 * when none does, so callers must check for null. The cost grows with the list: an id on the
	 * last entry is found only after every earlier entry has been compared.
	 */
	public OneUebung getUebungWithID(int id){
		for (int i=0;i<arrUebungen.size();i++){
			OneUebung ue = arrUebungen.get(i);
			if (ue.idNo == id){
				return ue;
			}
		}
		return null;
	}

	/**
	 * Returns the group name at index, or an empty string when index is at or past the end. With
	 * the eight names the constructor adds, index 7 gives Constants.GRP_DEHN and index 8 gives the
	 * empty string. A negative index passes the check and reaches ArrayList.get, which throws
	 * IndexOutOfBoundsException, so index must be non-negative.
	 */
	public String getGroupWithGroupIndex(int index){
		if (index<arrGroups.size()){
			return (String) arrGroups.get(index);
		} else {
			return "";
		}
	}

	/**
	 * Builds a new list on each call holding every entry whose group equals the argument, in
	 * construction order. Passing Constants.GRP_GENE returns the first three entries even though
	 * that name is absent from getAllGroups. An unknown or null name yields an empty list rather
	 * than null. Because equals is called on each entry's group, every entry needs a non-null
	 * group.
	 */
	public ArrayList<OneUebung> getUebungenWithGroupName(String group){
		ArrayList<OneUebung> arrU = new ArrayList<OneUebung>();
		
		for (int i=0;i<arrUebungen.size();i++){
			OneUebung ue = arrUebungen.get(i);
			if (ue.group.equals(group)){
				arrU.add(ue);
			}
		}
		return arrU;
	}
	
	/**
	 * Returns the internal list itself, not a copy, so a caller that adds or removes names changes
	 * what getGroupWithGroupIndex and later getAllGroups calls see.
	 */
	public ArrayList<String> getAllGroups(){
		return arrGroups;
	}
}
