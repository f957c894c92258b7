/*
 * Builds the catalogue of routes the app offers. Each static String array is one group of stages,
 * stored flat as alternating display title and resource path under "chemins/". initListeChemins
 * creates a new list in lgchemins and calls ajouter once per group, and ajouter turns each array
 * into an LChemin holding one Chemin per pair. The order of those calls is the order of groups in
 * the returned list, and lgchemins stays null until initListeChemins has run. carto50 and carto200
 * hold two map names.
 */
package carte50.bretagne;

import java.util.ArrayList;

public  class A_chemins {
	/**
	 * Both fields are public and not final, so any class may reassign them; nothing in this class
	 * reads them.
	 */
	public static String 	carto50 	= "bretagne_otm14";
	public static String 	carto200     = "bretagne_otm12";
	
	/**
	 * Null until initListeChemins runs; each run replaces it with a new list, so a caller holding
	 * the previous list keeps its old contents.
	 */
	public static ArrayList<LChemin> lgchemins = null;
	/**
	 * Entries come in pairs: the even index is the title shown and the next odd index is that
	 * stage's path, so these 4 entries yield 2 stages. Every array here needs an even length for
	 * ajouter.
	 */
	static String [] st_pol_morlaix = {
		  "1. De St-Pol-de-Léon à Carantec"			, "chemins/01a_st_pol_morlaix/c01a_10_st_pol_carantec" 		
		, "2. De Carantec à Morlaix"				, "chemins/01a_st_pol_morlaix/c01a_11_carantec_morlaix"

	};	
	/**
	 * Stages keep array order; the number at the start of each title is only text and is never
	 * parsed or checked.
	 */
	static String [] morlaix_lannion = {
		  "1. De Morlaix au Dourduff en Plouézoc'h"	, "chemins/01b_morlaix_lannion/c01b_01_morlaix_dourduff" 		
		, "2. Du Dourduff à Saint-Samson en Plouézoc'h"	, "chemins/01b_morlaix_lannion/c01b_02_dourduff_st_samson" 	
		, "3. De Saint-Samson à Trobodec en Guimaëc"	, "chemins/01b_morlaix_lannion/c01b_03_st_samson_trobodec" 
		, "4. De Trobodec ) Plestin-les-Grèves"		, "chemins/01b_morlaix_lannion/c01b_04_trobodec_plestin" 
		, "5. De Plestin-les-Grèves à Lannion"		, "chemins/01b_morlaix_lannion/c01b_05_plestin_lannion"
		, "6. Itinéraire direct. Du Dourduff à Plestin par Lanmeur et Guimaëc"	, "chemins/01b_morlaix_lannion/c01b_06_dourduff_lanmeur_plestin"
		
	};
	static String [] lannion_treguier = {
		  "1. De Lannion à Pleumeur-Bodou"			, "chemins/01c_lannion_treguier/c01c_01_lannion_pleumeur_bodou" 			
		, "2. De Pleumeur-Bodou à Plougrescant"		, "chemins/01c_lannion_treguier/c01c_02_pleumeur_bodou_plougrescant"	
		, "3. De Plougrescant à Tréguier"			, "chemins/01c_lannion_treguier/c01c_03_plougrescant_treguier"
		, "4. Itinéraire direct de Lannion à Louannec", "chemins/01c_lannion_treguier/c01c_04_lannion_louannec"
		, "5. Itinéraire direct de Lannion à Tréguier par Langoat", "chemins/01c_lannion_treguier/c01c_05_lannion_langoat_treguier"
	};

