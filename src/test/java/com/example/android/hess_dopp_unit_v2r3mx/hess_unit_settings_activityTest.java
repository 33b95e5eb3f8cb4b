/*
 * Robolectric tests for the settings activity. Each test writes or removes the activity's private
 * settings file, opens the activity, and then checks the form fields and toasts, or the record
 * saved after clicking the update button. The file holds a single writeUTF record of tag-delimited
 * values. The record helper builds the exact string a save must produce, and writeFile/readFile
 * share the activity's file name, so both seeding and checking go through the same storage the
 * activity uses.
 */
package com.example.android.hess_dopp_unit_v2r3mx;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class hess_unit_settings_activityTest {

    private static final String FILE = "hessdopplersettings.txt";
    /**
     * Index 0 of each of these spinners is Yes and index 1 is No, as the update test's
     * setSelection shows.
     */
    private static final int[] YES_NO_SPINNERS = {R.id.fliporientation, R.id.suppressbgsound,
            R.id.suppressdisplay, R.id.enablesmartcable, R.id.enablesmartlocation, R.id.visiblesensordata};
    /**
     * The order must match the waveform spinner's entries, because tests use a position as an
     * index into this array.
     */
    private static final String[] WAVES = {"Triphasic", "Biphasic", "Monophasic", "Fetal Heart 1",
            "Fetal Heart 2", "Fetal Heart 3", "Fetal Blood Flow", "Maternal Sounds", "Placental Sounds"};
    /**
     * These marker values never appear on the form, so a save is expected to copy them unchanged
     * from the loaded record.
     */
    private static final String MARKERS = "<markerset>Yes</markerset><markerred>12</markerred>"
            + "<markergreen>34</markergreen><markerblue>56</markerblue><markerclear>7</markerclear>";
    private static final String DEFAULT_MARKERS = "<markerset>No</markerset><markerred>0</markerred>"
            + "<markergreen>0</markergreen><markerblue>0</markerblue><markerclear>0</markerclear>";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the activity through creation and resume, so the file has already been loaded
     * when this returns.
     */
    private static hess_unit_settings_activity open() {
        return Robolectric.buildActivity(hess_unit_settings_activity.class).setup().get();
    }

    /**
     * writeUTF writes a two-byte length before the modified UTF-8 bytes, so a record must encode
     * to at most 65535 bytes. MODE_PRIVATE replaces any earlier content.
     */
    private void writeFile(String record) throws IOException {
        DataOutputStream dos = new DataOutputStream(context.openFileOutput(FILE, Context.MODE_PRIVATE));
        dos.writeUTF(record);
        dos.close();
    }

    /**
     * Reads only the first record. An empty file makes readUTF throw EOFException.
     */
    private String readFile() throws IOException {
        DataInputStream dis = new DataInputStream(context.openFileInput(FILE));
        String record = dis.readUTF();
        dis.close();
        return record;
    }

    /** The record hesssettingsupdate writes, with yes on every yes/no spinner or on none. */
    private static String record(String addr, boolean yes, String wave, String markers, String vid, String pid) {
        // Tests compare saved files to this string with assertEquals, so the tag order and the
        // exact Yes/No words here are what every save must match.
        String yesno = yes ? "Yes" : "No";
        return "<deviceaddr>" + addr + "</deviceaddr><fliporientation>" + yesno + "</fliporientation>"
                + "<defaultdopplerwaveform>" + wave + "</defaultdopplerwaveform>"
                + "<suppressbgsound>" + yesno + "</suppressbgsound><suppressdisplay>" + yesno + "</suppressdisplay>"
                + "<enablesmartcable>" + yesno + "</enablesmartcable><enablesmartlocation>" + yesno + "</enablesmartlocation>"
                + "<visiblesensordata>" + yesno + "</visiblesensordata>" + markers
                + "<extravendorid>" + vid + "</extravendorid><extraproductid>" + pid + "</extraproductid>";
    }

    private static String text(hess_unit_settings_activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static Spinner spinner(hess_unit_settings_activity activity, int id) {
        return (Spinner) activity.findViewById(id);
    }

    private static void assertShows(hess_unit_settings_activity activity, String addr, boolean yes, int wave, String vid, String pid) {
        assertEquals(addr, text(activity, R.id.deviceaddr));
        assertEquals(vid, text(activity, R.id.vendorid));
        assertEquals(pid, text(activity, R.id.productid));
        for (int id : YES_NO_SPINNERS) {
            assertEquals(yes ? "Yes" : "No", spinner(activity, id).getSelectedItem().toString());
        }
        assertEquals(WAVES[wave], spinner(activity, R.id.defaultdopplerwaveform).getSelectedItem().toString());
    }

    /**
     * Takes the last child of the address field's container to be the update button. Moving the
     * button elsewhere in the layout breaks every test that saves.
     */
    private static void clickUpdate(hess_unit_settings_activity activity) {
        ViewGroup form = (ViewGroup) activity.findViewById(R.id.deviceaddr).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    private static void fill(hess_unit_settings_activity activity, String addr, String vid, String pid) {
        ((EditText) activity.findViewById(R.id.deviceaddr)).setText(addr);
        ((EditText) activity.findViewById(R.id.vendorid)).setText(vid);
        ((EditText) activity.findViewById(R.id.productid)).setText(pid);
    }

    @Test
    public void opensWithoutFileShowingNotFoundAndUpArrow() throws IOException {
        hess_unit_settings_activity activity = open();

        assertEquals(context.getString(R.string.System_FileErr0001), ShadowToast.getTextOfLatestToast());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(context.getString(R.string.app_name), toolbar.getTitle().toString());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertNotNull(toolbar.getNavigationIcon());

        // A save after a failed load must still write a full record, with the default markers.
        clickUpdate(activity);
        assertTrue(readFile().contains(DEFAULT_MARKERS));
    }

    @Test
    public void loadsEveryStoredValue() throws IOException {
        for (int wave = 0; wave < WAVES.length; wave++) {
            // Alternates values, starting with Yes on wave 0.
            boolean yes = wave % 2 == 0;
            // Tags in another order than the app writes them.
            String record = record("A1B2", yes, WAVES[wave], MARKERS, "1234", "77");
            // Moves the address element to the end of the record. The loader must therefore search
            // for tags rather than rely on their position.
            writeFile(record.substring(record.indexOf("<fliporientation>")) + "<deviceaddr>A1B2</deviceaddr>");

            // Opens a new activity on each pass, because the values are loaded only at creation.
            assertShows(open(), "A1B2", yes, wave, "1234", "77");
        }
    }

    @Test
    public void updateButtonSavesEveryValueInEnglishAndKeepsMarkers() throws IOException {
        writeFile(record("0000", false, "Triphasic", MARKERS, "0", "0"));
        hess_unit_settings_activity activity = open();

        for (int wave = 0; wave < WAVES.length; wave++) {
            // Odd indices select Yes, so the last pass (wave 8, Placental Sounds) saves No. This
            // is why the reopen check below expects false.
            boolean yes = wave % 2 == 1;
            for (int id : YES_NO_SPINNERS) {
                spinner(activity, id).setSelection(yes ? 0 : 1);
            }
            spinner(activity, R.id.defaultdopplerwaveform).setSelection(wave);
            fill(activity, "C3D4", "42", "9");
            clickUpdate(activity);

            // Each click is checked against the whole record, markers included.
            assertEquals(record("C3D4", yes, WAVES[wave], MARKERS, "42", "9"), readFile());
        }
        // Only the toast from the final click is checked.
        assertEquals(context.getString(R.string.System_SettingsUpdated), ShadowToast.getTextOfLatestToast());
        assertShows(open(), "C3D4", false, WAVES.length - 1, "42", "9");
    }

    @Test
    public void upArrowFinishesThePage() {
        hess_unit_settings_activity activity = open();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton in the toolbar, which includes the up arrow, so the test does
        // not depend on where that button sits.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }

        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingTagsTakeDefaultsAndUnknownWaveformShowsFirst() throws IOException {
        // Only an unknown waveform name is stored. The form should fall back to address 0000, ids
        // 0, No everywhere, and the first waveform.
        writeFile("<defaultdopplerwaveform>Sawtooth</defaultdopplerwaveform>");
        hess_unit_settings_activity activity = open();
        assertShows(activity, "0000", false, 0, "0", "0");

        clickUpdate(activity);
        // The fallback values are saved as they are shown, with the default markers.
        assertEquals(record("0000", false, "Triphasic", DEFAULT_MARKERS, "0", "0"), readFile());
    }

    @Test
    public void tagContentsAreEmptyForAnEmptyElementAndNullForAMissingOne() {
        hess_unit_settings_activity activity = open();

        assertEquals("", activity.getXMLTagContents("<a></a><b>x</b>", "<a>", "</a>"));
        assertEquals("x", activity.getXMLTagContents("<a></a><b>x</b>", "<b>", "</b>"));
        // A null result, not an empty one, marks an absent tag. This is how callers tell a missing
        // tag from an empty element.
        assertNull(activity.getXMLTagContents("<a></a>", "<b>", "</b>"));
    }

    @Test
    public void updateNormalisesAddressAndIds() throws IOException {
        writeFile(record("0000", false, "Triphasic", MARKERS, "0", "0"));
        hess_unit_settings_activity activity = open();
        // Columns hold the typed address, vendor id and product id, then the expected saved
        // values. An address of the wrong length (123, 12345) becomes 0000. Ids that are negative,
        // non-numeric, or past the int range (2147483648 is one above Integer.MAX_VALUE) become 0.
        // 007 keeps its leading zeros.
        String[][] typedAndSaved = {
                {"123", "-3", "abc", "0000", "0", "0"},
                {"12345", "12a", "-1", "0000", "0", "0"},
                {"A1B2", "007", "2147483648", "A1B2", "007", "0"},
        };
        for (String[] row : typedAndSaved) {
            fill(activity, row[0], row[1], row[2]);
            clickUpdate(activity);

            // The form itself is also rewritten with the corrected values.
            assertEquals(row[3], text(activity, R.id.deviceaddr));
            assertEquals(row[4], text(activity, R.id.vendorid));
            assertEquals(row[5], text(activity, R.id.productid));
            assertEquals(record(row[3], false, "Triphasic", MARKERS, row[4], row[5]), readFile());
        }
    }

    @Test
    public void unreadableOrUnwritableFileShowsFileError() throws IOException {
        // Creates an empty file, so the file opens but readUTF fails. That failure is expected to
        // give the second file error, not the not-found one.
        context.openFileOutput(FILE, Context.MODE_PRIVATE).close();
        hess_unit_settings_activity activity = open();
        String fileError = context.getString(R.string.System_FileErr0002);
        assertEquals(fileError, ShadowToast.getTextOfLatestToast());

        // 70000 one-byte characters exceed the 65535 bytes writeUTF can encode, so this save is
        // expected to fail.
        StringBuilder zeros = new StringBuilder();
        while (zeros.length() < 70000) {
            zeros.append('0');
        }
        fill(activity, "A1B2", zeros.toString(), "1");
        clickUpdate(activity);

        assertEquals(fileError, ShadowToast.getTextOfLatestToast());
        // Two toasts means one for the load failure and one for the save failure, with no
        // "updated" toast between them.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
