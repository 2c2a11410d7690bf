/*
 * Shows and edits the header settings held by a set of RinexSettings objects, plus one
 * keep-screen-on preference, as an Android fragment screen. onCreateView inflates the layout,
 * binds its text views, buttons, two check boxes and a marker-type spinner to static fields, and
 * registers this fragment and some inline listeners. It then fills the views through refreshViews,
 * which reads the first site the set's iterator yields. A button click goes through onClick to one
 * edit method, which opens a dialog. That dialog's OK handler cuts or parses the input, writes the
 * same value into every site, then updates the matching text view from the first site. The check
 * boxes and the spinner write into the settings objects directly as they change, and onResume
 * refreshes all views again.
 */
package app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.gnss.time.MockLocationSettings;
import app.gnss.time.RinexSettings;

import de.jalneria.rinexlogger.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener of all thirteen buttons and as the item listener of the marker-type
 * spinner. Every user action therefore enters through onClick, through onItemSelected, or through
 * one of the check-box and dialog listeners created inside the methods below.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Every settings object an edit writes to; each handler loops over all of them, so they stay
     * equal in the edited field. Views read back only the first entry the HashSet iterator
     * returns, which need not be the first one inserted. Each read path calls iterator().next(),
     * so the set must hold at least one entry or NoSuchElementException is thrown.
     */
    private HashSet<RinexSettings> sites;
    /**
     * Holds the keep-screen-on flag, read by refreshViews and written by the keep-screen-on check
     * box listener.
     */
    MockLocationSettings preferences;

    /**
     * Spinner labels in display order, shared by all instances because the field is static, and
     * rebuilt by the two-argument constructor. The adapter is built over this list, so a label's
     * index here is its spinner position.
     */
    static List<String> markerTypes;
    /**
     * These static view fields are assigned in onCreateView and shared by every instance, so the
     * edit and refresh methods update whichever view hierarchy was created last.
     */
    static Spinner markerTypesSpinner;
    /**
     * Built over markerTypes; refreshViews calls getPosition on it to turn a label back into a
     * spinner index.
     */
    static ArrayAdapter<String> markerTypeAdapter;

    // TextViews
    static TextView stationIdentifierView;
    static TextView markerNameView;
    static TextView observerNameView;
    static TextView observerAgencyNameView;
    static TextView receiverNumberView;
    static TextView receiverTypeView;
    static TextView receiverVersionView;
    static TextView antennaNumberView;
    static TextView antennaTypeView;
    static TextView antennaEccentricityEastView;
    static TextView antennaEccentricityNorthView;
    static TextView antennaHeightView;

    // Buttons
    static Button stationIdentifierButton;
    static Button markerNameButton;
    static Button observerNameButton;
    static Button observerAgencyNameButton;
    static Button receiverNumberButton;
    static Button receiverTypeButton;
    static Button receiverVersionButton;
    static Button antennaNumberButton;
    static Button antennaTypeButton;
    static Button antennaEccentricityEastButton;
    static Button antennaEccentricityNorthButton;
    static Button antennaHeightButton;
    static Button restoreDefaultsButton;

    // CheckBoxes
    static CheckBox keepScreenOnCheckBox;
    /**
     * Both check boxes write through their listeners: keep-screen-on goes to preferences, hourly
     * files goes to every site.
     */
    static CheckBox hourlyFilesCheckBox;

    /**
     * For the system, which recreates a fragment through this constructor.
     */
    public SettingsFragment() {
    }

    /**
     * Keeps references to the given set and preference object, so the caller sees every edit made
     * here. The static label list is rebuilt on each call, replacing the list an earlier instance
     * built.
     */
    public SettingsFragment(HashSet<RinexSettings> gs, MockLocationSettings ps){

        this.sites = gs;
        this.preferences = ps;

        // Fourteen labels. onItemSelected stores the upper-case form, so "Space Borne" becomes
        // "SPACE BORNE", and refreshViews matches stored types back by the same conversion.
        // Renaming a label here therefore changes the marker type that gets stored.
        markerTypes             = new ArrayList<String>();
        markerTypes.add("Geodetic");
        markerTypes.add("Non Geodetic");
        markerTypes.add("Non Physical");
        markerTypes.add("Space Borne");
        markerTypes.add("Air Borne");
        markerTypes.add("Water Craft");
        markerTypes.add("Ground Craft");
        markerTypes.add("Fixed Buoy");
        markerTypes.add("Floating Buoy");
        markerTypes.add("Floating Ice");
        markerTypes.add("Glacier");
        markerTypes.add("Ballistic");
        markerTypes.add("Animal");
        markerTypes.add("Human");
    }

    /**
     * Builds a dialog with a whole-number field, a fixed "." label and a fraction field. On OK it
     * joins the two texts into one decimal string and stores the parsed value as the east
     * eccentricity of every site. Cancel or the back button closes the dialog without writing
     * anything.
     */
    public void editAntennaEccentricityEast(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final EditText initial = new EditText(getActivity());
        // Accepts an inserted chunk only when all of it is digits or spaces; returning "" drops
        // the whole chunk. Typing "-" or ".", or pasting "1.5", therefore inserts nothing, and no
        // negative value can be entered. An empty source is passed through, which is what a
        // deletion delivers.
        initial.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                        public CharSequence filter(CharSequence src, int start, int end,
                        Spanned dst, int dstart, int dend) {

                            if (src.equals("")) {
                                return src;
                            }
                        if (src.toString().matches("[0-9 ]+")) {
                            return src;
                        }
                        return "";
                    }
                }
        });

        // The two prefills make OK without any typing produce "0.0000", which parses to 0.0.
        initial.setText("0");

        final EditText addon = new EditText(getActivity());
        // The same digit-or-space filter, for the fraction part. It limits which characters are
        // allowed, not how many, so the 4-digit cap is applied only on OK.
        addon.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                        public CharSequence filter(CharSequence src, int start, int end,
                        Spanned dst, int dstart, int dend) {

                            if (src.equals("")) {
                                return src;
                            }
                        if (src.toString().matches("[0-9 ]+")) {
                            return src;
                        }
                        return "";
                    }
                }
        });


        addon.setText("0000");
        // The divider is a plain label and never part of either field's text; the OK handler adds
        // the "." itself when joining the two parts.
        TextView divider = new TextView(getActivity());
        divider.setText(".");

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.addView(initial);
        ll.addView(divider);
        ll.addView(addon);


        builder.setTitle("Please enter a new antenna eccentricity east value in meters (max. 4 decimal numbers):")
                .setView(ll)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // cancel() closes the dialog without writing; setCancelable(true) makes the
                    // back button do the same.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Runs on the UI thread when OK is tapped. The dialog closes after this
                    // returns, whether or not a value was stored.
                    public void onClick(DialogInterface dialog, int id) {

                        String fixValue;

                        // Keeps at most the first 9 characters of the whole part, so "1234567890"
                        // becomes "123456789"; spaces count toward the 9.
                        if(initial.getText().toString().length() <= 9){
                            fixValue = initial.getText().toString();
                        } else {
                            fixValue = initial.getText().toString().substring(0,9);
                        }

                        // Keeps at most 4 fraction characters and joins the parts with ".", so
                        // whole "12" and fraction "34567" give "12.3456". An empty fraction gives
                        // "12." and an empty whole part gives ".5", and both parse. Only when both
                        // parts are empty does "." alone fail.
                        if(addon.getText().toString().length() <= 4){
                            fixValue = fixValue + "." + addon.getText().toString();
                        } else {
                            fixValue = fixValue + "." + addon.getText().toString().substring(0,4);
                        }

                        // A null result means parseEditedValue has already shown a toast, so the
                        // handler returns and every site keeps its old value.
                        Double value = parseEditedValue(fixValue);
                        if (value == null) {
                            return;
                        }
                        for (RinexSettings r : sites){
                            r.setAntennaEccentricityEastMeters(value);
                        }
                        // Reads the value back from the first site and formats it with four
                        // decimals under Locale.UK, so the separator is "." in every device
                        // locale; 12.5 shows as "12.5000".
                        antennaEccentricityEastView.setText(String.format(Locale.UK,"%1.4f",sites.iterator().next().getAntennaEccentricityEastMeters()));
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same dialog and flow as the east editor, but it writes the north eccentricity of every site.
     * The 9 whole and 4 fraction character limits and the parse rules are the same.
     */
    public void editAntennaEccentricityNorth(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final EditText initial = new EditText(getActivity());
        initial.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                        public CharSequence filter(CharSequence src, int start, int end,
                        Spanned dst, int dstart, int dend) {

                            if (src.equals("")) {
                                return src;
                            }
                        if (src.toString().matches("[0-9 ]+")) {
                            return src;
                        }
                        return "";
                    }
                }
        });

        // The prefills match the east editor, so OK without typing stores 0.0.
        initial.setText("0");

        final EditText addon = new EditText(getActivity());
        addon.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                        public CharSequence filter(CharSequence src, int start, int end,
                        Spanned dst, int dstart, int dend) {

                            if (src.equals("")) {
                                return src;
                            }
                        if (src.toString().matches("[0-9 ]+")) {
                            return src;
                        }
                        return "";
                    }
                }
        });


        addon.setText("0000");
        TextView divider = new TextView(getActivity());
        divider.setText(".");

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.addView(initial);
        ll.addView(divider);
        ll.addView(addon);

        builder.setTitle("Please enter a new antenna eccentricity north value in meters (max. 4 decimal numbers):")
                .setView(ll)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String fixValue;

                        if(initial.getText().toString().length() <= 9){
                            fixValue = initial.getText().toString();
                        } else {
                            fixValue = initial.getText().toString().substring(0,9);
                        }

                        // For example, whole "0" and fraction "0250" give "0.0250", which is
                        // stored as 0.025 and shown as "0.0250".
                        if(addon.getText().toString().length() <= 4){
                            fixValue = fixValue + "." + addon.getText().toString();
                        } else {
                            fixValue = fixValue + "." + addon.getText().toString().substring(0,4);
                        }

                        Double value = parseEditedValue(fixValue);
                        if (value == null) {
                            return;
                        }
                        for (RinexSettings r : sites){
                            r.setAntennaEccentricityNorthMeters(value);
                        }
                        // The text comes from the first site the iterator yields rather than from
                        // value, so it shows what that settings object holds after its setter ran.
                        antennaEccentricityNorthView.setText(String.format(Locale.UK,"%1.4f",sites.iterator().next().getAntennaEccentricityNorthMeters()));
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A third copy of the two-field number dialog, storing the antenna height of every site.
     * Because the filters allow only digits and spaces, no negative height can be typed.
     */
    public void editAntennaHeight(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final EditText initial = new EditText(getActivity());
        initial.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                        public CharSequence filter(CharSequence src, int start, int end,
                        Spanned dst, int dstart, int dend) {

                            if (src.equals("")) {
                                return src;
                            }
                        if (src.toString().matches("[0-9 ]+")) {
                            return src;
                        }
                        return "";
                    }
                }
        });

        initial.setText("0");

        final EditText addon = new EditText(getActivity());
        addon.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                        public CharSequence filter(CharSequence src, int start, int end,
                        Spanned dst, int dstart, int dend) {

                            if (src.equals("")) {
                                return src;
                            }
                        if (src.toString().matches("[0-9 ]+")) {
                            return src;
                        }
                        return "";
                    }
                }
        });


        addon.setText("0000");
        TextView divider = new TextView(getActivity());
        divider.setText(".");

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.addView(initial);
        ll.addView(divider);
        ll.addView(addon);


        builder.setTitle("Please enter a new antenna height value in meters (max. 4 decimal numbers):")
                .setView(ll)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String fixValue;

                        // For example, whole "1" and fraction "5" give "1.5", stored as 1.5 and
                        // shown as "1.5000". A whole part of "1 5" fails to parse and leaves the
                        // height unchanged.
                        if(initial.getText().toString().length() <= 9){
                            fixValue = initial.getText().toString();
                        } else {
                            fixValue = initial.getText().toString().substring(0,9);
                        }

                        if(addon.getText().toString().length() <= 4){
                            fixValue = fixValue + "." + addon.getText().toString();
                        } else {
                            fixValue = fixValue + "." + addon.getText().toString().substring(0,4);
                        }

                        Double value = parseEditedValue(fixValue);
                        if (value == null) {
                            return;
                        }
                        for (RinexSettings r : sites){
                            r.setAntennaHeightMeters(value);
                        }
                        antennaHeightView.setText(String.format(Locale.UK,"%1.4f",sites.iterator().next().getAntennaHeightMeters()));
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Free-text dialog: it accepts any characters, cuts the text to 20 characters and writes the
     * same string to every site. Empty input is stored as an empty string, since nothing rejects
     * it.
     */
    public void editAntennaNumber(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final EditText input = new EditText(getActivity());

        // The two 30 values add spacing to the left and right of the field inside the dialog; top
        // and bottom get none.
        builder.setTitle("Please enter a new antenna number (max. 20 characters):")
                .setView(input, 30, 0, 30, 0)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Length is counted in Java chars. If 25 characters are typed, the first
                        // 20 are kept, and the same cut string goes to each site.
                        if (input.getText().toString().length() > 20){
                            for (RinexSettings r : sites){
                                r.setAntennaNumber(input.getText().toString().substring(0,20));
                            }
                        } else {
                            for (RinexSettings r : sites){
                                r.setAntennaNumber(input.getText().toString());
                            }
                        }
                        // Updates only this one label, from the first site, instead of calling
                        // refreshViews.
                        antennaNumberView.setText(sites.iterator().next().getAntennaNumber());
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same free-text flow as the antenna number editor, for the antenna type with a 20-character
     * cut.
     */
    public void editAntennaType(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final EditText input = new EditText(getActivity());

        builder.setTitle("Please enter a new antenna type (max. 20 characters):")
                .setView(input, 30, 0, 30, 0)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (input.getText().toString().length() > 20){
                            for (RinexSettings r : sites){
                                r.setAntennaType(input.getText().toString().substring(0,20));
                            }
                        } else {
                            for (RinexSettings r : sites){
                                r.setAntennaType(input.getText().toString());
                            }
                        }
                        antennaTypeView.setText(sites.iterator().next().getAntennaType());
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same free-text flow with a 60-character limit, the widest of the text editors; a
     * 65-character name keeps characters 0 to 59.
     */
    public void editMarkerName(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final EditText input = new EditText(getActivity());

        builder.setTitle("Please enter a new marker name (max. 60 characters):")
                .setView(input, 30, 0, 30, 0)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (input.getText().toString().length() > 60){
                        for (RinexSettings r : sites){
                            r.setMarkerName(input.getText().toString().substring(0,60));
                        }
                    } else {
                        for (RinexSettings r : sites){
                            r.setMarkerName(input.getText().toString());
                        }
                    }
                    markerNameView.setText(sites.iterator().next().getMarkerName());
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Free-text editor for the observer agency, cut at 40 characters; 41 typed characters lose
     * only the last one.
     */
    public void editObserverAgencyName(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final EditText input = new EditText(getActivity());

        builder.setTitle("Please enter a new observer agency name (max. 40 characters):")
                .setView(input, 30, 0, 30, 0)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (input.getText().toString().length() > 40){
                    for (RinexSettings r : sites){
                        r.setObserverAgencyName(input.getText().toString().substring(0,40));
                    }
                } else {
                    for (RinexSettings r : sites){
                        r.setObserverAgencyName(input.getText().toString());
                    }
                }
                observerAgencyNameView.setText(sites.iterator().next().getObserverAgencyName());
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Observer name editor, cut at 20 characters like the receiver and antenna fields, and written
     * to every site.
     */
    public void editObserverName(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final EditText input = new EditText(getActivity());

        builder.setTitle("Please enter a new observer name (max. 20 characters):")
                .setView(input, 30, 0, 30, 0)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (input.getText().toString().length() > 20){
                    for (RinexSettings r : sites){
                        r.setObserverName(input.getText().toString().substring(0,20));
                    }
                } else {
                    for (RinexSettings r : sites){
                        r.setObserverName(input.getText().toString());
                    }
                }
                observerNameView.setText(sites.iterator().next().getObserverName());
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Receiver number editor with a 20-character cut. The text is written to every site, then the
     * label shows the first site's value.
     */
    public void editReceiverNumber(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final EditText input = new EditText(getActivity());

        builder.setTitle("Please enter a new receiver number (max. 20 characters):")
                .setView(input, 30, 0, 30, 0)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (input.getText().toString().length() > 20){
                    for (RinexSettings r : sites){
                        r.setReceiverNumber(input.getText().toString().substring(0,20));
                    }
                } else {
                    for (RinexSettings r : sites){
                        r.setReceiverNumber(input.getText().toString());
                    }
                }
                receiverNumberView.setText(sites.iterator().next().getReceiverNumber());
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Receiver type editor with the same 20-character cut and write-to-every-site flow.
     */
    public void editReceiverType(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final EditText input = new EditText(getActivity());

        builder.setTitle("Please enter a new receiver Type (max. 20 characters):")
                .setView(input, 30, 0, 30, 0)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (input.getText().toString().length() > 20){
                    for (RinexSettings r : sites){
                        r.setReceiverType(input.getText().toString().substring(0,20));
                    }
                } else {
                    for (RinexSettings r : sites){
                        r.setReceiverType(input.getText().toString());
                    }
                }
                receiverTypeView.setText(sites.iterator().next().getReceiverType());
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Receiver version editor with the same 20-character cut; like the others, it stores an empty
     * string when OK is tapped on an empty field.
     */
    public void editReceiverVersion(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final EditText input = new EditText(getActivity());

        builder.setTitle("Please enter a new receiver version (max. 20 characters):")
                .setView(input, 30, 0, 30, 0)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (input.getText().toString().length() > 20){
                    for (RinexSettings r : sites){
                        r.setReceiverVersion(input.getText().toString().substring(0,20));
                    }
                } else {
                    for (RinexSettings r : sites){
                        r.setReceiverVersion(input.getText().toString());
                    }
                }
                receiverVersionView.setText(sites.iterator().next().getReceiverVersion());
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * fieldLabel only feeds the dialog title.
     */
    public void editStationIdentifier(String fieldLabel){

        // Unlike the free-text editors, this one filters input as it is typed, and it wraps the
        // field in a row so the field can have a fixed width.
        AlertDialog.Builder builder = new AlertDialog.Builder((getActivity()));

        final EditText input = new EditText(getActivity());

        // Accepts an inserted chunk only when all of it is ASCII letters, digits or spaces.
        // Anything else, such as "-" or an accented letter, drops the whole chunk.
        input.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                        public CharSequence filter(CharSequence src, int start, int end,
                        Spanned dst, int dstart, int dend) {

                            if (src.equals("")) { // for backspace
                                return src;
                            }
                        if (src.toString().matches("[a-zA-Z0-9 ]+")) {
                            return src;
                        }
                        return "";
                    }
                }
        });

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        // Sets a fixed width of 200 and a wrap-content height; the horizontal row centers the
        // field.
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.addView(input, flp);

        builder.setTitle("Please enter a new "+ fieldLabel + " (max. 4 non-special characters):")
                .setView(ll)
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cuts to 4 characters, so "ABCDE" is stored as "ABCD". The filter does
                        // not limit length while typing, so the cut happens only on OK, and any
                        // spaces that passed the filter are kept.
                        if (input.getText().toString().length() > 4){
                            for (RinexSettings r : sites){
                                r.setStationIdName(input.getText().toString().substring(0,4));
                            }

                        } else {
                            for (RinexSettings r : sites){
                                r.setStationIdName(input.getText().toString());
                            }
                        }
                        stationIdentifierView.setText(sites.iterator().next().getStationIdName());
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onClick(View view) {

        // Dispatches on the clicked view's id. Each edit case only opens a dialog, and the value
        // is written later by that dialog's OK handler. An id with no case falls to default and
        // does nothing.
        switch(view.getId()) {
            case R.id.restoreDefaults : {
                // Resets all sites before refreshing, so the views reflect the defaults of the
                // first entry. Each site keeps its filtering mode, which tells the sets apart.
                for (RinexSettings r : sites) {
                    byte filteringMode = r.getFilteringMode();
                    r.loadDefaults();
                    r.setFilteringMode(filteringMode);
                }
                // Refreshes every view, not just one, because loadDefaults changed all fields of
                // each site.
                refreshViews();
                showToast("Settings restored to defaults.");
                break;
            }
            case R.id.editStationIdentifier : {
                // This string only shapes the dialog title.
                editStationIdentifier("station identifier");
                break;
            }
            case R.id.editAntennaEccentricityEast : {
                editAntennaEccentricityEast();
              break;
            }
            case R.id.editAntennaEccentricityNorth : {
                editAntennaEccentricityNorth();
              break;
            }
            case R.id.editAntennaHeight : {
                editAntennaHeight();
                break;
            }
            case R.id.editAntennaNumber : {
                editAntennaNumber();
                break;
            }
            case R.id.editAntennaType : {
                editAntennaType();
               break;
            }
            case R.id.editMarkerName : {
                editMarkerName();
                break;
            }
            case R.id.editObserverAgencyName : {
                editObserverAgencyName();
                break;
            }
            case R.id.editObserverName : {
                editObserverName();
                break;
            }
            case R.id.editReceiverNumber  : {
                editReceiverNumber();
                break;
            }
            case R.id.editReceiverType : {
                editReceiverType();
                break;
            }
            case R.id.editReceiverVersion  : {
                editReceiverVersion();
                break;
            }
            default: {

            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        v                   = inflater.inflate(R.layout.fragment_settings, container, false);

        // TextViews
        stationIdentifierView               = v.findViewById(R.id.stationIdentifier);
        markerNameView                      = v.findViewById(R.id.markerName);
        observerNameView                    = v.findViewById(R.id.observerName);
        observerAgencyNameView              = v.findViewById(R.id.observerAgencyName);
        receiverNumberView                  = v.findViewById(R.id.receiverNumber);
        receiverTypeView                    = v.findViewById(R.id.receiverType);
        receiverVersionView                 = v.findViewById(R.id.receiverVersion);
        antennaNumberView                   = v.findViewById(R.id.antennaNumber);
        antennaTypeView                     = v.findViewById(R.id.antennaType);
        antennaEccentricityEastView         = v.findViewById(R.id.antennaEccentricityEast);
        antennaEccentricityNorthView        = v.findViewById(R.id.antennaEccentricityNorth);
        antennaHeightView                   = v.findViewById(R.id.antennaHeight);

        // Buttons
        stationIdentifierButton             = v.findViewById(R.id.editStationIdentifier);
        // Passing null removes the state-driven animation, such as the raised elevation on press,
        // that the button style would otherwise run. The same is done for every button below.
        stationIdentifierButton.setStateListAnimator(null);
        markerNameButton                    = v.findViewById(R.id.editMarkerName);
        markerNameButton.setStateListAnimator(null);
        observerNameButton                  = v.findViewById(R.id.editObserverName);
        observerNameButton.setStateListAnimator(null);
        observerAgencyNameButton            = v.findViewById(R.id.editObserverAgencyName);
        observerAgencyNameButton.setStateListAnimator(null);
        receiverNumberButton                = v.findViewById(R.id.editReceiverNumber);
        receiverNumberButton.setStateListAnimator(null);
        receiverTypeButton                  = v.findViewById(R.id.editReceiverType);
        receiverTypeButton.setStateListAnimator(null);
        receiverVersionButton               = v.findViewById(R.id.editReceiverVersion);
        receiverVersionButton.setStateListAnimator(null);
        antennaNumberButton                 = v.findViewById(R.id.editAntennaNumber);
        antennaNumberButton.setStateListAnimator(null);
        antennaTypeButton                   = v.findViewById(R.id.editAntennaType);
        antennaTypeButton.setStateListAnimator(null);
        antennaEccentricityEastButton       = v.findViewById(R.id.editAntennaEccentricityEast);
        antennaEccentricityEastButton.setStateListAnimator(null);
        antennaEccentricityNorthButton      = v.findViewById(R.id.editAntennaEccentricityNorth);
        antennaEccentricityNorthButton.setStateListAnimator(null);
        antennaHeightButton                 = v.findViewById(R.id.editAntennaHeight);
        antennaHeightButton.setStateListAnimator(null);
        restoreDefaultsButton               = v.findViewById(R.id.restoreDefaults);
        restoreDefaultsButton.setStateListAnimator(null);

        // CheckBoxes
        keepScreenOnCheckBox                = v.findViewById(R.id.keepScreenOnCheckbox);
        // Writes the new state straight to preferences. CompoundButton calls this listener only
        // when the checked state actually changes.
        keepScreenOnCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    preferences.setKeepScreenOn(true);
                } else {
                    preferences.setKeepScreenOn(false);
                }
            }});

        hourlyFilesCheckBox                 = v.findViewById(R.id.hourlyFilesCB);
        // Sets hourly-file generation on all sites at once. This listener is attached before
        // refreshViews runs below, so the setChecked call there can trigger it and write the first
        // site's value back to every site.
        hourlyFilesCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    for (RinexSettings r : sites){
                        r.setGenerateHourlyFiles(true);
                    }
                } else {
                    for (RinexSettings r : sites){
                        r.setGenerateHourlyFiles(false);
                    }
                }
            }});

        // Spinner
        markerTypesSpinner                  = v.findViewById(R.id.markerTypesSpinner);
        // The adapter is backed by the static markerTypes list, so refreshViews looks up these
        // title-case labels.
        markerTypeAdapter                   = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout, markerTypes);
        // The closed spinner and its drop-down rows use separate layouts.
        markerTypeAdapter.setDropDownViewResource(R.layout.spinner_list_layout);
        markerTypesSpinner.setAdapter(markerTypeAdapter);
        // Selection events go to onItemSelected, which writes the marker type to every site. The
        // spinner can also report its initial selection there once it has been laid out.
        markerTypesSpinner.setOnItemSelectedListener(this);

        // All buttons share this fragment as their listener; onClick tells them apart by view id.
        stationIdentifierButton.setOnClickListener(this);
        markerNameButton.setOnClickListener(this);
        observerNameButton.setOnClickListener(this);
        observerAgencyNameButton.setOnClickListener(this);
        receiverNumberButton.setOnClickListener(this);
        receiverTypeButton.setOnClickListener(this);
        receiverVersionButton.setOnClickListener(this);
        antennaNumberButton.setOnClickListener(this);
        antennaTypeButton.setOnClickListener(this);
        antennaEccentricityEastButton.setOnClickListener(this);
        antennaEccentricityNorthButton.setOnClickListener(this);
        antennaHeightButton.setOnClickListener(this);
        restoreDefaultsButton.setOnClickListener(this);

        // Gives each button the same selector drawable as its background.
        stationIdentifierButton.setBackgroundResource(R.drawable.button_background_selector);
        markerNameButton.setBackgroundResource(R.drawable.button_background_selector);
        observerNameButton.setBackgroundResource(R.drawable.button_background_selector);
        observerAgencyNameButton.setBackgroundResource(R.drawable.button_background_selector);
        receiverNumberButton.setBackgroundResource(R.drawable.button_background_selector);
        receiverTypeButton.setBackgroundResource(R.drawable.button_background_selector);
        receiverVersionButton.setBackgroundResource(R.drawable.button_background_selector);
        antennaNumberButton.setBackgroundResource(R.drawable.button_background_selector);
        antennaTypeButton.setBackgroundResource(R.drawable.button_background_selector);
        antennaEccentricityEastButton.setBackgroundResource(R.drawable.button_background_selector);
        antennaEccentricityNorthButton.setBackgroundResource(R.drawable.button_background_selector);
        antennaHeightButton.setBackgroundResource(R.drawable.button_background_selector);
        restoreDefaultsButton.setBackgroundResource(R.drawable.button_background_selector);

        // Fills the views only after every listener is attached, so any check-box or spinner
        // change that refreshViews makes passes through those listeners.
        refreshViews();

        return v;
    }

    /**
     * Finds which of the fourteen labels was picked and stores its upper-case form in every site,
     * so "Floating Ice" becomes "FLOATING ICE". The position itself is never stored, and an item
     * that matches no label writes nothing.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        // Each block compares against one label. Because the labels are distinct, at most one
        // block runs per call.
        if(parent.getItemAtPosition(pos).equals("Geodetic")){
            for (RinexSettings r : sites){
                r.setMarkerType(parent.getItemAtPosition(pos).toString().toUpperCase());
            }
        }
        if(parent.getItemAtPosition(pos).equals("Non Geodetic")){
            for (RinexSettings r : sites){
                r.setMarkerType(parent.getItemAtPosition(pos).toString().toUpperCase());
            }
        }
        if(parent.getItemAtPosition(pos).equals("Non Physical")){
            for (RinexSettings r : sites){
                r.setMarkerType(parent.getItemAtPosition(pos).toString().toUpperCase());
            }
        }
        if(parent.getItemAtPosition(pos).equals("Space Borne")){
            for (RinexSettings r : sites){
                r.setMarkerType(parent.getItemAtPosition(pos).toString().toUpperCase());
            }
        }
        if(parent.getItemAtPosition(pos).equals("Air Borne")){
            for (RinexSettings r : sites){
                r.setMarkerType(parent.getItemAtPosition(pos).toString().toUpperCase());
            }
        }
        if(parent.getItemAtPosition(pos).equals("Water Craft")){
            for (RinexSettings r : sites){
                r.setMarkerType(parent.getItemAtPosition(pos).toString().toUpperCase());
            }
        }
        if(parent.getItemAtPosition(pos).equals("Ground Craft")){
            for (RinexSettings r : sites){
                r.setMarkerType(parent.getItemAtPosition(pos).toString().toUpperCase());
            }
        }
        if(parent.getItemAtPosition(pos).equals("Fixed Buoy")){
            for (RinexSettings r : sites){
                r.setMarkerType(parent.getItemAtPosition(pos).toString().toUpperCase());
            }
        }
        if(parent.getItemAtPosition(pos).equals("Floating Buoy")){
            for (RinexSettings r : sites){
                r.setMarkerType(parent.getItemAtPosition(pos).toString().toUpperCase());
            }
        }
        if(parent.getItemAtPosition(pos).equals("Floating Ice")){
            for (RinexSettings r : sites){
                r.setMarkerType(parent.getItemAtPosition(pos).toString().toUpperCase());
            }
        }
        if(parent.getItemAtPosition(pos).equals("Glacier")){
            for (RinexSettings r : sites){
                r.setMarkerType(parent.getItemAtPosition(pos).toString().toUpperCase());
            }
        }
        if(parent.getItemAtPosition(pos).equals("Ballistic")){
            for (RinexSettings r : sites){
                r.setMarkerType(parent.getItemAtPosition(pos).toString().toUpperCase());
            }
        }
        if(parent.getItemAtPosition(pos).equals("Animal")){
            for (RinexSettings r : sites){
                r.setMarkerType(parent.getItemAtPosition(pos).toString().toUpperCase());
            }
        }
        if(parent.getItemAtPosition(pos).equals("Human")){
            for (RinexSettings r : sites){
                r.setMarkerType(parent.getItemAtPosition(pos).toString().toUpperCase());
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }

    @Override
    public void onResume(){
        // Refreshes before the superclass call. onCreateView comes before onResume in the fragment
        // lifecycle, so the static views are already bound, and each resume picks up the current
        // state of the settings objects.
        refreshViews();
        super.onResume();
    }

    /**
     * Copies the current state into every view: the keep-screen-on box from preferences,
     * everything else from the first site the iterator yields. It writes to no site itself,
     * although the check-box and spinner listeners can react to the changes it makes.
     */
    public void refreshViews(){

        try {
            // Types are stored upper-cased, so the label is found by its upper-case form. Any
            // exception from this lookup is swallowed and leaves the spinner as it was.
            for (String markerType : markerTypes) {
                if (markerType.toUpperCase().equals(sites.iterator().next().getMarkerType())) {
                    // getPosition returns the label's index in markerTypes, which is also its
                    // spinner position.
                    markerTypesSpinner.setSelection(markerTypeAdapter.getPosition(markerType));
                }
            }
        } catch(Exception e){
        }

        if (preferences.getKeepScreenOn()){
            keepScreenOnCheckBox.setChecked(true);
        } else {
            keepScreenOnCheckBox.setChecked(false);
        }
        // Skips the check animation, so the box shows its state at once instead of animating on
        // every refresh.
        keepScreenOnCheckBox.jumpDrawablesToCurrentState();

        if (sites.iterator().next().getGenerateHourlyFiles()){
            hourlyFilesCheckBox.setChecked(true);
        } else {
            hourlyFilesCheckBox.setChecked(false);
        }
        // Same as for the keep-screen-on box: the hourly box shows its new state without
        // animating.
        hourlyFilesCheckBox.jumpDrawablesToCurrentState();

        stationIdentifierView.setText(sites.iterator().next().getStationIdName());
        markerNameView.setText(sites.iterator().next().getMarkerName());
        observerNameView.setText(sites.iterator().next().getObserverName());
        observerAgencyNameView.setText(sites.iterator().next().getObserverAgencyName());
        receiverNumberView.setText(sites.iterator().next().getReceiverNumber());
        receiverTypeView.setText(sites.iterator().next().getReceiverType());
        receiverVersionView.setText(sites.iterator().next().getReceiverVersion());
        antennaNumberView.setText(sites.iterator().next().getAntennaNumber());
        antennaTypeView.setText(sites.iterator().next().getAntennaType());
        // Double.toString gives the shortest form, so 0.025 shows as "0.025", not the four-decimal
        // "0.0250" the edit dialogs write. Values of 10^7 or more appear in E notation, so
        // 12345678.0 shows as "1.2345678E7".
        antennaEccentricityEastView.setText(Double.toString(sites.iterator().next().getAntennaEccentricityEastMeters()));
        antennaEccentricityNorthView.setText(Double.toString(sites.iterator().next().getAntennaEccentricityNorthMeters()));
        antennaHeightView.setText(Double.toString(sites.iterator().next().getAntennaHeightMeters()));
    }

    /**
     * The value of a number editor's text, or null with a toast when it is no number: a space
     * inside a part, or two empty parts, leaves the value as it was.
     */
    private Double parseEditedValue(String fixValue) {
        try {
            // Double.parseDouble ignores leading and trailing whitespace, so a space before the
            // whole part or after the fraction still parses. A space between digits, as in "1
            // 2.5", throws and leads to the toast.
            return Double.parseDouble(fixValue);
        } catch (NumberFormatException e) {
            showToast("Not a number: '" + fixValue + "'. The value is unchanged.");
            return null;
        }
    }

    /**
     * runOnUiThread runs the task at once when called on the UI thread and posts it otherwise.
     * getActivity() is read again inside run, so the fragment must still be attached when the
     * toast is made.
     */
    public void showToast(final CharSequence s) {
        getActivity().runOnUiThread(new Runnable() {
            public void run()
            {
                Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onAttach(Context context){
        // Only calls the superclass; the settings objects come from the constructor, not from the
        // context.
        super.onAttach(context);
    }

    @Override
    public void onDetach(){ super.onDetach(); }
}
