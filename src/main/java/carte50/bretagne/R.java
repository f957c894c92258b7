package carte50.bretagne;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int ScrollViewHelp=0x7f080005;
        public static final int activerPositionnementGps=0x7f08001a;
        public static final int affichageCarte=0x7f08001e;
        public static final int aide=0x7f080024;
        public static final int chargerChemin=0x7f08001d;
        public static final int debug=0x7f080008;
        public static final int effacerTraceCourante=0x7f08001b;
        public static final int enregistrerTraceCourante=0x7f08001c;
        public static final int help_page_intro=0x7f080006;
        public static final int infoCarto=0x7f080022;
        public static final int infoTelechargement=0x7f080023;
        public static final int infos=0x7f080019;
        public static final int jpgview=0x7f080000;
        public static final int label_affichage=0x7f08000a;
        public static final int label_nom=0x7f080011;
        public static final int label_repBase=0x7f080014;
        public static final int list=0x7f080009;
        public static final int messagesErreurs=0x7f080026;
        public static final int nom=0x7f080012;
        public static final int note=0x7f080016;
        public static final int notes1=0x7f080002;
        public static final int notes2=0x7f080004;
        public static final int radioAffichageCarte=0x7f08000b;
        public static final int radioAffichageCarteGrand=0x7f08000f;
        public static final int radioAffichageCarteMoyen=0x7f08000e;
        public static final int radioAffichageCartePetit=0x7f08000d;
        public static final int radioAffichageCarteTresGrand=0x7f080010;
        public static final int radioAffichageCarteTresPetit=0x7f08000c;
        public static final int repBase=0x7f080015;
        public static final int repDefaut=0x7f08001f;
        public static final int scrollviewConfig=0x7f080013;
        public static final int scrollviewDebug=0x7f080007;
        public static final int scrollviewNotes1=0x7f080001;
        public static final int scrollviewNotes2=0x7f080003;
        public static final int telechargerCarto200=0x7f080020;
        public static final int telechargerCarto50=0x7f080021;
        public static final int version=0x7f080025;
        public static final int zoomM=0x7f080018;
        public static final int zoomP=0x7f080017;
    }
    public static final class layout {
        public static final int activity_carte50_bretagne=0x7f030000;
        public static final int affichage_notes=0x7f030001;
        public static final int aide=0x7f030002;
        public static final int debug=0x7f030003;
        public static final int list_cartes=0x7f030004;
        public static final int list_chemins=0x7f030005;
        public static final int saisie_affichage=0x7f030006;
        public static final int saisie_nom=0x7f030007;
        public static final int saisie_rep_defaut=0x7f030008;
    }
    public static final class menu {
        public static final int carte50_bretagne=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
