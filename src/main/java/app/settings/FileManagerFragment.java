/*
 * Lists the files in one of three settings folders under the app's external files directory and
 * lets the user open, share or delete them. Selecting a tab sets selectedTab and calls
 * refreshFileList. That method maps the tab to a folder, then either creates the FileAdapter or
 * points the existing one at the new folder, and reloads. The adapter flattens each top-level
 * folder and its direct entries into one list. Each FileViewHolder binds one entry and shades rows
 * by folder through the shared alternateRow flag. Confirmed deletions reload the same adapter.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import de.jalneria.rinexlogger.R;

import app.gnss.time.GnssSettings;
import app.util.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FileManagerFragment extends Fragment {

    /**
     * For the system, which recreates a fragment through this constructor.
     */
    public FileManagerFragment() {
    }

    /**
     * Takes the three settings objects whose getSettingsName values name the folders shown on tabs
     * 0, 1 and 2.
     */
    public FileManagerFragment(GnssSettings bestFileNameSource, GnssSettings moreFileNameSource, GnssSettings customFileNameSource) {
        this.bestFileNameSource = bestFileNameSource;
        this.moreFileNameSource = moreFileNameSource;
        this.customFileNameSource = customFileNameSource;

    }

    /**
     * Position of the chosen tab; refreshFileList maps 0, 1 and 2 to a folder.
     */
    int selectedTab = 0;
    /**
     * One flag for all rows: bind sets it from the folders listed before the row and flips it on a
     * directory row, so a folder and its files share one shade in whatever order rows bind.
     */
    boolean alternateRow = false;
    GnssSettings bestFileNameSource;
    GnssSettings moreFileNameSource;
    GnssSettings customFileNameSource;

    /**
     * Created by the first refreshFileList call and reused afterwards; fileList must be assigned
     * before that first call, because the adapter is attached to it there.
     */
    FileAdapter fileAdapter;
    RecyclerView fileList;




    /**
     * Rebuilds the list for selectedTab. Each folder is the external files directory joined with
     * the settings name of that tab's source, so a source named 'x' on tab 0 shows
     * externalFilesDir/x. A tab outside 0 to 2 leaves directory null.
     */
    public void refreshFileList() {
        File directory = null;

        switch (selectedTab) {
            case 0: {
                directory = new File(getContext().getExternalFilesDir(null), bestFileNameSource.getSettingsName());
                break;
            }
            case 1: {
                directory = new File(getContext().getExternalFilesDir(null),  moreFileNameSource.getSettingsName());
                break;
            }
            case 2: {
                directory = new File(getContext().getExternalFilesDir(null),  customFileNameSource.getSettingsName());
                break;
                }
        }

        // The first call creates and attaches the adapter. Later calls only swap its folder,
        // because setDirectory stores the folder without reloading; update then reloads and
        // redraws.
        if (fileAdapter == null) {
            fileAdapter = new FileAdapter(directory, getContext());
            fileList.setAdapter(fileAdapter);
        } else {
           fileAdapter.setDirectory(directory);
        }
        fileAdapter.update();
    }

    public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

        File directory;
        ArrayList<File> files;
        Context context;

        public FileAdapter(File dir, Context context) {
            this.directory = dir;
            this.context = context;
            loadFiles();
        }

        /**
         * Flattens the folder one level deep: each top-level entry is followed directly by its own
         * entries if it is a folder, so a folder row always comes before its files, which the
         * shading in bind relies on. A missing or unreadable folder makes listFiles return null
         * and leaves the list empty. Entry order is whatever listFiles returns, and File does not
         * define that order.
         */
        private void loadFiles() {
            files = new ArrayList<File>();
            File[] fileList = directory.listFiles();

            if (fileList != null) {
                for (File f : fileList) {
                    files.add(f);
                    if (f.isDirectory()) {
                        for (File sub_f : f.listFiles()) {
                            files.add(sub_f);
                        }
                    }
                }
            }
        }

        /**
         * Holds one row's views. The same holder is reused for folder rows and file rows, so bind
         * must set every visibility, margin and background in both branches.
         */
        public class FileViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;
            ImageView iconView;
            ImageButton openButton;
            ImageButton shareButton;
            ImageButton deleteButton;
            View rowView;
            final Context context;
            FileAdapter adapter;


            public FileViewHolder(View view, Context context, FileAdapter adapter) {
                super(view);
                rowView = view;

                // Initialize views
                nameText = view.findViewById(R.id.filename);
                iconView = view.findViewById(R.id.fileIv);
                Drawable defaultFileIcon = ContextCompat.getDrawable(getContext(), R.drawable.file_icon_d);
                iconView.setImageDrawable(defaultFileIcon);
                openButton = view.findViewById(R.id.openIb);
                Drawable openButtonIcon = ContextCompat.getDrawable(getContext(), R.drawable.open_icon);
                openButton.setImageDrawable(openButtonIcon);
                // Clears the state-driven animator so that only the selector background shows the
                // pressed state; the share and delete buttons get the same treatment.
                openButton.setStateListAnimator(null);
                openButton.setBackgroundResource(R.drawable.button_background_selector);

                shareButton = view.findViewById(R.id.shareIb);
                Drawable shareButtonIcon = ContextCompat.getDrawable(getContext(), R.drawable.share_icon_3);
                shareButton.setImageDrawable(shareButtonIcon);
                shareButton.setStateListAnimator(null);
                shareButton.setBackgroundResource(R.drawable.button_background_selector);

                deleteButton = view.findViewById(R.id.deleteIb);
                Drawable deleteIcon = ContextCompat.getDrawable(getContext(), R.drawable.delete_icon_p);
                deleteButton.setImageDrawable(deleteIcon);
                deleteButton.setStateListAnimator(null);
                deleteButton.setBackgroundResource(R.drawable.button_background_selector);

                this.context = context;
                this.adapter = adapter;
            }

            /**
             * Counts the folders listed before this entry: an odd count leaves alternateRow true.
             * For rows [A, a1, B, b1], binding a1 sees only A, so the flag is true and a1 stays
             * unshaded like A. Binding b1 sees A and B, so the flag is false and b1 is shaded like
             * B.
             */
            public void bind(File file) {
                alternateRow = false;
                for (File listed : files.subList(0, files.indexOf(file))) {
                    if (listed.isDirectory()) {
                        alternateRow = !alternateRow;
                    }
                }
                if (file.isDirectory()){
                    // The shading alternates per folder. The first folder is unshaded, and its
                    // files are unshaded too.
                    if (alternateRow) {
                        this.itemView.setBackgroundColor(Color.parseColor("#F4F4F4"));
                        alternateRow = false;
                    } else {
                        this.itemView.setBackground(null);
                        alternateRow = true;
                    }
                    // Folder rows give the share and delete buttons a 5 dp top margin, and file
                    // rows give them 0 dp. Both branches set it because a recycled holder may
                    // still carry the other kind's margin.
                    iconView.setVisibility(View.GONE);
                    // Removes '_MESZ' before turning underscores into colons, so 'a,b_c_MESZ'
                    // becomes 'a b:c' rather than picking up an extra colon; the delete dialog
                    // rewrites the name the same way.
                    nameText.setText(file.getName().replace("_MESZ", "").replace(",", " ").replace("_", ":"));
                    // INVISIBLE keeps the open button's space in the layout. No open listener is
                    // set for folder rows.
                    openButton.setVisibility(View.INVISIBLE);
                    ((ConstraintLayout.LayoutParams) deleteButton.getLayoutParams()).setMargins(0, dpToPx(5), dpToPx(5), 0);
                    ((ConstraintLayout.LayoutParams) shareButton.getLayoutParams()).setMargins(0, dpToPx(5), dpToPx(5), 0);
                } else {
                    ((ConstraintLayout.LayoutParams) deleteButton.getLayoutParams()).setMargins(0,  dpToPx(0), dpToPx(5), 0);
                    ((ConstraintLayout.LayoutParams) shareButton.getLayoutParams()).setMargins(0, dpToPx(0), dpToPx(5), 0);
                    iconView.setVisibility(View.VISIBLE);
                    // Converts bytes to mebibytes: 1572864 bytes give 1.5, shown as '(1.5 MB)'.
                    // Locale.UK keeps the decimal point a dot whatever the device language.
                    float size = (float) file.length()/(1024*1024);
                    nameText.setText(file.getName() + " (" + String.format(Locale.UK,"%.1f", size) + " MB)");
                    openButton.setVisibility(View.VISIBLE);
                    // A file takes the shade of the folder row above it, because the flag here is
                    // the inverse of the value that folder row saw.
                    if (!alternateRow) {
                        this.itemView.setBackgroundColor(Color.parseColor("#F4F4F4"));
                    } else {
                        this.itemView.setBackground(null);
                    }

                    openButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The file is passed as a content URI from FileProvider under the
                            // given authority, and the read-grant flag lets the chosen app open
                            // it.
                            Uri selectedUri = FileProvider.getUriForFile(context, "de.jalneria.android.rinexlogger", file);
                            Intent openIntent = new Intent(Intent.ACTION_VIEW);
                            openIntent.setDataAndType(selectedUri, "text/plain");
                            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(openIntent, getString(R.string.openFileWith)));
                        }
                    });

                }

                // Sharing always sends a list through ACTION_SEND_MULTIPLE: a folder contributes
                // each of its direct entries, and a file contributes a one-element list.
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<Uri> fileUriList = new ArrayList<>();

                        if (file.isDirectory()) {
                            for (File f: file.listFiles()) {
                                Uri fileUri = FileProvider.getUriForFile(context, "de.jalneria.android.rinexlogger", f);
                                fileUriList.add(fileUri);
                            }
                        } else {
                            Uri fileUri = FileProvider.getUriForFile(context, "de.jalneria.android.rinexlogger", file);
                            fileUriList.add(fileUri);
                        }

                        // send intent
                        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        sendIntent.setType("application/vnd.rinex");
                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUriList);
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.sendFilesVia)));
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String text = "";
                        // confirm deletion
                        if (file.isDirectory()) {
                            text = getString(R.string.deleteConfirmationSession) + " '" + file.getName().replace("_MESZ", "").replace(",", " ").replace("_", ":")  + "'?";
                            // On OK, the folder's entries are deleted before the folder itself,
                            // because File.delete does not remove a folder that still has entries;
                            // the list then reloads.
                            DialogUtils.showDialog(getActivity(), getString(R.string.delete), text, true,true, null, getString(R.string.cancel), null, null, null, getString(R.string.ok), new Runnable() {
                                @Override
                                public void run() {
                                    File[] files = file.listFiles();
                                    if (files != null) {
                                        for (File f : files) {
                                            f.delete();
                                        }
                                    }
                                    file.delete();
                                    adapter.update();
                                }
                            });
                        } else {
                            // After the file is deleted, its parent folder is removed once it has
                            // no entries left, so an emptied folder also drops out of the list.
                            text = getString(R.string.deleteConfirmationFile) + "\n\n" + file.getName();
                            DialogUtils.showDialog(getActivity(), getString(R.string.delete), text, true, true, null, getString(R.string.cancel), null, null, null, getString(R.string.ok), new Runnable() {
                                @Override
                                public void run() {
                                    file.delete();
                                    // delete folder if containing no logs
                                    if (file.getParentFile().listFiles().length == 0) {
                                        file.getParentFile().delete();
                                    }
                                    adapter.update();
                                }
                            });

                        }
                    }
                });
            }

            /**
             * Multiplies dp by the display density and rounds: 5 dp at density 2.75 gives 13.75,
             * which rounds to 14 px.
             */
            public int dpToPx(int dp) {
                float density = getResources()
                        .getDisplayMetrics()
                        .density;
                return Math.round((float) dp * density);
            }
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_manager_layout, parent, false);
            // Each holder gets this adapter so that its delete actions can reload the same list.
            return new FileViewHolder(view, context, this);
        }

        /**
         * Reloads entries from the current folder and redraws all rows, so every bind recomputes
         * its shading.
         */
        public void update() {
            alternateRow = false;
            loadFiles();
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final FileViewHolder holder, int position) {
            holder.bind(files.get(position));
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        /**
         * Stores the folder only; update must follow before the list changes.
         */
        public void setDirectory(File directoryFile) {
            this.directory = directoryFile;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_manager, container, false);

        // Tab positions 0, 1 and 2 match the cases in refreshFileList, so the order of these calls
        // decides which folder each label shows.
        TabLayout fileTabs = view.findViewById(R.id.fileManagerTabs);
        fileTabs.addTab(fileTabs.newTab().setText("Best"));
        fileTabs.addTab(fileTabs.newTab().setText("More"));
        fileTabs.addTab(fileTabs.newTab().setText("Custom"));

        // Registered after the tabs exist. The first load runs explicitly below, once fileList is
        // set, because refreshFileList attaches the adapter to it.
        fileTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = tab.getPosition();
                refreshFileList();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
        });

        fileList = view.findViewById(R.id.fileManagerRV);
        fileList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Starts from whichever tab the layout reports as selected.
        selectedTab = fileTabs.getSelectedTabPosition();
        refreshFileList();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