	static String [] st_brieuc_plancoet_st_malo = {
		  "1. De Saint-Brieuc à Hillion"						, "chemins/03b_st_brieuc_plancoet_st_malo/c03b_01_st_brieuc_hillion" 	
		, "2. De Hillion à Lamballe"							, "chemins/03b_st_brieuc_plancoet_st_malo/c03b_02_hillion_lamballe" 	
		, "3. De Lamballe à Pléven"								, "chemins/03b_st_brieuc_plancoet_st_malo/c03b_03_lamballe_pleven" 
		, "4. De Pléven à Plancoët"								, "chemins/03b_st_brieuc_plancoet_st_malo/c03b_04_pleven_plancoet" 
		, "5. De Plancoët à Saint-Briac"						, "chemins/03b_st_brieuc_plancoet_st_malo/c03b_05_plancoet_st_briac"
		, "6. De Saint-Briac à Saint-Malo"						, "chemins/03b_st_brieuc_plancoet_st_malo/c03b_06_st_briac_st_malo"
	};
	
	
	/**
	 * Path codes need not be consecutive (03, 10, 05c, 20): only the array position decides where
	 * a stage sits in its group.
	 */
	static String [] st_mathieu_carhaix = {
		  "1. De La Forest-Landerneau à Landerneau"	, "chemins/08a_st_mathieu_carhaix/c08a_03_la_forest_landerneau" 
		, "2. Le Tréhou"							, "chemins/08a_st_mathieu_carhaix/c08a_10_le_trehou" 
		, "3. Circuit Tréflévénez"									, "chemins/08a_st_mathieu_carhaix/c08a_05c_circuit_treflevenez" 
		, "4. Huelgoat"									, "chemins/08a_st_mathieu_carhaix/c08a_20_huelgoat" 
	};	
	
	
	/**
	 * A single pair gives a group with exactly one stage.
	 */
	static String [] quimperle_concarneau_quimper = {
		  "1. Rivière de Belon côté est"							, "chemins/06c_quimperle_concarneau_quimper/c06c_10_belon_est" 
	};
	
	static String [] quimper_douarnenez = {
		  "1. Plogoff et la Pointe du Raz"							, "chemins/07e_quimper_audierne_douarnenez/c07e_20_pointe_du_raz" 
	};	
	static String [] treguier_st_brieuc = {
		  "1. Tréguier - Pontrieux"									, "chemins/02_treguier_st_brieuc/c02_07_treguier_pontrieux" 		
		, "2. Pontrieux - Paimpol"									, "chemins/02_treguier_st_brieuc/c02_08_pontrieux_paimpol"
		, "3. Paimpol - Plouha"										, "chemins/02_treguier_st_brieuc/c02_09_paimpol_plouha"
		, "4. Plouha - Binic"										, "chemins/02_treguier_st_brieuc/c02_10_plouha_binic"
		, "5. Binic - St-Brieuc"									, "chemins/02_treguier_st_brieuc/c02_11_binic_st_brieuc"
	};		
	static String [] st_brieuc_st_malo = {
		  "1. Pléven - Corseul"										, "chemins/03_st_brieuc_st_malo/c03_15_pleven_corseul" 		
		, "2. Corseul - Taden"										, "chemins/03_st_brieuc_st_malo/c03_16_corseul_taden"
		, "3. Taden - St-Suliac"									, "chemins/03_st_brieuc_st_malo/c03_17_taden_st_suliac"
		, "4. St-Suliac - St-Malo"									, "chemins/03_st_brieuc_st_malo/c03_18_st_suliac_st_malo"
	};		
	static String [] st_malo_dol = {
		  "1. St-Malo - Cancale"									, "chemins/04_st_malo_dol/c04_19_st_malo_cancale" 		
		, "2. Cancale - Dol-de-Bretagne"							, "chemins/04_st_malo_dol/c04_20_cancale_dol"
	};		


