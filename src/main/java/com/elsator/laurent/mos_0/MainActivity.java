/*
 * Sizes a MOS transistor and computes its small-signal, mismatch, capacitance and noise figures on
 * one Android screen, using whichever quantities the user marks as inputs, and keeps the last
 * values across launches. onCreate builds the built-in process tables, restores the saved values
 * into the boxes and wires every control. Each button edits the mode strings VARS (which of Id, Gm
 * and Vsat are inputs) and STAT (which of W, L, SigmaId and SigmaVos are inputs) and then calls
 * update_but. update_but colours and enables the input boxes for the mode, runs func, and then
 * clamps W and L to the process minimum. func reads all boxes and the selected process, solves for
 * the free quantities, writes the derived boxes and result views, and saves the values; the
 * options menu flips to forms that edit a process entry in place or append a new one.
 */
package com.elsator.laurent.mos_0;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Input and derived values live in fields shared by the listeners, update_but and func. VARS, STAT
 * and region are compared with ==, which matches because every value ever assigned to them is a
 * string literal and Java interns literals. A value built at run time, for example with concat,
 * would never match these tests.
 */
public class MainActivity extends AppCompatActivity {

    //Buttons design
    RadioButton NMOS, PMOS, StrongInversion, WeakInversion;
    /**
     * Besides Calculate, each label button switches whether its box is an input. Its text also
     * carries the display unit, for example "Id (mA)", and func reads that text back to convert
     * the box to µA or V, so the label strings must match exactly.
     */
    Button Calculate, Gm_but, Id_but, Vsat_but, Width_but, Length_but, SigmaId_but, SigmaVos_but;

    //EditText design
    EditText Gm, Vsat, Id, Width, Length, SigmaId, SigmaVos, BandWidth;
    /**
     * Raw box text captured at the start of func. The double fields are parsed from these strings.
     */
    String Gm_, Vsat_, Id_, Width_, Length_, SigmaId_, SigmaVos_, BandWidth_;

    // Result TextViews section
    TextView IdWeakLim, Cgd, Cgs, Csbj, Vth, Vth_tot;


    // Initial MOS input Values
    double CGS = 1.0, CSBJ = 1.0, IDN = 1.0, IDNtot = 1.0;

    double I, GM, VSAT, W, L, SI, VOS, BW , Rt , A, CGD, COX, IWK, GAIN, GDS;
    Double LMIN;

    //MOS Operation region
    String VARS = "I", STAT = "WL", region = "st", trans = "_n",tech="proc";

    /**
     * Position of the selected process in both process and technolist. It is restored from the
     * "Techno" preference and read again from the spinner before every use.
     */
    int TechnoSpin;
    /**
     * One map of parameter strings per process. Keys are a base name plus "_n" or "_p", and func
     * parses them with Double.parseDouble on every run, so every value must stay numeric text.
     */
    ArrayList<HashMap<String, String>> process = new ArrayList<HashMap<String, String>>();
    /**
     * Builder reference reused in onCreate. A new map is created before each block, so the entries
     * added to process never alias one another.
     */
    HashMap<String, String> proc;
    /**
     * The process map most recently looked up by update_but, func or the change-process form. That
     * form writes through it into the entry held in process.
     */
    HashMap<String, String> procn;
    HashMap<String, String> procc;
    /**
     * Techno chooses the process used in the calculation. Techno2 only chooses which entry the
     * change-process form loads and edits.
     */
    Spinner Techno,Techno2;

    //Initial physical constants
    double EPSO = 8.854, EPOX = 3.97, Q = 1.6022E-19, KB = 1.381E-23 , NI = 1.45E16 , NWK = 1.45 ;

    /**
     * Spinner labels, each made of Foundry and ProcName joined by an underscore. Two entries can
     * share a label, so every lookup goes by position, not by label.
     */
    List<String> technolist = new ArrayList<String>();


    /**
     * The steps must run in this order. Views are bound before saved values are formatted into
     * them, and the process list and spinner are built before the first update_but, because func
     * indexes process with the spinner's selected position.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Action Bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.mipmap.mos);     // Action Bar icon

        //Assign buttons
        NMOS = (RadioButton) findViewById(R.id.NMOS) ;
        PMOS = (RadioButton) findViewById(R.id.PMOS) ;
        StrongInversion = (RadioButton) findViewById(R.id.StrongInversion) ;
        WeakInversion = (RadioButton) findViewById(R.id.WeakInversion) ;
        Calculate = (Button) findViewById(R.id.Calculate) ;
        Gm_but = (Button) findViewById(R.id.Gm_but) ;
        Id_but = (Button) findViewById(R.id.Id_but) ;
        Vsat_but = (Button) findViewById(R.id.Vsat_but) ;
        Width_but = (Button) findViewById(R.id.Width_but) ;
        Length_but = (Button) findViewById(R.id.Length_but) ;
        SigmaId_but = (Button) findViewById(R.id.SigmaId_but);
        SigmaVos_but = (Button) findViewById(R.id.SigmaVos_but);
        // Assign EditText
        Gm = (EditText) findViewById(R.id.Gm) ;
        Vsat = (EditText) findViewById(R.id.Vsat) ;
        Id = (EditText) findViewById(R.id.Id) ;
        Width = (EditText) findViewById(R.id.Width) ;
        Length =(EditText) findViewById(R.id.Length) ;
        SigmaId = (EditText) findViewById(R.id.SigmaId);
        SigmaVos = (EditText) findViewById(R.id.SigmaVos);
        BandWidth = (EditText) findViewById(R.id.BandWidth);


        /*********** Persistent Store of last input values *************************/
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String Idtxt = sharedPreferences.getString("Id","1.0");
        String Gmtxt= sharedPreferences.getString("Gm","0.1");
        String Vsattxt = sharedPreferences.getString("Vsat","0.1");
        String Widthtxt = sharedPreferences.getString("Width","10.0");
        String Lengthtxt = sharedPreferences.getString("Length","1.0");
        String SigmaIdtxt = sharedPreferences.getString("SigmaId","1.0");
        String SigmaVostxt = sharedPreferences.getString("SigmaVos","1.0");
        String BandWidthtxt = sharedPreferences.getString("BandWidth","100.0");
        // Stored as the text of an int. The default "1" picks the second built-in entry, 350_33,
        // because positions start at 0.
        String TechnoSpintxt = sharedPreferences.getString("Techno","1");

        // func saves with String.valueOf, and Double.parseDouble reads that form back, including
        // "NaN" and "Infinity". Any text that is not a number would throw NumberFormatException
        // here.
        I = Double.parseDouble(Idtxt);
        GM = Double.parseDouble(Gmtxt);
        VSAT = Double.parseDouble(Vsattxt);
        W = Double.parseDouble(Widthtxt);
        L = Double.parseDouble(Lengthtxt);
        SI = Double.parseDouble(SigmaIdtxt);
        VOS = Double.parseDouble(SigmaVostxt);
        BW = Double.parseDouble(BandWidthtxt);
        TechnoSpin = Integer.parseInt(TechnoSpintxt);

        /*******************************************************************************/
        //Text views
        IdWeakLim = (TextView) findViewById(R.id.IdWeakLim);
        Cgs = (TextView) findViewById(R.id.Cgs);
        Cgd = (TextView) findViewById(R.id.Cgd);
        Csbj = (TextView) findViewById(R.id.Csbj);
        Vth = (TextView) findViewById(R.id.Vth);
        Vth_tot = (TextView) findViewById(R.id.VthTot);

        // Update EditText initial values
        if (I>=1000){
            Id.setText(toSignificantFiguresString(I/1000,3));
            Id_but.setText("Id (mA)");
            Id_but.setTextColor(Color.parseColor("#006600"));
        }
        else if (I<0.001){
            Id.setText(toSignificantFiguresString(I*1000,3));
            Id_but.setText("Id (nA)");
            Id_but.setTextColor(Color.parseColor("#660000"));
        }
        else {
            Id.setText(toSignificantFiguresString(I, 3));
            Id_but.setText("Id (µA)");
            Id_but.setTextColor(Color.parseColor("#000000"));
        }

