/*
 * Shows a scrolling list of log entries, each a title with a detail line, and lets the user export
 * them to a text file to share, or clear them. The entries live in two parallel lists, titles and
 * details: the adapter reads them by position and shareLog writes them out pair by pair.
 * refreshList is the single path back to the screen. It notifies the adapter on the UI thread and,
 * while the auto-scroll box is checked, jumps to the last row. The adapter is built in onCreate,
 * before onCreateView attaches it to the list view.
 */
package app.logs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.util.DialogUtils;
import app.util.ShareUtils;

public class LogFragment extends Fragment {

    private String firstArg;
    private String secondArg;

    private ListView listView;
    private LogAdapter adapter;
    private Button shareButton;
    private Button clearButton;
    private CheckBox autoScrollCheck;
    android.app.Activity activity;
    boolean started;

    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<String> details = new ArrayList<>();
    private boolean autoScroll = true;
    FileWriter writer;

    File file;
    String subject;
    String body;
    String footer;
    File exportFile;
    String name;

    /**
     * Keeps the hosting activity, the log name that becomes the export file name, the folder the
     * file is written to, and the subject, body and preamble texts; the preamble is stored as
     * footer.
     */
    public LogFragment(android.app.Activity activity, String name, String subject, String body, String preamble, File exportFile) {
        this.activity = activity;
        this.name = name;
        this.started = true;
        this.subject = subject;
        this.body = body;
        this.footer = preamble;
        this.exportFile = exportFile;
    }

    /**
     * For the system, which recreates a fragment through this constructor; such a log has no name
     * or export folder.
     */
    public LogFragment() {
    }

    private void shareLog() {

        try {
            // The listed entries are written to <exportFile>/<name>.txt, which is attached.
            file = new File(exportFile, name + ".txt");
            // FileWriter replaces any earlier file of the same name, so each share exports the
            // whole current list rather than appending to an older export.
            writer = new FileWriter(file);
            // Loops over details and reads titles at the same index, so both lists must keep the
            // same length; a title "Start" with detail "ok" is written as "Start\nok\n".
            for (int i = 0; i < details.size(); i++) {
                writer.write(titles.get(i) + "\n" + details.get(i) + "\n");
            }
            // Closing flushes the buffered text before the file is handed to the share intent.
            writer.close();
            File[] attachments = new File[]{file};
            ShareUtils.shareFiles(getContext(), null, getResources().getString(app.resources.StringIds.shareLogVia), attachments);
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtils.showToast(getActivity(), "The log could not be shared: " + e.getMessage());
        }
    }

    private void refreshList() {
        Activity activity;
        // getActivity returns null once the fragment is detached, and then nothing is refreshed.
        if ((activity = getActivity()) != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    if (autoScroll) {
                        if (listView != null) {
                            // Posted to the list so that the selection runs after the list has
                            // taken the new row count, which puts it on the last row.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelection(listView.getCount() - 1);
                                }
                            });
                        }
                    }
                }
            }
            );
        }
    }

    /**
     * Serves rows from the fragment's titles and details lists instead of from the ArrayAdapter's
     * own storage; getCount is overridden so that the row count follows details.
     */
    class LogAdapter extends ArrayAdapter<String> {

        Context context;

        LogAdapter(Context context) {
            super(context, LayoutIds.logEntry);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View v = inflater.inflate(LayoutIds.logEntry, parent, false);
            TextView headline = v.findViewById(ViewIds.entryTitle);
            headline.setText(titles.get(position));
            TextView detail = v.findViewById(ViewIds.entryDetail);
            detail.setText(details.get(position));
            return v;
        }

        @Override
        public int getCount() {
            return details.size();
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so entries cannot be tapped or selected.
            return false;
        }

    }

    /**
     * Empties both lists together so they stay aligned, closes any open writer, drops the exported
     * file reference, and then redraws the now empty list.
     */
    public void clearLog() {

        titles.clear();
        details.clear();
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        writer = null;
        file = null;
        refreshList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }

        // Created here, before onCreateView attaches it to the list view; getContext is available
        // because the fragment is attached by the time onCreate runs.
        adapter = new LogAdapter(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.logFragment, container, false);
        listView = view.findViewById(ViewIds.logList);
        listView.setAdapter(adapter);
        shareButton = view.findViewById(ViewIds.shareLogButton);
        clearButton = view.findViewById(ViewIds.clearLogButton);
        autoScrollCheck = view.findViewById(ViewIds.autoScrollBox);
        // Registered before the setChecked(true) call below so the box and the autoScroll field
        // start in step. autoScroll is also set directly, because the listener fires only when the
        // checked state actually changes.
        autoScrollCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    autoScroll = true;
                } else {
                    autoScroll = false;
                }
            }
        });

        autoScrollCheck.setChecked(true);
        autoScroll = true;

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLog();
            }
        });
        shareButton.setBackgroundResource(DrawableIds.buttonBackground);
        // A null state list animator removes the default press elevation animation from the
        // button.
        shareButton.setStateListAnimator(null);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearLog();
            }
        });
        clearButton.setBackgroundResource(DrawableIds.buttonBackground);
        clearButton.setStateListAnimator(null);

        // Shows whatever entries already exist when the view is first built or rebuilt.
        refreshList();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
