/*
 * Drives MainActivity under Robolectric through small helpers that find views by id, type text,
 * click, pick spinner positions and menu items. After each action the helpers advance the main
 * looper, so posted work runs before the assertions. Each test builds a fresh activity with start.
 * Saved values are read straight from the default SharedPreferences, so the persistence checks
 * compare stored strings rather than boxes. The expected figures are display strings with three
 * significant digits, so any change to formatting breaks them.
 */
package com.elsator.laurent.mos_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * One test for each job the app offers, then the rules they rest on. Each starts MainActivity as
 * Android does, taps its views and menu items, and reads its views, toasts and saved values.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start; every other helper needs start to have run first, or it dereferences null.
     */
    private MainActivity activity;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * Runs the main-looper tasks that fall due within one second of the paused clock, so Handler
     * posts, such as the ad stub's load, finish before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private TextView view(int id) {
        return (TextView) activity.findViewById(id);
    }

    private String text(int id) {
        return view(id).getText().toString();
    }

    /**
     * Only sets the text and does not trigger a calculation; tests that expect new results follow
     * it with a Calculate tap.
     */
    private void type(int id, String value) {
        view(id).setText(value);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Hands the activity a menu item with this id, as a tap in the toolbar menu would, then idles.
     */
    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private Spinner spinner(int id) {
        return (Spinner) activity.findViewById(id);
    }

    /**
     * Idling after setSelection gives any posted selection callback time to run before the
     * assertions.
     */
    private void pick(int id, int position) {
        spinner(id).setSelection(position);
        idle();
    }

    private int displayedChild() {
        return ((ViewFlipper) activity.findViewById(R.id.vf)).getDisplayedChild();
    }

    /**
     * Returns null for a key never saved; numbers are stored as strings, so they are compared as
     * text such as "20.0".
     */
    private static String saved(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    @Test
    public void startShowsToolbarProcessesAndFirstLaunchValues() {
        start();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(toolbar.getLogo());
        assertEquals(4, toolbar.getMenu().size());

        Spinner techno = spinner(R.id.Techno);
        assertEquals(8, techno.getCount());
        assertEquals("MOSparam_500_50", techno.getItemAtPosition(0));
        assertEquals("MOSparam_45_10", techno.getItemAtPosition(7));
        // On a first launch with no saved Techno, position 1 is selected; the calculate test later
        // finds "1" saved.
        assertEquals("MOSparam_350_33", techno.getSelectedItem());

        assertEquals("Id (µA)", text(R.id.Id_but));
        assertEquals("1.00", text(R.id.Id));
        assertEquals("10.0", text(R.id.Width));
        assertEquals("1.00", text(R.id.Length));
        assertEquals("100", text(R.id.BandWidth));
        // The worked figures for MOSparam_350_33, NMOS, strong inversion.
        assertEquals("0.0298", text(R.id.Vsat));
        assertEquals("0.0672", text(R.id.Gm));
        assertEquals("1.90", text(R.id.SigmaVos));
        assertEquals("12.8", text(R.id.SigmaId));
        assertEquals("4.38", text(R.id.IdWeakLim));
        assertEquals("35.6", text(R.id.Cgs));
        assertEquals("2.10", text(R.id.Cgd));
        assertEquals("8.10", text(R.id.Csbj));
        assertEquals("0.000862", text(R.id.Vth));
        assertEquals("8.62", text(R.id.VthTot));
    }

    @Test
    public void calculateDerivesResultsAndSavesValues() {
        start();
        // Doubling W from 10 to 20 multiplies gm by √2 (0.0672 · 1.414 ≈ 0.0951) and doubles Cgd,
        // which scales with W, from 2.10 to 4.20.
        type(R.id.Width, "20");
        tap(R.id.Calculate);
        assertEquals("0.0951", text(R.id.Gm));
        assertEquals("4.20", text(R.id.Cgd));
        assertEquals("20.0", saved("Width"));
        assertEquals("1", saved("Techno"));
    }

    @Test
    public void inputButtonsChooseWhichBoxesAreInputs() {
        start();
        // With gm as the input, Id and Length stay editable while Vsat and Width become derived.
        tap(R.id.Gm_but);
        assertTrue(view(R.id.Id).isEnabled());
        assertTrue(view(R.id.Gm).isEnabled());
        assertFalse(view(R.id.Vsat).isEnabled());
        assertFalse(view(R.id.Width).isEnabled());
        assertTrue(view(R.id.Length).isEnabled());

        // A SigmaVos target fixes the gate area, so both Width and Length become outputs.
        tap(R.id.SigmaVos_but);
        assertTrue(view(R.id.SigmaVos).isEnabled());
        assertFalse(view(R.id.Width).isEnabled());
        assertFalse(view(R.id.Length).isEnabled());
        type(R.id.SigmaVos, "0.5");
        tap(R.id.Calculate);
        // Area (6 / 0.5)² + (0.011 / (0.5 · 0.0672))² ≈ 144.1 at W/L ≈ 9.99.
        assertEquals("37.9", text(R.id.Width));
        assertEquals("3.80", text(R.id.Length));
    }

    @Test
    public void pmosUsesItsOwnParameters() {
        start();
        // The same sizes and Id with PMOS parameters give a lower gm (0.0448 against 0.0672);
        // tapping NMOS must restore the NMOS figure.
        tap(R.id.PMOS);
        assertEquals("0.0448", text(R.id.Gm));
        tap(R.id.NMOS);
        assertEquals("0.0672", text(R.id.Gm));
    }

    @Test
    public void weakInversionUsesItsOwnFormulasAndButtonRules() {
        start();
        tap(R.id.WeakInversion);
        assertEquals("0.0267", text(R.id.Gm));
        assertEquals(text(R.id.Cgd), text(R.id.Cgs));
        assertEquals("1.79E-08", text(R.id.Vth));

        // A mismatch target is taken with both W and L fixed, unlike in strong inversion.
        tap(R.id.SigmaId_but);
        assertTrue(view(R.id.SigmaId).isEnabled());
        assertFalse(view(R.id.Width).isEnabled());
    }

    @Test
    public void gmInputInWeakInversionGivesBackTheId() {
        start();
        tap(R.id.WeakInversion);
        tap(R.id.Gm_but);
        // With gm as the input in weak inversion, the Id box is disabled but still shows the
        // starting 1.00 µA in µA.
        assertFalse(view(R.id.Id).isEnabled());
        assertEquals("Id (µA)", text(R.id.Id_but));
        assertEquals("1.00", text(R.id.Id));
    }

    @Test
    public void pickingATechnologyRecalculatesWithIt() {
        start();
        // Position 0 is saved as "0" on the pick alone, without a Calculate tap.
        pick(R.id.Techno, 0);
        assertEquals("0.0493", text(R.id.Gm));
        assertEquals("0", saved("Techno"));
    }

    @Test
    public void lastInputsComeBackAtTheNextStart() {
        start();
        pick(R.id.Techno, 3);
        type(R.id.Width, "20");
        tap(R.id.Calculate);
        activity.finish();

        // The second start builds a new activity; the preferences, which live on through one test,
        // are its only link to the first.
        start();
        assertEquals("MOSparam_180_18", spinner(R.id.Techno).getSelectedItem());
        assertEquals("20.0", text(R.id.Width));
    }

    @Test
    public void savedAddedTechnologyFallsBackToTheDefaultAtStart() {
        // Index "8" lies past the eight built-in processes (0 to 7), as an added technology would;
        // the start must fall back to position 1 and its Cgs of 35.6.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Techno", "8").commit();
        start();
        assertEquals("MOSparam_350_33", spinner(R.id.Techno).getSelectedItem());
        assertEquals("35.6", text(R.id.Cgs));
    }

    @Test
    public void editedTechnologyIsUsedByTheNextCalculation() {
        start();
        menu(R.id.ChangeTechno);
        // Flipper child 2 is the edit page, child 1 the new-technology page and child 0 the main
        // page, as the other tests assert.
        assertEquals(2, displayedChild());
        pick(R.id.Techno2, 1);
        assertEquals("450", text(R.id.U0N2));
        assertEquals("350", text(R.id.LMINN2));

        // U0 900 replaces the listed 450; the zero TOX and the empty CG0 check that both kinds of
        // blank entry take defaults.
        type(R.id.U0N2, "900");
        type(R.id.TOXN2, "0");
        type(R.id.CG0N2, "");
        tap(R.id.OK2);
        assertEquals(0, displayedChild());
        tap(R.id.Calculate);
        // U0 900 and the TOX default 5: BETA ≈ 6.33e-4, gm = √(2 · BETA · 10).
        assertEquals("0.112", text(R.id.Gm));
        // The empty CG0 box takes its default 1e-10: Cgd = 1e9 · 1e-10 · 10.
        assertEquals("1.00", text(R.id.Cgd));
    }

    @Test
    public void addedTechnologyTakesPlaceholdersAndDefaults() {
        start();
        menu(R.id.NewTechno);
        assertEquals(1, displayedChild());
        // All eighteen parameter boxes, an N and a P box for each field, are set to 0; U0N is then
        // emptied so the empty case is covered as well.
        int[] boxes = {R.id.U0N, R.id.U0P, R.id.ABN, R.id.ABP, R.id.AVTN, R.id.AVTP, R.id.LDN, R.id.LDP,
                R.id.TOXN, R.id.TOXP, R.id.CG0N, R.id.CG0P, R.id.CJ0N, R.id.CJ0P, R.id.CJSWN, R.id.CJSWP,
                R.id.LMINN, R.id.LMINP};
        for (int box : boxes) {
            type(box, "0");
        }
        type(R.id.U0N, "");
        tap(R.id.OK1);
        assertEquals(0, displayedChild());
        // The new process is appended at position 8 under a placeholder name, because no name was
        // typed.
        assertEquals(9, spinner(R.id.Techno).getCount());
        assertEquals("no_foundry_noproc", spinner(R.id.Techno).getItemAtPosition(8));

        pick(R.id.Techno, 8);
        // Defaults U0 200 and TOX 5: BETA ≈ 1.41e-4, gm = √(2 · BETA · 10).
        assertEquals("0.0530", text(R.id.Gm));
    }

    @Test
    public void aboutShowsNameVersionAndCopyright() {
        start();
        menu(R.id.About);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast.contains("MOS Parameters Calculator"));
        assertTrue(toast.contains("version 1.2"));
        assertTrue(toast.contains("Copyright"));
    }

    @Test
    public void closeShowsAToastAndFinishes() {
        start();
        menu(R.id.action_close);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Closing"));
        // isFinishing confirms that finish was called after the closing toast.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsLoadAndTheInterstitialIsShownOnceLoaded() {
        start();
        List<String> messages = new ArrayList<String>();
        // These lines are logged by the AdView and InterstitialAd stubs and are the only sign in a
        // test that the banner was requested and the interstitial shown.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            messages.add(item.msg);
        }
        assertTrue(messages.contains("AdView loadAd"));
        assertTrue(messages.contains("InterstitialAd show"));
    }

    @Test
    public void calculateTogglesAndHideKeyboardHidesTheKeyboard() {
        start();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // After one Calculate tap the soft input reads as visible; the static hideKeyboard must
        // then hide it again.
        tap(R.id.Calculate);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        MainActivity.hideKeyboard(activity);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void unitsSwitchAndAreReadBack() {
        start();
        tap(R.id.Gm_but);
        tap(R.id.Id_but);
        // gm alone is the input: Id and Vsat are derived.
        type(R.id.Gm, "10");
        tap(R.id.Calculate);
        assertEquals("Id (mA)", text(R.id.Id_but));
        assertEquals("22.1", text(R.id.Id));
        tap(R.id.Id_but);
        // The display of 22.1 mA is stored as 22100.0, so the saved Id is in µA whatever unit the
        // label shows.
        assertEquals("22100.0", saved("Id"));

        tap(R.id.Id_but);
        type(R.id.Gm, "0.0001");
        tap(R.id.Calculate);
        assertEquals("Id (nA)", text(R.id.Id_but));
        // A gm 10⁵ times smaller gives an Id 10¹⁰ times smaller under the square law: 22100 µA
        // becomes 2.21e-6 µA, shown as 0.00221 nA.
        assertEquals("0.00221", text(R.id.Id));
        assertEquals("Vsat (mV)", text(R.id.Vsat_but));
        assertEquals("0.0443", text(R.id.Vsat));
        tap(R.id.Vsat_but);
        // Vsat is stored in volts: the 0.0443 mV shown is saved as 4.43e-5.
        assertEquals(4.43e-5, Double.parseDouble(saved("Vsat")), 1e-12);
    }

    @Test
    public void zeroOrEmptyBoxIsReplacedByItsDefault() {
        start();
        type(R.id.Id, "0");
        type(R.id.BandWidth, "0");
        type(R.id.Width, "");
        tap(R.id.Calculate);
        // Zero or empty boxes take defaults: Id 1.0 µA, bandwidth 100, and Width 0.35, the same
        // value as this process's minimum length.
        assertEquals("1.0", saved("Id"));
        assertEquals("100.0", saved("BandWidth"));
        assertEquals("0.35", saved("Width"));
    }

    @Test
    public void lengthBelowTheProcessMinimumIsRaisedToIt() {
        start();
        type(R.id.Length, "0.1");
        tap(R.id.Calculate);
        assertEquals("0.35", saved("Length"));
        // With L raised from 0.1 to 0.35, Cgs falls from 35.6 to 13.8. This matches an overlap
        // part equal to Cgd (2.10) plus an area part scaling with L: 33.5 · 0.35 + 2.10 ≈ 13.8.
        assertEquals("13.8", text(R.id.Cgs));
    }
}