        Gm.setText(toSignificantFiguresString(GM,3));
        // Below 1 mV the box switches to millivolts. For example VSAT 0.0004 shows as 0.400 with
        // the label Vsat (mV).
        if (VSAT<0.001){
            Vsat.setText(toSignificantFiguresString(VSAT*1000,3));
            Vsat_but.setText("Vsat (mV)");
            Vsat_but.setTextColor(Color.parseColor("#660000"));
        }
        else {
            Vsat.setText(toSignificantFiguresString(VSAT,3));
            Vsat_but.setText("Vsat (V)");
            Vsat_but.setTextColor(Color.parseColor("#000000"));
        }

        // W, L, SigmaId, SigmaVos and BandWidth have no unit switch and are shown exactly as
        // stored.
        Width.setText(toSignificantFiguresString(W,3));
        Length.setText(toSignificantFiguresString(L,3));
        SigmaId.setText(toSignificantFiguresString(SI,3));
        SigmaVos.setText(toSignificantFiguresString(VOS,3));
        BandWidth.setText(toSignificantFiguresString(BW,3));

        /*************** Specification Techno Section *************************************/
        Techno = (Spinner) findViewById(R.id.Techno) ;

        // Generates the technology variables list
        // CMOS 500NM
        proc = new HashMap<String, String>();
        // Values are kept as text and parsed again on each recalculation. Keys ending in _n serve
        // NMOS and keys ending in _p serve PMOS, picked through the trans suffix.
        proc.put("Foundry", "MOSparam");
        proc.put("ProcName","500_50");
        proc.put("U0_n","450");
        proc.put("U0_p","200");
        proc.put("AVT_n","13.0");
        proc.put("AVT_p","14.0");
        proc.put("AB_n","1.0");
        proc.put("AB_p","0.8");
        proc.put("TOX_n","13.0");
        proc.put("TOX_p","13.0");
        proc.put("CG0_n","2.2e-10");
        proc.put("CG0_p","2.2e-10");
        proc.put("CJ0_n","0.0009");
        proc.put("CJ0_p","0.0011");
        proc.put("CJSW_n","2.5e-10");
        proc.put("CJSW_p","3.0e-10");
        proc.put("LD_n","1.0");
        proc.put("LD_p","1.0");
        // LMIN is divided by 1000 before it is compared with W and L, so 500 here makes 0.5 the
        // smallest W or L accepted.
        proc.put("LMIN_n","500");
        proc.put("LMIN_p","500");

        // process and technolist grow in step, so spinner position i is process index i. The order
        // of these eight blocks also fixes what the saved "Techno" index means.
        process.add(proc);
        technolist.add(proc.get("Foundry") + "_" + proc.get("ProcName"));

        // CMOS 350NM
        proc = new HashMap<String, String>();
        proc.put("Foundry", "MOSparam");
        proc.put("ProcName","350_33");
        proc.put("U0_n","450");
        proc.put("U0_p","200");
        proc.put("AVT_n","6.0");
        proc.put("AVT_p","4.0");
        proc.put("AB_n","1.1");
        proc.put("AB_p","0.9");
        proc.put("TOX_n","7.0");
        proc.put("TOX_p","7.0");
        proc.put("CG0_n","2.1e-10");
        proc.put("CG0_p","1.9e-10");
        proc.put("CJ0_n","0.0009");
        proc.put("CJ0_p","0.0011");
        proc.put("CJSW_n","1.3e-10");
        proc.put("CJSW_p","1.9e-10");
        proc.put("LD_n","0.9");
        proc.put("LD_p","0.9");
        proc.put("LMIN_n","350");
        proc.put("LMIN_p","350");
        process.add(proc);
        technolist.add(proc.get("Foundry") + "_" + proc.get("ProcName"));

        // CMOS 250NM
        proc = new HashMap<String, String>();
        proc.put("Foundry", "MOSparam");
        proc.put("ProcName","250_25");
        proc.put("U0_n","400");
        proc.put("U0_p","150");
        proc.put("AVT_n","5.0");
        proc.put("AVT_p","6.0");
        proc.put("AB_n","1.1");
        proc.put("AB_p","1.2");
        proc.put("TOX_n","5.5");
        proc.put("TOX_p","5.5");
        proc.put("CG0_n","2.1e-10");
        proc.put("CG0_p","1.9e-10");
        proc.put("CJ0_n","0.0009");
        proc.put("CJ0_p","0.0011");
        proc.put("CJSW_n","1.3e-10");
        proc.put("CJSW_p","1.9e-10");
        proc.put("LD_n","0.7");
        proc.put("LD_p","0.7");
        proc.put("LMIN_n","250");
        proc.put("LMIN_p","250");
        process.add(proc);
        technolist.add(proc.get("Foundry") + "_" + proc.get("ProcName"));

        // CMOS 180NM
        proc = new HashMap<String, String>();
        proc.put("Foundry", "MOSparam");
        proc.put("ProcName","180_18");
        proc.put("U0_n","400");
        proc.put("U0_p","120");
        proc.put("AVT_n","4.0");
        proc.put("AVT_p","4.0");
        proc.put("AB_n","1.2");
        proc.put("AB_p","1.4");
        proc.put("TOX_n","4.8");
        proc.put("TOX_p","4.8");
        proc.put("CG0_n","3.3e-10");
        proc.put("CG0_p","3.0e-10");
        proc.put("CJ0_n","0.0009");
        proc.put("CJ0_p","0.0011");
        proc.put("CJSW_n","1.5e-10");
        proc.put("CJSW_p","2.0e-10");
        proc.put("LD_n","0.45");
        proc.put("LD_p","0.45");
        proc.put("LMIN_n","180");
        proc.put("LMIN_p","180");
        process.add(proc);
        technolist.add(proc.get("Foundry") + "_" + proc.get("ProcName"));

        // CMOS 130NM
        proc = new HashMap<String, String>();
        proc.put("Foundry", "MOSparam");
        proc.put("ProcName","130_12");
        proc.put("U0_n","380");
        proc.put("U0_p","110");
        proc.put("AVT_n","2.5");
        proc.put("AVT_p","2.5");
        proc.put("AB_n","1.0");
        proc.put("AB_p","1.2");
        proc.put("TOX_n","2.6");
        proc.put("TOX_p","2.6");
        proc.put("CG0_n","3.0e-10");
        proc.put("CG0_p","2.7e-10");
        proc.put("CJ0_n","0.001");
        proc.put("CJ0_p","0.0015");
        proc.put("CJSW_n","1.8e-10");
        proc.put("CJSW_p","2.1e-10");
        proc.put("LD_n","0.29");
        proc.put("LD_p","0.29");
        proc.put("LMIN_n","130");
        proc.put("LMIN_p","130");
        process.add(proc);
        technolist.add(proc.get("Foundry") + "_" + proc.get("ProcName"));

        // CMOS90NM
        proc = new HashMap<String, String>();
        proc.put("Foundry", "MOSparam");
        proc.put("ProcName","90_12");
        proc.put("U0_n","370");
        proc.put("U0_p","100");
        proc.put("AVT_n","2.0");
        proc.put("AVT_p","3.0");
        proc.put("AB_n","0.8");
        proc.put("AB_p","0.8");
        proc.put("TOX_n","2.5");
        proc.put("TOX_p","2.5");
        proc.put("CG0_n","1.5e-10");
        proc.put("CG0_p","1.0e-10");
        proc.put("CJ0_n","0.0015");
        proc.put("CJ0_p","0.0018");
        proc.put("CJSW_n","1.8e-10");
        proc.put("CJSW_p","2.2e-10");
        proc.put("LD_n","0.25");
        proc.put("LD_p","0.25");
        proc.put("LMIN_n","90");
        proc.put("LMIN_p","90");
        process.add(proc);
        technolist.add(proc.get("Foundry") + "_" + proc.get("ProcName"));


        // CMOS65NM
        proc = new HashMap<String, String>();
        proc.put("Foundry", "MOSparam");
        proc.put("ProcName","65_12");
        proc.put("U0_n","350");
        proc.put("U0_p","95");
        proc.put("AVT_n","2.0");
        proc.put("AVT_p","3.0");
        proc.put("AB_n","0.7");
        proc.put("AB_p","0.7");
        proc.put("TOX_n","2.3");
        proc.put("TOX_p","2.3");
        proc.put("CG0_n","1.3e-10");
        proc.put("CG0_p","1.0e-10");
        proc.put("CJ0_n","0.0025");
        proc.put("CJ0_p","0.0025");
        proc.put("CJSW_n","2.5e-10");
        proc.put("CJSW_p","2.8e-10");
        proc.put("LD_n","0.16");
        proc.put("LD_p","0.16");
        proc.put("LMIN_n","65");
        proc.put("LMIN_p","65");
        process.add(proc);
        technolist.add(proc.get("Foundry") + "_" + proc.get("ProcName"));