	static String [] dol_vannes = {
		  "1. Dol - Saint-Hélen"									, "chemins/05_dol_vannes/c05_21_dol_st_helen" 		
		, "2. Saint-Hélen - Léhon"									, "chemins/05_dol_vannes/c05_22_st_helen_lehon"
		, "3. Léhon - Yvignac"										, "chemins/05_dol_vannes/c05_23_lehon_yvignac"
		, "4. Yvignac - Saint-Méen","chemins/05_dol_vannes/c05_24b_yvignac_st_meen"
		, "5. Saint-Méen - Tréhorenteuc"							, "chemins/05_dol_vannes/c05_25_st_meen_trehorenteuc"
		, "6. Tréhorenteuc - Taupont"								, "chemins/05_dol_vannes/c05_26_trehorenteuc_taupont"
		, "7. Taupont - Josselin"									, "chemins/05_dol_vannes/c05_27_taupont_josselin"
		, "8. Josselin - Plumelec"									, "chemins/05_dol_vannes/c05_28_josselin_plumelec"
		, "9. Plumelec - Monterblanc","chemins/05_dol_vannes/c05_29_plumelec_monterblanc"
		, "10. Monterblanc - Vannes"									, "chemins/05_dol_vannes/c05_30_monterblanc_vannes"
	};
	
	/**
	 * Distances inside the titles are display text only; no code here reads them.
	 */
	static String [] vannes_brech_quimper = {
		  "1. Vannes - Brech 27km"														, "chemins/06b_vannes_brech_quimper/c06b_31b_vannes_brech" 		
		, "2. Brech - Brandérion 23km"														, "chemins/06b_vannes_brech_quimper/c06b_32b_brech_branderion"
		, "3. Brandérion - Pont-Scorff 23km"											, "chemins/06b_vannes_brech_quimper/c06b_33b_branderion_pont_scorff"
		, "4. Pont-Scorff - Quimperlé 20km"												, "chemins/06b_vannes_brech_quimper/c06b_34b_pont_scorff_quimperle"
		, "5. Quimperlé - Bannalec 23km"												, "chemins/06b_vannes_brech_quimper/c06b_35b_quimperle_bannalec"
		, "6. Bannalec - Melgven Rosporden ou Saint-Yvi 23 ou 27 ou 33km"				, "chemins/06b_vannes_brech_quimper/c06b_36b_bannalec_rosporden"
		, "7. Melgven Rosporden ou Saint-Yvi - Quimper 26 ou 27 ou 16km"				, "chemins/06b_vannes_brech_quimper/c06b_37b_rosporden_quimper"
	};

	static String [] vannes_auray_quimper = {
		  "1. Ste-Anne-d'Auray - Erdeven",  "chemins/06_vannes_quimper/c06_32_ste_anne_d_auray_erdeven" 		
		, "2. Erdeven - Merlevenez",		"chemins/06_vannes_quimper/c06_33_erdeven_merlevenez"
		, "3. Merlevenez - Hennebont",		"chemins/06_vannes_quimper/c06_34_merlevenez_hennebont"	
	};
	
	static String [] quimper_pleyben_st_pol = {
		  "1. Quimper - Landudal 23km"				, "chemins/07b_quimper_pleyben_st_pol/c07b_40b_quimper_landudal" 			
		, "2. Pleyben 27km"								, "chemins/07b_quimper_pleyben_st_pol/c07b_41b_landudal_pleyben"	
		, "3. Pleyben - St-Rivoal 22km"							, "chemins/07b_quimper_pleyben_st_pol/c07b_42b_pleyben_st_rivoal"
		, "4. St-Rivoal - Guimiliau 23km"								, "chemins/07b_quimper_pleyben_st_pol/c07b_43b_st_rivoal_guimiliau"
		, "5. Guimiliau - Penzé 22km"							, "chemins/07b_quimper_pleyben_st_pol/c07b_44b_guimiliau_penze" 		
		, "6. Penzé - St-Pol 17km"									, "chemins/07b_quimper_pleyben_st_pol/c07b_45b_penze_st_pol"
	};
	
	static String [] quimper_le_faou_st_pol = {
		  "1. Quimper - Locronan"						, "chemins/07_quimper_le_faou_st_pol/c07_40_quimper_locronan" 			
		, "2. Locronan - Plonévez-Porzay"	, "chemins/07_quimper_le_faou_st_pol/c07_41_locronan_plonevez_porzay"	
		, "3. Plonévez-Porzay - Plomodiern"	, "chemins/07_quimper_le_faou_st_pol/c07_42_plonevez_porzay_plomodiern"
		, "4. Plomodiern - Le Faou"					, "chemins/07_quimper_le_faou_st_pol/c07_43_plomodiern_le_faou"
		, "5. Le Faou - Brasparts"					, "chemins/07_quimper_le_faou_st_pol/c07_44_le_faou_brasparts"
	};
	
