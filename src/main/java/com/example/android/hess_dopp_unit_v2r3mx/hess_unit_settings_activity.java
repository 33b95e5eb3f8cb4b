/*
 * Loads the unit settings from one private file, shows them in spinners and text fields, and
 * writes them back when the user saves. onCreate reads the file as a single string, pulls each
 * value out with getXMLTagContents, uses a default for any missing tag, and maps the stored
 * English strings onto spinner positions. hesssettingsupdate does the reverse: it reads the
 * widgets, turns each displayed choice back into its English string, checks the device address and
 * the two ids, rebuilds the tagged string and overwrites the file. The marker values are loaded in
 * onCreate and written back unchanged, because no widget here edits them.
 */
package com.example.android.hess_dopp_unit_v2r3mx;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class  hess_unit_settings_activity extends ActionBarActivity {

    /**
     * Marker values have no widget on this screen. They are held here between onCreate and
     * hesssettingsupdate so that saving writes back the values that were read, instead of dropping
     * those tags.
     */
    private String mMarkerSet, mMarkerRed, mMarkerGreen, mMarkerBlue, mMarkerClear;
    /**
     * The six yes/no spinners use position 0 for yes and 1 for no, as the selection code in
     * onCreate assumes. mDefaultDopplerWaveform uses positions 0 to 8 of its own list.
     */
    private Spinner mFlipOrientation, mDefaultDopplerWaveform, mSuppressBGSound, mSuppressDisplay, mEnableSmartCable, mEnableSmartLocation, mVisibleSensorData;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hesssettingsupdate writes to this same file name, so both must change together or saved
        // settings will not be read back.
        String filename = "hessdopplersettings.txt";
        setContentView(R.layout.hess_unit_settings_page);
        String settingsdata;
        String fliporientation, deviceaddr, defaultdopplerwaveform, suppressbgsound, suppressdisplay, enablesmartcable, enablesmartlocation, visiblesensordata;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow, which onSupportNavigateUp handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // One adapter serves all six yes/no spinners. The order of R.array.yesno_array fixes what
        // positions 0 and 1 mean in the selection code below.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,
                R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mFlipOrientation = (Spinner) findViewById(R.id.fliporientation);
        mFlipOrientation.setAdapter(yesnoAdapter);

        mSuppressBGSound = (Spinner) findViewById(R.id.suppressbgsound);
        mSuppressBGSound.setAdapter(yesnoAdapter);

        mSuppressDisplay = (Spinner) findViewById(R.id.suppressdisplay);
        mSuppressDisplay.setAdapter(yesnoAdapter);

        mEnableSmartCable = (Spinner) findViewById(R.id.enablesmartcable);
        mEnableSmartCable.setAdapter(yesnoAdapter);

        mEnableSmartLocation = (Spinner) findViewById(R.id.enablesmartlocation);
        mEnableSmartLocation.setAdapter(yesnoAdapter);

        mVisibleSensorData = (Spinner) findViewById(R.id.visiblesensordata);
        mVisibleSensorData.setAdapter(yesnoAdapter);

        // The selection code below hard-codes positions 0 to 8 in this order: Triphasic, Biphasic,
        // Monophasic, FetalHeart1, FetalHeart2, FetalHeart3, FetalBloodFlow, MaternalSounds,
        // PlacentalSounds. The array order must match.
        ArrayAdapter<CharSequence> dopplerwavetypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.dopplerwavetype_array, R.layout.hess_spinner_item);
        dopplerwavetypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mDefaultDopplerWaveform = (Spinner) findViewById(R.id.defaultdopplerwaveform);
        mDefaultDopplerWaveform.setAdapter(dopplerwavetypeAdapter);

        // If the file is missing or unreadable, every widget keeps its layout default and the
        // marker fields keep the same defaults that a missing tag gets.
        mMarkerSet = getResources().getString(R.string.English_YesNoArray_No);
        mMarkerRed = mMarkerGreen = mMarkerBlue = mMarkerClear = "0";
        // readUTF expects the two-byte length prefix that writeUTF puts in front. The file is
        // therefore one modified-UTF-8 string written by hesssettingsupdate, not plain text.
        try {
            DataInputStream dis = new DataInputStream(openFileInput(filename));
            try {
                settingsdata = dis.readUTF();
            } finally {
                dis.close();
            }
            String vid, pid;

            // Each lookup searches the whole string, so tag order in the file does not matter. A
            // missing tag gives null, and the default next to it is used.
            deviceaddr = getXMLTagContents(settingsdata, "<deviceaddr>", "</deviceaddr>");
            if (deviceaddr == null) {
                // hesssettingsupdate stores the same 0000 for an address that is not four
                // characters long.
                deviceaddr = "0000";
            }
            fliporientation = getXMLTagContents(settingsdata, "<fliporientation>", "</fliporientation>");
            if (fliporientation == null) {
                fliporientation = getResources().getString(R.string.English_YesNoArray_No);
            }
            defaultdopplerwaveform = getXMLTagContents(settingsdata, "<defaultdopplerwaveform>", "</defaultdopplerwaveform>");
            if (defaultdopplerwaveform == null) {
                defaultdopplerwaveform = getResources().getString(R.string.English_DopplerWaveTypeArray_Triphasic);
            }
            suppressbgsound = getXMLTagContents(settingsdata, "<suppressbgsound>", "</suppressbgsound>");
            if (suppressbgsound == null) {
                suppressbgsound = getResources().getString(R.string.English_YesNoArray_No);
            }
            suppressdisplay = getXMLTagContents(settingsdata, "<suppressdisplay>", "</suppressdisplay>");
            if (suppressdisplay == null) {
                suppressdisplay = getResources().getString(R.string.English_YesNoArray_No);
            }
            enablesmartcable = getXMLTagContents(settingsdata, "<enablesmartcable>", "</enablesmartcable>");
            if (enablesmartcable == null) {
                enablesmartcable = getResources().getString(R.string.English_YesNoArray_No);
            }
            enablesmartlocation = getXMLTagContents(settingsdata, "<enablesmartlocation>", "</enablesmartlocation>");
            if (enablesmartlocation == null) {
                enablesmartlocation = getResources().getString(R.string.English_YesNoArray_No);
            }
            visiblesensordata = getXMLTagContents(settingsdata, "<visiblesensordata>", "</visiblesensordata>");
            if (visiblesensordata == null) {
                visiblesensordata = getResources().getString(R.string.English_YesNoArray_No);
            }
            mMarkerSet = getXMLTagContents(settingsdata, "<markerset>", "</markerset>");
            if (mMarkerSet == null) {
                mMarkerSet = getResources().getString(R.string.English_YesNoArray_No);
            }
            mMarkerRed = getXMLTagContents(settingsdata, "<markerred>", "</markerred>");
            if (mMarkerRed == null) {
                mMarkerRed = "0";
            }
            mMarkerGreen = getXMLTagContents(settingsdata, "<markergreen>", "</markergreen>");
            if (mMarkerGreen == null) {
                mMarkerGreen = "0";
            }
            mMarkerBlue = getXMLTagContents(settingsdata, "<markerblue>", "</markerblue>");
            if (mMarkerBlue == null) {
                mMarkerBlue = "0";
            }
            mMarkerClear = getXMLTagContents(settingsdata, "<markerclear>", "</markerclear>");
            if (mMarkerClear == null) {
                mMarkerClear = "0";
            }
            // A missing vendor or product id defaults to 0, the same value hesssettingsupdate
            // stores for invalid input.
            vid = getXMLTagContents(settingsdata, "<extravendorid>", "</extravendorid>");
            if (vid == null) {
                vid = "0";
            }
            pid = getXMLTagContents(settingsdata, "<extraproductid>", "</extraproductid>");
            if (pid == null) {
                pid = "0";
            }

            // The text fields are filled only when the file was read successfully; otherwise they
            // keep their layout text.
            EditText editDeviceAddr = (EditText) findViewById(R.id.deviceaddr);
            editDeviceAddr.setText(deviceaddr);
            EditText editVendorID = (EditText) findViewById(R.id.vendorid);
            editVendorID.setText(vid);
            EditText editProductID = (EditText) findViewById(R.id.productid);
            editProductID.setText(pid);

            // Only an exact match with the English yes string selects position 0. Any other stored
            // value selects 1 (no).
            if (fliporientation.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mFlipOrientation.setSelection(0);
            } else {
                mFlipOrientation.setSelection(1);
            }

            // Position 0 is the fallback. Each if below overwrites it on a match, so an unknown
            // stored value, such as a misspelled name, leaves Triphasic selected.
            mDefaultDopplerWaveform.setSelection(0);
            if (defaultdopplerwaveform.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_Triphasic))) {
                mDefaultDopplerWaveform.setSelection(0);
            }
            if (defaultdopplerwaveform.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_Biphasic))) {
                mDefaultDopplerWaveform.setSelection(1);
            }
            if (defaultdopplerwaveform.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_Monophasic))) {
                mDefaultDopplerWaveform.setSelection(2);
            }
            if (defaultdopplerwaveform.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_FetalHeart1))) {
                mDefaultDopplerWaveform.setSelection(3);
            }
            if (defaultdopplerwaveform.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_FetalHeart2))) {
                mDefaultDopplerWaveform.setSelection(4);
            }
            if (defaultdopplerwaveform.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_FetalHeart3))) {
                mDefaultDopplerWaveform.setSelection(5);
            }
            if (defaultdopplerwaveform.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_FetalBloodFlow))) {
                mDefaultDopplerWaveform.setSelection(6);
            }
            if (defaultdopplerwaveform.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_MaternalSounds))) {
                mDefaultDopplerWaveform.setSelection(7);
            }
           if (defaultdopplerwaveform.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_PlacentalSounds))) {
                mDefaultDopplerWaveform.setSelection(8);
            }
            // This and the three spinners below follow the same rule as flip orientation: the
            // English yes string selects 0, and anything else selects 1.
            if (suppressbgsound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mSuppressBGSound.setSelection(0);
            } else {
                mSuppressBGSound.setSelection(1);
            }
            if (suppressdisplay.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mSuppressDisplay.setSelection(0);
            } else {
                mSuppressDisplay.setSelection(1);
            }
            if (enablesmartcable.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mEnableSmartCable.setSelection(0);
            } else {
                mEnableSmartCable.setSelection(1);
            }
            if (enablesmartlocation.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mEnableSmartLocation.setSelection(0);
            } else {
                mEnableSmartLocation.setSelection(1);
            }
            if (visiblesensordata.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mVisibleSensorData.setSelection(0);
            } else {
                mVisibleSensorData.setSelection(1);
            }
        }
        catch (FileNotFoundException e) {
            // This is reached when the file does not exist yet, for example before the first save.
            // Java requires this subclass catch to come before the IOException one.
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        }
        catch (IOException e) {
            // Any other read failure lands here, including a file too short for its length prefix.
            // Widgets then keep their layout defaults.
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * The up arrow enabled in onCreate ends this activity. Returning true tells the support
     * library the navigation was handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void hesssettingsupdate() throws IOException {
        EditText editDeviceAddr = (EditText) findViewById(R.id.deviceaddr);
        EditText editVendorID = (EditText) findViewById(R.id.vendorid);
        EditText editProductID = (EditText) findViewById(R.id.productid);
        String updatedFlipOrientation, updatedDefaultDopplerWaveform, updatedSuppressBGSound, updatedSuppressDisplay, updatedEnableSmartCable, updatedEnableSmartLocation, updatedVisibleSensorData;
        String updatedDeviceAddr, updatedVID, updatedPID;

        // Any address that is not exactly four characters long is replaced by 0000. For example,
        // 123 and 12345 both become 0000, while AB12 is kept because the characters themselves are
        // not checked.
        updatedDeviceAddr = editDeviceAddr.getText().toString();
        if (updatedDeviceAddr.length() != 4) {
            updatedDeviceAddr = "0000";
        }
        // The field is rewritten so the user sees the value that will actually be saved.
        editDeviceAddr.setText(updatedDeviceAddr);

        // Spinner text is compared with the displayed YesNoArray_ strings, but the English_
        // strings are stored. The file therefore holds the same values whatever text the spinner
        // shows, and onCreate can match them.
        updatedFlipOrientation = getResources().getString(R.string.English_YesNoArray_No);
        if (mFlipOrientation.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedFlipOrientation = getResources().getString(R.string.English_YesNoArray_Yes);
        }

        // Triphasic is stored if the selected text matches none of the nine names. The ifs are
        // independent, so if two resources held the same text, the later one would win.
        updatedDefaultDopplerWaveform = getResources().getString(R.string.English_DopplerWaveTypeArray_Triphasic);
        if (mDefaultDopplerWaveform.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_Triphasic))) {
            updatedDefaultDopplerWaveform = getResources().getString(R.string.English_DopplerWaveTypeArray_Triphasic);
        }
        if (mDefaultDopplerWaveform.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_Biphasic))) {
            updatedDefaultDopplerWaveform = getResources().getString(R.string.English_DopplerWaveTypeArray_Biphasic);
        }
        if (mDefaultDopplerWaveform.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_Monophasic))) {
            updatedDefaultDopplerWaveform = getResources().getString(R.string.English_DopplerWaveTypeArray_Monophasic);
        }
        if (mDefaultDopplerWaveform.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_FetalHeart1))) {
            updatedDefaultDopplerWaveform = getResources().getString(R.string.English_DopplerWaveTypeArray_FetalHeart1);
        }
        if (mDefaultDopplerWaveform.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_FetalHeart2))) {
            updatedDefaultDopplerWaveform = getResources().getString(R.string.English_DopplerWaveTypeArray_FetalHeart2);
        }
        if (mDefaultDopplerWaveform.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_FetalHeart3))) {
            updatedDefaultDopplerWaveform = getResources().getString(R.string.English_DopplerWaveTypeArray_FetalHeart3);
        }
        if (mDefaultDopplerWaveform.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_FetalBloodFlow))) {
            updatedDefaultDopplerWaveform = getResources().getString(R.string.English_DopplerWaveTypeArray_FetalBloodFlow);
        }
        if (mDefaultDopplerWaveform.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_MaternalSounds))) {
            updatedDefaultDopplerWaveform = getResources().getString(R.string.English_DopplerWaveTypeArray_MaternalSounds);
        }
       if (mDefaultDopplerWaveform.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_PlacentalSounds))) {
            updatedDefaultDopplerWaveform = getResources().getString(R.string.English_DopplerWaveTypeArray_PlacentalSounds);
        }

        updatedSuppressBGSound = getResources().getString(R.string.English_YesNoArray_No);
        if (mSuppressBGSound.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedSuppressBGSound = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        updatedSuppressDisplay = getResources().getString(R.string.English_YesNoArray_No);
        if (mSuppressDisplay.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedSuppressDisplay = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        updatedEnableSmartCable = getResources().getString(R.string.English_YesNoArray_No);
        if (mEnableSmartCable.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedEnableSmartCable = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        updatedEnableSmartLocation = getResources().getString(R.string.English_YesNoArray_No);
        if (mEnableSmartLocation.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedEnableSmartLocation = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        updatedVisibleSensorData = getResources().getString(R.string.English_YesNoArray_No);
        if (mVisibleSensorData.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedVisibleSensorData = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        // Both ids are read as text and validated below before anything is written.
        updatedVID = editVendorID.getText().toString();
        updatedPID = editProductID.getText().toString();

        // Ids must parse as non-negative ints. For example, -5 becomes 0, and abc, an empty field
        // or a number beyond Integer.MAX_VALUE throw NumberFormatException and also become 0. The
        // field is rewritten only when the value was replaced.
        try {
            if (Integer.parseInt(updatedVID) < 0) {
                updatedVID = "0";
                editVendorID.setText(updatedVID);
            }
        } catch (NumberFormatException e) {
            updatedVID = "0";
            editVendorID.setText(updatedVID);
        }
        try {
            if (Integer.parseInt(updatedPID) < 0) {
                updatedPID = "0";
                editProductID.setText(updatedPID);
            }
        } catch (NumberFormatException e) {
            updatedPID = "0";
            editProductID.setText(updatedPID);
        }

        // The tags mirror those read in onCreate. The marker values come straight from the fields
        // loaded there.
        String filename = "hessdopplersettings.txt";
        String tofile = "";
        tofile += "<deviceaddr>" + updatedDeviceAddr + "</deviceaddr>";
        tofile += "<fliporientation>" + updatedFlipOrientation + "</fliporientation>";
        tofile += "<defaultdopplerwaveform>" + updatedDefaultDopplerWaveform + "</defaultdopplerwaveform>";
        tofile += "<suppressbgsound>" + updatedSuppressBGSound + "</suppressbgsound>";
        tofile += "<suppressdisplay>" + updatedSuppressDisplay + "</suppressdisplay>";
        tofile += "<enablesmartcable>" + updatedEnableSmartCable + "</enablesmartcable>";
        tofile += "<enablesmartlocation>" + updatedEnableSmartLocation + "</enablesmartlocation>";
        tofile += "<visiblesensordata>" + updatedVisibleSensorData + "</visiblesensordata>";
        tofile += "<markerset>" + mMarkerSet + "</markerset>";
        tofile += "<markerred>" + mMarkerRed + "</markerred>";
        tofile += "<markergreen>" + mMarkerGreen + "</markergreen>";
        tofile += "<markerblue>" + mMarkerBlue + "</markerblue>";
        tofile += "<markerclear>" + mMarkerClear + "</markerclear>";
        tofile += "<extravendorid>" + updatedVID + "</extravendorid>";
        tofile += "<extraproductid>" + updatedPID + "</extraproductid>";

        try {
            // MODE_PRIVATE replaces any existing file. writeUTF stores a two-byte length followed
            // by the text, and throws UTFDataFormatException, an IOException, if the encoded text
            // exceeds 65535 bytes.
            DataOutputStream dos = new DataOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
            dos.writeUTF(tofile);
            dos.close();
            // The success toast appears only after writing and closing return without throwing.
            Toast.makeText(this, getResources().getString(R.string.System_SettingsUpdated), Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Being public, void and taking one View, this matches the signature that an android:onClick
     * attribute in a layout requires. It runs the save and only prints the stack trace of an
     * IOException.
     */
    public void onSettingsUpdateClick(View v) {
        try{
            hesssettingsupdate();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Returns the text between the first startTag and the first endTag, or null if either is missing.
    public String getXMLTagContents(String data, String startTag, String endTag) {
        String tagContents = null;
        int startTagIndex, endTagIndex;

        // Both searches start at index 0, so the end tag must come after the start tag, as the
        // writer produces it; otherwise substring throws StringIndexOutOfBoundsException. For
        // example, data <a>12</a> with start tag <a> gives start 0 and end 5, and substring(3, 5)
        // returns 12.
        startTagIndex = data.indexOf(startTag);
        endTagIndex = data.indexOf(endTag);
        if ((startTagIndex >= 0) && (endTagIndex >= 0)) {
            // Adding startTag.length skips past the tag itself. An empty element gives an empty
            // string, not null, so the caller's default is not used.
            tagContents = data.substring(startTag.length() + startTagIndex, endTagIndex);
        }
        return tagContents;
    }
}