        // CMOS45NM
        proc = new HashMap<String, String>();
        proc.put("Foundry", "MOSparam");
        proc.put("ProcName","45_10");
        proc.put("U0_n","330");
        proc.put("U0_p","90");
        proc.put("AVT_n","1.5");
        proc.put("AVT_p","2.0");
        proc.put("AB_n","0.8");
        proc.put("AB_p","0.8");
        proc.put("TOX_n","2.0");
        proc.put("TOX_p","2.0");
        proc.put("CG0_n","1.0e-10");
        proc.put("CG0_p","0.8e-10");
        proc.put("CJ0_n","0.003");
        proc.put("CJ0_p","0.003");
        proc.put("CJSW_n","2.5e-10");
        proc.put("CJSW_p","2.8e-10");
        proc.put("LD_n","0.14");
        proc.put("LD_p","0.14");
        proc.put("LMIN_n","45");
        proc.put("LMIN_p","45");
        process.add(proc);
        technolist.add(proc.get("Foundry") + "_" + proc.get("ProcName"));

        // Adapter to make the list of technologies available
        ArrayAdapter<String> adapter_proc = new ArrayAdapter<String>(this, R.layout.list_item, technolist);
        Techno.setAdapter(adapter_proc);
        // The saved index picks among the eight built-in entries. Processes added from the menu
        // are not kept, so an index past them falls back to the first-launch default.
        if (TechnoSpin >= technolist.size()) { TechnoSpin = 1; }
        Techno.setSelection(TechnoSpin);

        /***************************************************************************/

        // Updates buttons and values according to conditions
        update_but(STAT,VARS,LMIN);