	/**
	 * Rebuilds lgchemins from the arrays above and returns it; call it before reading lgchemins,
	 * which is null until then. With the 15 calls below the list holds 15 groups.
	 */
	public static ArrayList<LChemin> initListeChemins () {

		// Must come before any ajouter call, since ajouter appends to this field and would throw
		// NullPointerException while it is null.
		lgchemins = new ArrayList<LChemin> ();

		// Call order fixes group order in the result; the group title is stored verbatim, so its
		// leading number plays no part in ordering.
		ajouter("1. Bretagne nord. De Saint-Pol-de-Léon à Morlaix", st_pol_morlaix);	
		ajouter("2. Bretagne nord. De Morlaix à Lannion", morlaix_lannion);	
		ajouter("3. Bretagne nord. De Lannion à Tréguier", lannion_treguier);	
		ajouter("4. Bretagne nord. De Tréguier à Saint-Brieuc", treguier_st_brieuc);
		ajouter("5. Bretagne nord. De Saint-Brieuc à Saint-Malo par Pléven et Plancoët", st_brieuc_plancoet_st_malo);	
		ajouter("6. Bretagne nord. De Pléven à Saint-Malo par Corseul et Taden", st_brieuc_st_malo);	
		ajouter("7. Bretagne nord. De Saint-Malo à Dol-de-Bretagne", st_malo_dol);	
		
		ajouter("8. Bretagne centre. De Quimper à Saint-Pol-de-Léon par Pleyben et Brasparts (itinéraire direct)", quimper_pleyben_st_pol);	
		ajouter("9. Bretagne centre. De Quimper à Brasparts par Le Faou", quimper_le_faou_st_pol);	

		ajouter("10. Bretagne centre. De la Pointe Saint-Mathieu à Carhaix", st_mathieu_carhaix);	
		
		ajouter("11. Bretagne centre. De Dol-de-Bretagne à Vannes", dol_vannes);	

		ajouter("12. Bretagne sud. De Vannes à Quimper par Sainte-Anne d'Auray, Brec'h, Hennebont, Quimperlé et Bannalec (itinéraire direct)", vannes_brech_quimper);	
		ajouter("13. Bretagne sud. De Sainte-Anne d'Auray à Hennebont par Auray et Erdeven", vannes_auray_quimper);	
	
		ajouter("7. Bretagne sud. De Quimperlé à Quimper par Concarneau", quimperle_concarneau_quimper);	
		ajouter("8. Bretagne sud. De Quimper à Douarnenez", quimper_douarnenez);	
		
		
		// Returns the same object held in lgchemins, not a copy.
		return lgchemins;
	}
	
	// lst contient des paires (nom, code)
	private static void ajouter (String nom, String [] lst) {
		// One LChemin per call, named after the group title and given its own new stage list.
		LChemin lc = new LChemin();
		lc.nom = nom;
		lc.lchemins = new ArrayList<Chemin>();
		// Steps two entries at a time: with 4 entries i takes 0 and 2, giving stages (lst[0],
		// lst[1]) and (lst[2], lst[3]). An odd length makes lst[i+1] throw
		// ArrayIndexOutOfBoundsException on the last pass, so that group is never added.
		for (int i = 0; i < lst.length; i+=2) {
			// Each pair becomes a separate Chemin, so identical pairs give two equal entries
			// rather than being merged.
			Chemin c = new Chemin();
			c.nom = lst[i];
			c.code = lst[i+1];
			lc.lchemins.add(c);
		}
		
		// Appended only after every pair is read, so a group is either complete or absent.
		lgchemins.add(lc);
	}
	
}
