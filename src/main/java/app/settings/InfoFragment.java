/*
 * Builds the app information screen: a feedback button that starts an email through EmailIntent,
 * tappable links, and three text tables filled from GnssGlonassUtils each time the view is
 * created.
 */
package app.settings;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.jalneria.rinexlogger.R;

import app.util.EmailIntent;
import gnss.GnssGlonassUtils;

public class InfoFragment extends Fragment {

    View sendEmailButton;
    String appVersion = "?";
    String deviceModel = "?";
    String osVersion = "?";
    String gnssReceiver = "?";
    String loggerState = "?";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        sendEmailButton = view.findViewById(R.id.sendEmail);
        sendEmailButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                EmailIntent.sendEmail("", "RINEX Logger Feedback", "feedback@app.example", "Select your email app", getContext());
            }
        });


        // These views are looked up again on every onCreateView, so they always refer to the
        // current layout.
        osnChnLink = view.findViewById(R.id.osnChnLink);
        osnChnTable1 = view.findViewById(R.id.osnChnTable1);
        osnChnTable2 = view.findViewById(R.id.osnChnTable2);
        osnChnTable3 = view.findViewById(R.id.osnChnTable3);

        // LinkMovementMethod makes links in these TextViews respond to taps; without it, the links
        // still render but do not open.
        osnChnLink.setMovementMethod(LinkMovementMethod.getInstance());
        TextView getStateMethodLink = view.findViewById(R.id.getStateMethodLink);
        getStateMethodLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView gnssLoggerLink= view.findViewById(R.id.gnssloggerlink);
        gnssLoggerLink.setMovementMethod(LinkMovementMethod.getInstance());


        // Each table text comes from its own GnssGlonassUtils formatter and is recomputed whenever
        // the view is created.
        osnChnTable1.setText(GnssGlonassUtils.formatSlots1To8());
        osnChnTable2.setText(GnssGlonassUtils.formatSlots9To16());
        osnChnTable3.setText(GnssGlonassUtils.formatSlots17To24());

        return view;
    }

    /**
     * The views of this fragment's layout; every onCreateView replaces them.
     */
    TextView osnChnLink;
    TextView osnChnTable1;
    TextView osnChnTable2;
    TextView osnChnTable3;




}