        // Recalculates and toggles the keyboard when pressing Calculate
        Calculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_but(STAT, VARS, LMIN);
                // toggleSoftInput with SHOW_FORCED shows the keyboard if it is hidden and hides it
                // if it is shown, so each Calculate press flips it.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
            }
        });

        // Pressing Gm button will set the VARS according to conditions
        Gm_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds Gm to the inputs or removes it. Every branch keeps one pairing: two
                // electrical inputs go with one geometric input (STAT "L"), and one electrical
                // input goes with W and L both fixed ("WL"). With VARS already "gm" no branch
                // matches, so the press only refreshes the box and recalculates.
                if (VARS == "vsatI"){
                    VARS = "gmI";
                }
                else if (VARS =="gmI"){
                    VARS = "I";
                    STAT = "WL";
                }
                else if (VARS =="gmvsat"){
                    VARS = "vsat";
                    STAT = "WL";
                }
                else if (VARS =="vsat"){
                    VARS = "gmvsat";
                    STAT = "L";
                }
                else if (VARS == "I" && region == "st"){
                    VARS = "gmI";
                    STAT = "L";
                }
                else if (VARS == "I" && region == "wk"){
                    VARS = "gm";
                }

                // Refills the box with the last computed GM, so a value that was derived becomes
                // the starting input.
                Gm.setText(toSignificantFiguresString(GM, 3));
                update_but(STAT,VARS,LMIN);
            }
        });

        // Pressing Vsat button will set the VARS according to conditions
        Vsat_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same scheme for Vsat. In weak inversion "vsat" falls back to "I". In strong
                // inversion with VARS "vsat" no branch matches, so the press only recalculates.
                if(VARS=="vsatI"){    // Vsat_I to I
                    VARS="I";
                    STAT = "WL";
                }
                else if (VARS=="gmvsat"){
                    VARS = "gm";
                    STAT = "WL";
                }
                else if (region == "wk" && VARS == "vsat"){
                    VARS = "I";
                }
                else if (VARS =="gmI"){
                    VARS ="vsatI";
                }
                else if (VARS =="I"){
                    VARS = "vsatI";
                    STAT = "L";
                }
                else if (VARS =="gm"){
                    VARS = "gmvsat";
                    STAT = "L";
                }

                // Refills the box in the unit its label currently shows. For example, with Vsat
                // (mV) and VSAT 0.0004 the box gets 0.400.
                Vsat.setText(toSignificantFiguresString(Vsat_but.getText().toString().equals("Vsat (mV)") ? VSAT*1000 : VSAT, 3));
                update_but(STAT,VARS,LMIN);
            }
        });

        // Pressing Id button will set the VARS according to conditions
        Id_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds Id to the inputs or removes it. "gmvsat" becomes "vsatI" with STAT
                // unchanged, and "gm" in weak inversion becomes "I". With VARS "I" no branch
                // matches.
                if(VARS=="gmvsat"){
                    VARS="vsatI";
                }
                else if (VARS=="gmI"){
                    VARS = "gm";
                    STAT = "WL";
                }
                else if (VARS =="vsatI"){
                    VARS = "vsat";
                    STAT = "WL";
                }
                else if (VARS =="vsat"){
                    VARS = "vsatI";
                    STAT = "L";
                }
                else if (VARS =="gm" && region == "st"){
                    VARS ="gmI";
                    STAT = "L";
                }
                else if (VARS =="gm" && region == "wk"){
                    VARS = "I";
                }

                // Undoes the display scaling the same way onCreate does. I 2500 with the label Id
                // (mA) writes 2.50, and I 0.0005 with Id (nA) writes 0.500.
                Id.setText(toSignificantFiguresString(Id_but.getText().toString().equals("Id (mA)") ? I/1000
                        : Id_but.getText().toString().equals("Id (nA)") ? I*1000 : I, 3));
                update_but(STAT,VARS,LMIN);
            }
        });

        // Pressing W button will set the VARS according to conditions
        Width_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In weak inversion W and L both become inputs. In strong inversion with only L
                // fixed, fixing W as well leaves room for one electrical input only. VARS
                // therefore drops to "I" when it held I, and to "gm" otherwise.
                if(region=="wk"){
                    STAT = "WL";
                }
                if (region == "st"){
                    if (STAT == "L"){
                        if (VARS == "gmI" || VARS == "vsatI"){
                            STAT = "WL";
                            VARS = "I";
                        }
                        else{
                            STAT = "WL";
                            VARS = "gm";
                        }
                    }
                }
                // From a mismatch-fixed mode the press makes W the single geometric input and
                // keeps the two electrical inputs.
                if(STAT == "siVos"|| STAT == "siI"){
                    STAT = "W";
                }
                update_but(STAT,VARS,LMIN);
            }
        });

        // Pressing L button will set the VARS according to conditions
        Length_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror image of the Width handler with W and L swapped. From a mismatch-fixed
                // mode L becomes the single geometric input.
                if(region == "wk"){
                    STAT = "WL";
                }
                if(region=="st") {
                    if (STAT == "W") { // W goes into W/L fixed
                        if (VARS == "gmI" || VARS == "vsatI") {
                            STAT = "WL";
                            VARS = "I";
                        } else {
                            STAT = "WL";
                            VARS = "gm";
                        }
                    }
                }
                if(STAT == "siVos"|| STAT == "siI"){
                    STAT = "L";
                }
                update_but(STAT,VARS,LMIN);
            }
        });

        // Pressing SigmaId button will fix the current mismatch
        SigmaId_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In strong inversion with W and L both fixed, the press is ignored, because the
                // geometry already fixes both mismatch figures. Otherwise SigmaId becomes the
                // geometric input, and W, L and SigmaVos are derived from it.
                if(STAT != "WL" || region != "st"){
                    STAT ="siI";
                }
                update_but(STAT,VARS,LMIN);
            }
        });

        // Pressing SigmaVos button will fix the offset voltage mismatch
        SigmaVos_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as SigmaId. Here W, L and SigmaId are derived from the offset target.
                if(STAT != "WL" || region != "st"){
                    STAT ="siVos";
                }
                update_but(STAT,VARS,LMIN);
            }
        });

        // Pressing N or P transistor type
        NMOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // func reads the transistor type from the radio buttons, so a recalculation is all
                // that is needed here.
                update_but(STAT,VARS,LMIN);
            }
        });
        PMOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_but(STAT,VARS,LMIN);
            }
        });

        // Pressing Region to operate or Operation region
        StrongInversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // func also reads region again from the radio buttons. This assignment agrees with
                // that and leaves VARS and STAT as they were.
                region = "st";
                update_but(STAT,VARS,LMIN);
            }
        });
        WeakInversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(VARS =="vsatI" || VARS == "vsat" || VARS == "gmI" || VARS == "I"){
                    VARS="I";
                }
                else {
                    VARS = "gm";
                }

                STAT = "WL";
                region="wk";
                update_but(STAT,VARS,LMIN);
            }
        });

        // Listeners when a new value is set will update the value according to the VARS
        Gm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping any enabled box also recalculates, so a value typed into one input takes
                // effect as soon as the user taps a box.
                update_but(STAT,VARS,LMIN);
            }
        });
        Vsat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_but(STAT,VARS,LMIN);
            }
        });
        Id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_but(STAT,VARS,LMIN);
            }
        });
        Width.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_but(STAT,VARS,LMIN);
            }
        });
        Length.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_but(STAT,VARS,LMIN);
            }
        });
        SigmaId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_but(STAT,VARS,LMIN);
            }
        });
        SigmaVos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_but(STAT,VARS,LMIN);
            }
        });

        // func repeats the lookup by position, so this handler mainly triggers a recalculation.
        Techno.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // Recalculates with the newly chosen process. func reads the spinner
                        // position again itself.
                        TechnoSpin = Techno.getSelectedItemPosition();
                        update_but(STAT,VARS,LMIN);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });


        // Sets AdMob interstitial ad
        final InterstitialAd interstitialAd = new InterstitialAd(this);
        AdView adView = (AdView) findViewById(R.id.AdView);  // Defines adview from layout
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // loadAd returns before loading finishes, so the interstitial is shown from onAdLoaded.
        // The isLoaded check right after loadAd only catches an ad that is already loaded.
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded(){
                if (interstitialAd.isLoaded()){
                    interstitialAd.show();
                }
            }
        });
        // The banner and the interstitial each get their own fresh request.
        adView.loadAd(new AdRequest.Builder().build());
        interstitialAd.loadAd(new AdRequest.Builder().build());
        if (interstitialAd.isLoaded()){
            interstitialAd.show();
        }

    }


    /**
     * The parameters shadow the fields of the same name. The tests read the values passed in,
     * while the writes go to this.STAT. Callers pass the fields, so both agree until the clamp at
     * the end changes this.STAT. Green marks an enabled input box; grey marks a derived box that
     * is disabled and not focusable, and func fills those.
     */
    private void update_but(String STAT, String VARS, Double LMIN){  // Updates Colors options of buttons

        // Id is an input in each of the three modes that contain I.
        if ((VARS=="gmI") || (VARS=="vsatI") || (VARS=="I")){
            Id_but.setBackgroundColor(Color.parseColor("#D7FFD7"));
            Id.setBackgroundColor(Color.parseColor("#CCFFCC"));
            Id.setEnabled(true);
            Id.setFocusableInTouchMode(true);
        }
        else{
            Id_but.setBackgroundColor(Color.parseColor("#D7D7D7"));
            Id.setBackgroundColor(Color.parseColor("#CCF6CC"));
            Id.setEnabled(false);
            Id.setFocusable(false);
        }
        // Gm is an input in each of the three modes that contain gm.
        if ((VARS=="gmI") || (VARS=="gmvsat") || (VARS=="gm")){
            Gm_but.setBackgroundColor(Color.parseColor("#D7FFD7"));
            Gm.setBackgroundColor(Color.parseColor("#CCFFCC"));
            Gm.setEnabled(true);
            Gm.setFocusableInTouchMode(true);
        }
        else{
            Gm_but.setBackgroundColor(Color.parseColor("#D7D7D7"));
            Gm.setBackgroundColor(Color.parseColor("#CCF6CC"));
            Gm.setEnabled(false);
            Gm.setFocusable(false);
        }
        // Vsat is an input in each of the three modes that contain vsat.
        if ((VARS=="vsatI") || (VARS=="gmvsat") || (VARS=="vsat")){
            Vsat_but.setBackgroundColor(Color.parseColor("#D7FFD7"));
            Vsat.setBackgroundColor(Color.parseColor("#CCFFCC"));
            Vsat.setEnabled(true);
            Vsat.setFocusableInTouchMode(true);
        }
        else{
            Vsat_but.setBackgroundColor(Color.parseColor("#D7D7D7"));
            Vsat.setBackgroundColor(Color.parseColor("#CCF6CC"));
            Vsat.setEnabled(false);
            Vsat.setFocusable(false);
        }
        // W is an input when W and L are both fixed or when W alone is fixed.
        if ((STAT=="WL")||(STAT=="W")){
            Width_but.setBackgroundColor(Color.parseColor("#D7FFD7"));
            Width.setBackgroundColor(Color.parseColor("#CCFFCC"));
            Width.setEnabled(true);
            Width.setFocusableInTouchMode(true);
        }
        else{
            Width_but.setBackgroundColor(Color.parseColor("#D7D7D7"));
            Width.setBackgroundColor(Color.parseColor("#CCF6CC"));
            Width.setEnabled(false);
            Width.setFocusable(false);
        }
        // L is an input when W and L are both fixed or when L alone is fixed.
        if ((STAT=="WL")||(STAT=="L")){
            Length_but.setBackgroundColor(Color.parseColor("#D7FFD7"));
            Length.setBackgroundColor(Color.parseColor("#CCFFCC"));
            Length.setEnabled(true);
            Length.setFocusableInTouchMode(true);
        }
        else{
            Length_but.setBackgroundColor(Color.parseColor("#D7D7D7"));
            Length.setBackgroundColor(Color.parseColor("#CCF6CC"));
            Length.setEnabled(false);
            Length.setFocusable(false);
        }
        if ((STAT=="siI")){
            SigmaId_but.setBackgroundColor(Color.parseColor("#D7FFD7"));
            SigmaId.setBackgroundColor(Color.parseColor("#CCFFCC"));
            SigmaId.setEnabled(true);
            SigmaId.setFocusableInTouchMode(true);
        }
        else{
            SigmaId_but.setBackgroundColor(Color.parseColor("#D7D7D7"));
            SigmaId.setBackgroundColor(Color.parseColor("#CCF6CC"));
            SigmaId.setEnabled(false);
            SigmaId.setFocusable(false);
        }
        if ((STAT=="siVos")){
            SigmaVos_but.setBackgroundColor(Color.parseColor("#D7FFD7"));
            SigmaVos.setBackgroundColor(Color.parseColor("#CCFFCC"));
            SigmaVos.setEnabled(true);
            SigmaVos.setFocusableInTouchMode(true);
        }
        else{
            SigmaVos_but.setBackgroundColor(Color.parseColor("#D7D7D7"));
            SigmaVos.setBackgroundColor(Color.parseColor("#CCF6CC"));
            SigmaVos.setEnabled(false);
            SigmaVos.setFocusable(false);
        }
        // func runs after the boxes are set, so it reads the inputs as typed. Its derived W and L
        // end up in the fields checked below.
        func(tech,VARS,STAT);

        // Blocks W and L values at minimum transistor geometry
        TechnoSpin = Techno.getSelectedItemPosition();
        procn = process.get(TechnoSpin);
        Double minLength = Double.parseDouble(procn.get("LMIN".concat(trans)));

        // In strong inversion, when L is a derived value, the mode turns to L fixed: the L box is
        // recoloured and enabled as an input and the W box is greyed. In weak inversion the mode
        // turns to W and L fixed.
        if ((L<(minLength/1000))){
            // Example: with LMIN_n 500 and a derived L of 0.3, L becomes 0.5 and STAT turns to
            // "L". The next func call then clamps the 0.3 still in the box to 0.5 and uses it as
            // an input. The colours are repainted here because the pass above already ran with the
            // old STAT.
            L = minLength/1000 ;
            if(region=="wk") {
                // In weak inversion the mode goes back to both W and L fixed.
                this.STAT = "WL";
            }
            else{
                if ((STAT == "W")||(STAT == "siVos")||(STAT == "siI")){
                    this.STAT = "L";
                    Length_but.setBackgroundColor(Color.parseColor("#D7FFD7"));
                    Length.setBackgroundColor(Color.parseColor("#CCFFCC"));
                    Width_but.setBackgroundColor(Color.parseColor("#D7D7D7"));
                    Width.setBackgroundColor(Color.parseColor("#CCF6CC"));
                    Length.setEnabled(true);
                    Length.setFocusableInTouchMode(true);
                }
            }
        }
        // The same for W: when W is derived in strong inversion, the mode turns to W fixed, the W
        // box is enabled and the L box greyed.
        if (W<(minLength/1000)){
            // Example: with LMIN 500 and a derived W of 0.2, W becomes 0.5. In strong inversion,
            // when W was derived, STAT turns to "W" and the W box is repainted as an input.
            W = minLength/1000;
            if (region != "wk"){
                if((STAT == "L")||(STAT == "siVos")||(STAT == "siI")){
                    this.STAT = "W";
                    Width_but.setBackgroundColor(Color.parseColor("#D7FFD7"));
                    Width.setBackgroundColor(Color.parseColor("#CCFFCC"));
                    Length_but.setBackgroundColor(Color.parseColor("#D7D7D7"));
                    Length.setBackgroundColor(Color.parseColor("#CCF6CC"));
                    Width.setEnabled(true);
                    Width.setFocusableInTouchMode(true);
                }
            }
        }
    }


    public void func(String tech,String VARS, String STAT){
        // Calculates equations of variables W, L, GM, VSAT or I


        double VTEMP = 300 * KB / Q;

        // VTEMP = 300·KB/Q is the thermal voltage at 300 K, about 0.02586 V. MUT scales it by NWK:
        // 1.45 × 0.02586 ≈ 0.0375 V.
        double MUT = NWK * VTEMP;

        // Selects Technology Variables for the selected Technology
        if (NMOS.isChecked()) {
            // trans is the key suffix for every parameter lookup below and for the minimum-length
            // lookup in update_but.
            trans = "_n";
        } else {
            trans = "_p";
        }
        if (StrongInversion.isChecked()) {
            region = "st";
        }
        else {
            region = "wk";
        }

        // The technology is taken at the spinner's selected position, so entries that share a name
        // stay apart.
        TechnoSpin = Techno.getSelectedItemPosition();
        procn = process.get(TechnoSpin);

        double AVT = Double.parseDouble(procn.get("AVT".concat(trans)));
        double AB = Double.parseDouble(procn.get("AB".concat(trans)));
        double TOX = Double.parseDouble(procn.get("TOX".concat(trans)));
        // Example: TOX 13 gives COX = 8.854 × 3.97 / 13 ≈ 2.70.
        COX = EPSO * EPOX / TOX; // Oxide capacitance per unit area
        // BETA = U0·COX/1e7. U0 450 with COX 2.70 gives about 1.22e-4, the value used in the
        // worked examples below.
        double BETA = Double.parseDouble(procn.get("U0".concat(trans))) * COX / (1E7);
        double CGO = Double.parseDouble(procn.get("CG0".concat(trans)));
        double CJO = Double.parseDouble(procn.get("CJ0".concat(trans)));
        double CJSW = Double.parseDouble(procn.get("CJSW".concat(trans)));
        double LD = Double.parseDouble(procn.get("LD".concat(trans)));
        // This local LMIN shadows the field of the same name. Divided by 1000, it gives the floor
        // for W and L.
        double LMIN = Double.parseDouble(procn.get("LMIN".concat(trans)));

        // Get values from EditText boxes (VSAT is in V and I is in uA)
        Gm_ = Gm.getText().toString();
        Vsat_ = Vsat.getText().toString();
        Id_ = Id.getText().toString();
        Width_ = Width.getText().toString();
        Length_ = Length.getText().toString();
        SigmaId_ = SigmaId.getText().toString();
        SigmaVos_ = SigmaVos.getText().toString();
        BandWidth_ = BandWidth.getText().toString();

        // Converts the displayed units back to uA and V
        I = parseBox(Id_);
        // The label decides the scale. 2.50 shown with Id (mA) becomes 2500 µA, and 0.500 shown
        // with Id (nA) becomes 0.0005 µA.
        if (Id_but.getText().toString().equals("Id (mA)")){
            I = I*1000;
        }
        if (Id_but.getText().toString().equals("Id (nA)")){
            I = I/1000;
        }

        GM = parseBox(Gm_);
        VSAT = parseBox(Vsat_);
        if (Vsat_but.getText().toString().equals("Vsat (mV)")){
            VSAT = VSAT/1000;
        }

        W = parseBox(Width_);
        L = parseBox(Length_);
        SI = parseBox(SigmaId_);
        VOS = parseBox(SigmaVos_);
        BW = parseBox(BandWidth_);

        // Computed from the raw boxes before the floor below. The WL case computes it again after
        // clamping, and the two-input modes overwrite it from their equations.
        Rt = W / L; // Is W/L ratio
        A = W * L;  // Area in um^2

        // Replaces zero or too small input values
        if (I == 0) { I = 1.0; }
        if (VSAT == 0) {VSAT = 1.0; }
        if (GM == 0) {GM = 1.0; }

        // With LMIN 500, any W or L below 0.5, including an empty box, is raised to 0.5.
        if (W < LMIN/1000){W = LMIN/1000; }
        if (L < LMIN/1000){L = LMIN/1000; }
        if (SI == 0) { SI = 1.0; }
        if (VOS == 0) {VOS = 1.0; }
        if (BW == 0) {BW = 100.0; }

        if (STAT == "WL") { Rt = W / L; }

        if (VARS=="gmI" && region=="st") {  // G_I
            VSAT = 2 * I * 0.000001/(GM*0.001) ;
            Rt = (GM*0.001)/(VSAT*BETA);
        }
        // This block has no region test, so it also runs in weak inversion. GM = 2·I/VSAT in mS,
        // then Rt follows as in gmI. Example: I 1 and VSAT 0.0405 give GM ≈ 0.0494.
        if (VARS=="vsatI") {    // Vsat_I
            GM = 2 * I * 0.001/VSAT;
            Rt = (GM*0.001)/(VSAT*BETA);
        }
        if (VARS=="gmvsat" && region=="st") {   // G_Vgt
            // Example: GM 0.0493 and VSAT 0.0405 give I = 49.3 × 0.0405 / 2 ≈ 1.0 µA.
            I = GM * 1000 * VSAT / 2;
            Rt = (GM*0.001)/(VSAT*BETA);
        }
        // Rt must come from W/L, so this mode pairs with STAT "WL". Example: I 1, Rt 10 and BETA
        // 1.22e-4 give VSAT = √(2e-6 / 1.22e-3) ≈ 0.0405 V and GM = √(2 × 1.22e-3) ≈ 0.0493 mS.
        if (VARS=="I" && region=="st") {
            VSAT = Math.sqrt(I * 0.000002/(Rt * BETA));
            GM = Math.sqrt(I * BETA * Rt * 2);
        }
        if (VARS=="I" && region == "wk") {
            // Example for weak inversion, where GM = I/(NWK·VT): I 1 µA gives 0.001 / 0.0375 ≈
            // 0.0267 mS.
            GM = (I * 0.001)/MUT;
        }
        if (VARS=="vsat" && region=="st") {
            I = Rt * BETA * VSAT * VSAT/0.000002;
            GM = 0.002 * I/VSAT;
        }
        if (VARS=="gm" && region=="st") {
            // After converting mS to S, I = GM²/(2·BETA·Rt) and VSAT = GM/(BETA·Rt). Example: GM
            // 0.0493 and Rt 10 give I ≈ 1.0 µA and VSAT ≈ 0.0405 V.
            I = GM * GM/(BETA * Rt) / 2;
            VSAT = GM/1000/(BETA*Rt);
        }
        if (VARS=="gm" && region=="wk") {
            // Inverse of the weak-inversion GM step. GM 0.0267 gives I ≈ 1.0 µA.
            I = GM*MUT*1000;
        }

        if ((STAT!="WL") && (region == "wk")){   // RATIO
            // In weak inversion without fixed geometry, Rt is set to the reciprocal of the IWK
            // product below, so IWK then evaluates to exactly 1.
            Rt = 1.0 / (NWK * 2 * BETA * 1E6 * Math.pow(VTEMP, 2));
        }

        if (STAT=="siVos") {     // Vos mismatch fixed
            // A is the area that meets the offset target. W and L then split it so that W·L = A
            // and W/L = Rt. Example: AVT 13, VOS 1, I 1, GM 0.0493 and AB 1 give A ≈ 169.04; with
            // Rt 10, W ≈ 41.1 and L ≈ 4.11.
            A = ((AVT/VOS)*(AVT/VOS)) + ((0.01*I*AB/(VOS*GM))*(0.01*I*AB/(VOS*GM)));
            W = Math.sqrt(Rt*A);
            L = Math.sqrt(A/Rt);
            SI = Math.sqrt( ((AB*AB) + ((AVT*GM/(I*0.01))*(AVT*GM/(I*0.01)))) /A);
        }

        if (STAT=="siI") {     // Id mismatch fixed
            // The same split for a current-mismatch target. Example: SI 1 with AVT 13, GM 0.0493
            // and I 1 gives A ≈ 1 + 64.1² ≈ 4110, so W ≈ 203 and L ≈ 20.3 at Rt 10.
            A = ((AB/SI)*(AB/SI)) + (((GM*AVT/(SI*I*0.01))*(GM*AVT/(SI*I*0.01))));
            W = Math.sqrt(Rt*A);
            L = Math.sqrt(A/Rt);
            VOS = Math.sqrt( ((AVT*AVT) + (0.01*AB*I/GM)*(0.01*AB*I/GM))/ A);
        }

        if (STAT=="L"){     // L fixed
            // With L fixed, W follows from the ratio; for example L 1 and Rt 10 give W 10. Both
            // mismatch figures then come from the resulting area.
            W = Rt * L;
            A = W * L;
            VOS = Math.sqrt(((AVT*AVT) + (0.01*AB*I/GM)*(0.01*AB*I/GM))/ A);
            SI = Math.sqrt( ((AB*AB) + ((AVT*GM/(I*0.01))*(AVT*GM/(I*0.01)))) /A);
        }
        if (STAT=="W") {  // W fixed
            // With W fixed, L follows from the ratio; for example W 10 and Rt 10 give L 1.
            L = W / Rt;
            A = W * L;
            VOS = Math.sqrt(((AVT*AVT) + (0.01*AB*I/GM)*(0.01*AB*I/GM))/ A);
            SI = Math.sqrt( ((AB*AB) + ((AVT*GM/(I*0.01))*(AVT*GM/(I*0.01)))) /A);
        }

        if (STAT=="WL") {
            Rt = W / L;
            A = W * L;
            // Example: W 10, L 1, AVT 13, AB 1, I 1 and GM 0.0493 give A 10, VOS ≈ √(169.04 / 10)
            // ≈ 4.11 and SI ≈ √(4110 / 10) ≈ 20.3.
            VOS = Math.sqrt(((AVT*AVT) + (0.01*AB*I/GM)*(0.01*AB*I/GM))/ A);
            SI = Math.sqrt( ((AB*AB) + ((AVT*GM/(I*0.01))*(AVT*GM/(I*0.01)))) /A);
        }

        // Example: Rt 10 and BETA 1.22e-4 give 1.45 × 2 × 10 × 1.22e-4 × 1e6 × 0.02586² ≈ 2.36,
        // which is shown in IdWeakLim.
        IWK= NWK * 2 * Rt * BETA * 1E6 * Math.pow(VTEMP, 2);
        // Example: CGO 2.2e-10 and W 10 give CGD 2.2. In weak inversion CGS is this same overlap
        // term.
        CGD = 1E9 * CGO * W;

        if (region == "wk"){
            CGS = (1E9 * CGO * W);
        }

        if (region == "st"){
            // Strong inversion adds two thirds of the channel term COX·L. Example: W 10 and L 1
            // give (0.22 + 2.70 × 2/3) × 10 ≈ 20.2.
            CGS = (1E9 * CGO + COX * L * 2.0 / 3.0) * W;

        }
        if (region == "st") {
            // An area term W·LD·CJO plus a sidewall term (W + LD)·CJSW, scaled by 1000. Example: W
            // 10, LD 1 and CJO 0.0009 give about 9.0, with a negligible sidewall part. Weak
            // inversion keeps only the area term.
            CSBJ = ((W * LD * CJO) + ((W + LD) * CJSW))*1000.0;
        }
        if (region == "wk") {
            CSBJ = (W * LD * CJO)*1000.0;
        }

        if (region == "st"){
            // Uses the form √(8/3·kT·gm) with GM in mS, since 0.008/3 = 8/3 × 1e-3. The total
            // multiplies the density by √(BW·1e6), a factor of 1e4 for BW 100.
            IDN = (Math.sqrt((0.008)*KB*300*GM/3))*1E9;
            IDNtot = (Math.sqrt(BW*1E6*(0.008)*KB*300*GM/3))*1E9;
        }
        if (region == "wk"){
            IDN = (Math.sqrt((0.002)*Q*I))*1000;
            IDNtot = (Math.sqrt(BW*1E6*(0.002)*Q*I))*1000;
        }

        // Update EditText Boxes
        if ((VARS != "I") && (VARS != "vsatI") && (VARS != "gmI")){
            if (I>=1000){
                Id.setText(toSignificantFiguresString(I/1000,3));
                Id_but.setText("Id (mA)");
                Id_but.setTextColor(Color.parseColor("#006600"));

            }
            else if (I<0.001){
                Id.setText(toSignificantFiguresString(I*1000,3));
                Id_but.setText("Id (nA)");
                Id_but.setTextColor(Color.parseColor("#660000"));
            }
            else {
                Id.setText(toSignificantFiguresString(I, 3));
                Id_but.setText("Id (µA)");
                Id_but.setTextColor(Color.parseColor("#000000"));
            }
        }
        // Gm is written only when it is derived. The modes that contain gm leave the box as the
        // user typed it.
        if ((VARS=="I") || (VARS=="vsat") || (VARS =="vsatI")){
            Gm.setText(toSignificantFiguresString(GM,3));
        }
        // Vsat is written only when it is derived, using the same mV threshold as onCreate.
        if ((VARS != "vsat") && (VARS != "gmvsat") && (VARS != "vsatI")){
            if (VSAT<0.001){
                Vsat.setText(toSignificantFiguresString(VSAT*1000,3));
                Vsat_but.setText("Vsat (mV)");
                Vsat_but.setTextColor(Color.parseColor("#660000"));
            }
            else {
                Vsat.setText(toSignificantFiguresString(VSAT,3));
                Vsat_but.setText("Vsat (V)");
                Vsat_but.setTextColor(Color.parseColor("#000000"));
            }
        }
        // Each STAT case writes only the geometric and mismatch boxes derived in it. BandWidth is
        // never written back.
        if ((STAT=="WL")){
            SigmaId.setText(toSignificantFiguresString(SI,3));
            SigmaVos.setText(toSignificantFiguresString(VOS,3));
        }
        if ((STAT=="W")){
            Length.setText(toSignificantFiguresString(L,3));
            SigmaId.setText(toSignificantFiguresString(SI,3));
            SigmaVos.setText(toSignificantFiguresString(VOS,3));
        }
        if ((STAT=="L")){
            Width.setText(toSignificantFiguresString(W,3));
            SigmaId.setText(toSignificantFiguresString(SI,3));
            SigmaVos.setText(toSignificantFiguresString(VOS,3));
        }
        if ((STAT=="siVos")){
            Width.setText(toSignificantFiguresString(W,3));
            Length.setText(toSignificantFiguresString(L,3));
            SigmaId.setText(toSignificantFiguresString(SI,3));
        }
        if ((STAT=="siI")){
            Width.setText(toSignificantFiguresString(W,3));
            Length.setText(toSignificantFiguresString(L,3));
            SigmaVos.setText(toSignificantFiguresString(VOS,3));
        }


        // IDN goes to the view with id Vth, IDNtot to VthTot, and IWK to IdWeakLim.
        Cgs.setText(toSignificantFiguresString(CGS,3));
        Cgd.setText(toSignificantFiguresString(CGD,3));
        Csbj.setText(toSignificantFiguresString(CSBJ,3));
        Vth.setText(toSignificantFiguresString(IDN,3));
        Vth_tot.setText(toSignificantFiguresString(IDNtot,3));
        IdWeakLim.setText(toSignificantFiguresString(IWK,3));

        // Persistent Store of newly input values
        savePreferences("Id", String.valueOf(I));
        savePreferences("Gm", String.valueOf(GM));
        savePreferences("Vsat", String.valueOf(VSAT));
        savePreferences("Width", String.valueOf(W));
        savePreferences("Length", String.valueOf(L));
        savePreferences("SigmaId", String.valueOf(SI));
        savePreferences("SigmaVos", String.valueOf(VOS));
        savePreferences("BandWidth", String.valueOf(BW));
        savePreferences("Techno",String.valueOf(TechnoSpin));

    }

    // Function that saves the persistent EditText box Input values

    private void savePreferences(String key, String value){
        // Each call opens its own editor, and apply() writes to disk asynchronously. func's nine
        // calls therefore queue nine separate writes, and each value is visible to getString in
        // this process at once.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    // Function that reads a box as a number. An empty box counts as 0, which the callers then
    // replace by its default.
    private double parseBox(String text){
        // Empty text is the only case mapped to 0. Any other text goes straight to
        // Double.parseDouble, which accepts forms like "1e-10".
        if (text.isEmpty()) { return 0.0; }
        return Double.parseDouble(text);
    }

    // Function that formats a double to the given number of significant figures
    public String toSignificantFiguresString(Double bd, int significantFigures) {
        // Locale.US keeps "." as the decimal point, so parseBox can read the text back. %G
        // switches to scientific form for values of 10^significantFigures and above, and for
        // values below 1e-4.
        String test = String.format(Locale.US, "%."+significantFigures+"G", bd);
        // Large values are turned back into plain digits: 1234.5 formats as 1.23E+03, parses to
        // 1230.0 and prints as 1230. Small values such as 5e-5 keep the form 5.00E-05, because
        // only "E+" is tested.
        if (test.contains("E+")) {
            Double tester = Double.parseDouble(String.format(Locale.US, "%."+significantFigures+"G", bd));
            test = String.format(Locale.US, "%.0f", tester);
        }
        return test;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles action bar item clicks
        final ViewFlipper vf;
        // Child 0 is the calculator, child 1 the new-process form and child 2 the change-process
        // form, as the cases below use them.
        vf = (ViewFlipper) findViewById(R.id.vf);

        switch (item.getItemId()) {
            case R.id.ChangeTechno:
                // The listeners are set again each time this item is chosen.
                // setOnItemSelectedListener and setOnClickListener replace the previous listener,
                // so only one of each stays active.
                vf.setDisplayedChild(2);

                Button OK2 = (Button) findViewById(R.id.OK2);

                Techno2 = (Spinner) findViewById(R.id.Techno2);

                final EditText U0N2 = (EditText) findViewById(R.id.U0N2);
                final EditText U0P2 = (EditText) findViewById(R.id.U0P2);
                final EditText ABN2 = (EditText) findViewById(R.id.ABN2);
                final EditText ABP2 = (EditText) findViewById(R.id.ABP2);
                final EditText AVTN2 = (EditText) findViewById(R.id.AVTN2);
                final EditText AVTP2 = (EditText) findViewById(R.id.AVTP2);
                final EditText LDN2 = (EditText) findViewById(R.id.LDN2);
                final EditText LDP2 = (EditText) findViewById(R.id.LDP2);

                final EditText TOXN2 = (EditText) findViewById(R.id.TOXN2);
                final EditText TOXP2 = (EditText) findViewById(R.id.TOXP2);
                final EditText CG0N2 = (EditText) findViewById(R.id.CG0N2);
                final EditText CG0P2 = (EditText) findViewById(R.id.CG0P2);
                final EditText CJ0N2 = (EditText) findViewById(R.id.CJ0N2);
                final EditText CJ0P2 = (EditText) findViewById(R.id.CJ0P2);

                final EditText CJSWN2 = (EditText) findViewById(R.id.CJSWN2);
                final EditText CJSWP2 = (EditText) findViewById(R.id.CJSWP2);
                final EditText LMINN2 = (EditText) findViewById(R.id.LMINN2);
                final EditText LMINP2 = (EditText) findViewById(R.id.LMINP2);

                // Shares technolist with the main spinner, so entries added from the new-process
                // form appear here as well.
                final ArrayAdapter<String> adapter_proc2 = new ArrayAdapter<String>(MainActivity.this, R.layout.list_item, technolist);
                Techno2.setAdapter(adapter_proc2);

                Techno2.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                                // Loading the boxes also overwrites TechnoSpin. func reads the
                                // main spinner's position again before use, so this value does not
                                // steer the main calculation.
                                TechnoSpin = Techno2.getSelectedItemPosition();
                                HashMap<String, String> procc = process.get(TechnoSpin);

                                AVTN2.setText(procc.get("AVT_n"));
                                AVTP2.setText(procc.get("AVT_p"));
                                ABN2.setText(procc.get("AB_n"));
                                ABP2.setText(procc.get("AB_p"));
                                TOXN2.setText(procc.get("TOX_n"));
                                TOXP2.setText(procc.get("TOX_p"));
                                U0N2.setText(procc.get("U0_n"));
                                U0P2.setText(procc.get("U0_p"));
                                CG0N2.setText(procc.get("CG0_n"));
                                CG0P2.setText(procc.get("CG0_p"));
                                CJ0N2.setText(procc.get("CJ0_n"));
                                CJ0P2.setText(procc.get("CJ0_p"));
                                CJSWN2.setText(procc.get("CJSW_n"));
                                CJSWP2.setText(procc.get("CJSW_p"));
                                LDN2.setText(procc.get("LD_n"));
                                LDP2.setText(procc.get("LD_p"));
                                LMINN2.setText(procc.get("LMIN_n"));
                                LMINP2.setText(procc.get("LMIN_p"));

                                vf.setDisplayedChild(2);

                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                OK2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This writes into the map held in process, so the calculator uses the
                        // edited values on its next recalculation. Values are stored as typed
                        // text. A zero or an empty box falls back to a default.
                        TechnoSpin = Techno2.getSelectedItemPosition();
                        // Edits the map in place. onCreate builds the built-in maps anew, so these
                        // edits last only for this activity instance.
                        procn = process.get(TechnoSpin);

                        // When a box is zero or empty these defaults apply: U0 200 for N and 100
                        // for P, AVT 5, AB 1, TOX 5, CG0 1e-10, CJ0 0.001, CJSW 1e-10, LD 0.2 and
                        // LMIN 200.
                        if (parseBox(U0N2.getText().toString()) == 0.0) {procn.put("U0_n", "200");}
                        else{procn.put("U0_n",U0N2.getText().toString());}
                        if (parseBox(U0P2.getText().toString()) == 0.0) {procn.put("U0_p", "100");}
                        else{procn.put("U0_p",U0P2.getText().toString());}
                        if (parseBox(AVTN2.getText().toString()) == 0.0) {procn.put("AVT_n", "5");}
                        else{procn.put("AVT_n",AVTN2.getText().toString());}
                        if (parseBox(AVTP2.getText().toString()) == 0.0) {procn.put("AVT_p", "5");}
                        else{procn.put("AVT_p",AVTP2.getText().toString());}
                        if (parseBox(ABN2.getText().toString()) == 0.0) {procn.put("AB_n", "1");}
                        else{procn.put("AB_n",ABN2.getText().toString());}
                        if (parseBox(ABP2.getText().toString()) == 0.0) {procn.put("AB_p", "1");}
                        else{procn.put("AB_p",ABP2.getText().toString());}
                        if (parseBox(TOXN2.getText().toString()) == 0.0) {procn.put("TOX_n", "5");}
                        else{procn.put("TOX_n",TOXN2.getText().toString());}
                        if (parseBox(TOXP2.getText().toString()) == 0.0) {procn.put("TOX_p", "5");}
                        else{procn.put("TOX_p",TOXP2.getText().toString());}

                        if (parseBox(CG0N2.getText().toString()) == 0.0) {procn.put("CG0_n", "1e-10");}
                        else{procn.put("CG0_n",CG0N2.getText().toString());}
                        if (parseBox(CG0P2.getText().toString()) == 0.0) {procn.put("CG0_p", "1e-10");}
                        else{procn.put("CG0_p",CG0P2.getText().toString());}
                        if (parseBox(CJ0N2.getText().toString()) == 0.0) {procn.put("CJ0_n", "0.001");}
                        else{procn.put("CJ0_n",CJ0N2.getText().toString());}
                        if (parseBox(CJ0P2.getText().toString()) == 0.0) {procn.put("CJ0_p", "0.001");}
                        else{procn.put("CJ0_p",CJ0P2.getText().toString());}

                        if (parseBox(CJSWN2.getText().toString()) == 0.0) {procn.put("CJSW_n", "1e-10");}
                        else{procn.put("CJSW_n",CJSWN2.getText().toString());}
                        if (parseBox(CJSWP2.getText().toString()) == 0.0) {procn.put("CJSW_p", "1e-10");}
                        else{procn.put("CJSW_p",CJSWP2.getText().toString());}

                        if (parseBox(LDN2.getText().toString()) == 0.0) {procn.put("LD_n", "0.2");}
                        else{procn.put("LD_n",LDN2.getText().toString());}
                        if (parseBox(LDP2.getText().toString()) == 0.0) {procn.put("LD_p", "0.2");}
                        else{procn.put("LD_p",LDP2.getText().toString());}

                        if (parseBox(LMINN2.getText().toString()) == 0.0) {procn.put("LMIN_n", "200");}
                        else{procn.put("LMIN_n",LMINN2.getText().toString());}
                        if (parseBox(LMINP2.getText().toString()) == 0.0) {procn.put("LMIN_p", "200");}
                        else{procn.put("LMIN_p",LMINP2.getText().toString());}

                        // Returns to the calculator without recalculating. The results use the new
                        // values after the next press that calls update_but.
                        vf.setDisplayedChild(0);
                    }
                });

                return true;

            case R.id.NewTechno:
                // Unlike the change form, this form starts from whatever its boxes already hold,
                // with no process loaded into them.
                vf.setDisplayedChild(1);
                final Button OK1 = (Button) findViewById(R.id.OK1);

                final EditText Foundry = (EditText)  findViewById(R.id.Foundry);
                final EditText Proc = (EditText)  findViewById(R.id.Proc);
                final EditText U0N = (EditText) findViewById(R.id.U0N);
                final EditText U0P = (EditText) findViewById(R.id.U0P);
                final EditText ABN = (EditText) findViewById(R.id.ABN);
                final EditText ABP = (EditText) findViewById(R.id.ABP);
                final EditText AVTN = (EditText) findViewById(R.id.AVTN);
                final EditText AVTP = (EditText) findViewById(R.id.AVTP);
                final EditText LDN = (EditText) findViewById(R.id.LDN);
                final EditText LDP = (EditText) findViewById(R.id.LDP);

                final EditText TOXN = (EditText) findViewById(R.id.TOXN);
                final EditText TOXP = (EditText) findViewById(R.id.TOXP);
                final EditText CG0N = (EditText) findViewById(R.id.CG0N);
                final EditText CG0P = (EditText) findViewById(R.id.CG0P);
                final EditText CJ0N = (EditText) findViewById(R.id.CJ0N);
                final EditText CJ0P = (EditText) findViewById(R.id.CJ0P);

                final EditText CJSWN = (EditText) findViewById(R.id.CJSWN);
                final EditText CJSWP = (EditText) findViewById(R.id.CJSWP);
                final EditText LMINN = (EditText) findViewById(R.id.LMINN);

                final EditText LMINP = (EditText) findViewById(R.id.LMINP);

                OK1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every parameter box must hold a number or be empty. Zeros and empty
                        // boxes are replaced by defaults, and empty Foundry or process names by
                        // placeholders.
                        HashMap<String, String> procn = new HashMap<String, String>();


                        // An empty name gets a placeholder, so the spinner label is never just
                        // "_".
                        if(Foundry.getText().toString().isEmpty()){procn.put("Foundry", "no_foundry");}
                        else {procn.put("Foundry", Foundry.getText().toString());}

                        if(Proc.getText().toString().isEmpty()){procn.put("ProcName", "noproc");}
                        else {procn.put("ProcName", Proc.getText().toString());}

                        // The same zero-or-empty defaults as in the change-process form.
                        if (parseBox(U0N.getText().toString()) == 0.0) {procn.put("U0_n", "200");}
                        else{procn.put("U0_n",U0N.getText().toString());}
                        if (parseBox(U0P.getText().toString()) == 0.0) {procn.put("U0_p", "100");}
                        else{procn.put("U0_p",U0P.getText().toString());}
                        if (parseBox(AVTN.getText().toString()) == 0.0) {procn.put("AVT_n", "5");}
                        else{procn.put("AVT_n",AVTN.getText().toString());}
                        if (parseBox(AVTP.getText().toString()) == 0.0) {procn.put("AVT_p", "5");}
                        else{procn.put("AVT_p",AVTP.getText().toString());}
                        if (parseBox(ABN.getText().toString()) == 0.0) {procn.put("AB_n", "1");}
                        else{procn.put("AB_n",ABN.getText().toString());}
                        if (parseBox(ABP.getText().toString()) == 0.0) {procn.put("AB_p", "1");}
                        else{procn.put("AB_p",ABP.getText().toString());}
                        if (parseBox(TOXN.getText().toString()) == 0.0) {procn.put("TOX_n", "5");}
                        else{procn.put("TOX_n",TOXN.getText().toString());}
                        if (parseBox(TOXP.getText().toString()) == 0.0) {procn.put("TOX_p", "5");}
                        else{procn.put("TOX_p",TOXP.getText().toString());}

                        if (parseBox(CG0N.getText().toString()) == 0.0) {procn.put("CG0_n", "1e-10");}
                        else{procn.put("CG0_n",CG0N.getText().toString());}
                        if (parseBox(CG0P.getText().toString()) == 0.0) {procn.put("CG0_p", "1e-10");}
                        else{procn.put("CG0_p",CG0P.getText().toString());}
                        if (parseBox(CJ0N.getText().toString()) == 0.0) {procn.put("CJ0_n", "0.001");}
                        else{procn.put("CJ0_n",CJ0N.getText().toString());}
                        if (parseBox(CJ0P.getText().toString()) == 0.0) {procn.put("CJ0_p", "0.001");}
                        else{procn.put("CJ0_p",CJ0P.getText().toString());}

                        if (parseBox(CJSWN.getText().toString()) == 0.0) {procn.put("CJSW_n", "1e-10");}
                        else{procn.put("CJSW_n",CJSWN.getText().toString());}
                        if (parseBox(CJSWP.getText().toString()) == 0.0) {procn.put("CJSW_p", "1e-10");}
                        else{procn.put("CJSW_p",CJSWP.getText().toString());}

                        if (parseBox(LDN.getText().toString()) == 0.0) {procn.put("LD_n", "0.2");}
                        else{procn.put("LD_n",LDN.getText().toString());}
                        if (parseBox(LDP.getText().toString()) == 0.0) {procn.put("LD_p", "0.2");}
                        else{procn.put("LD_p",LDP.getText().toString());}

                        if (parseBox(LMINN.getText().toString()) == 0.0) {procn.put("LMIN_n", "200");}
                        else{procn.put("LMIN_n",LMINN.getText().toString());}
                        if (parseBox(LMINP.getText().toString()) == 0.0) {procn.put("LMIN_p", "200");}
                        else{procn.put("LMIN_p",LMINP.getText().toString());}

                        // Appended to both lists in step, so spinner position and process index
                        // stay equal. Nothing here saves the entry; onCreate rebuilds only the
                        // built-in processes.
                        process.add(procn);
                        technolist.add(procn.get("Foundry").concat("_").concat(procn.get("ProcName")));

                        // A new adapter is built from the grown list, so the main spinner offers
                        // the new entry at the last position.
                        ArrayAdapter<String> adapter_proc = new ArrayAdapter<String>(MainActivity.this, R.layout.list_item, technolist);
                        Techno.setAdapter(adapter_proc);
                        vf.setDisplayedChild(0);
                    }
                });

                return true;

            case R.id.About:
                Context context = getApplicationContext();

                Toast.makeText(context, "MOS Parameters Calculator\n\n version 1.2\n\nCopyright Alex MARTIN\n         2017", Toast.LENGTH_LONG).show();

                return true;

            case R.id.action_close:
                Toast.makeText(this,"Closing MOS Parameters Calculator\n\n Version 1.2\n\nCopyright Alex MARTIN\n         2017",Toast.LENGTH_SHORT).show();
                // Closes the activity with finish() after showing a short toast.
                finish();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Static helper that hides the soft keyboard for any activity. hideSoftInputFromWindow needs a
     * window token, which a view supplies.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


}
