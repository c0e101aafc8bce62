/*
 * Shows an AlertDialog with a name field above a folder list that m_entries feeds through an
 * ArrayAdapter. Clicking a folder moves m_dir and rebuilds the list through updateDirectory;
 * clicking a file only fills the name field. OK joins m_dir with the typed name and checks the
 * result. It then stores the absolute path, calls the listener and posts Sel_From.
 */
package com.dralarel.twf_da_multi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File chooser of the function and setup screens. "FileOpen" picks an existing file, "FileSave"
 * a folder plus a name. It starts in the external storage folder; an entry ending in '/' is a
 * folder to go into, "../" goes up. On OK the chosen path goes to tWF_Ctrl.OpenFileName and the
 * caller's tWF_Ctrl.Sel_From code to tWF_Ctrl.setup_handle, which reads or writes the file.
 */
public class SimpleFileDialog {

    public interface SimpleFileDialogListener {
        void onChosenDir(String chosenDir);
    }

    /**
     * Copied into the name field only when chooseFile_or_Dir builds the dialog, so callers set it
     * before that call.
     */
    public String Default_File_Name = "";

    private final Context m_context;
    private final boolean m_open;
    private final SimpleFileDialogListener m_listener;
    /**
     * Kept between calls, so a second chooseFile_or_Dir on the same object opens in the last
     * folder visited.
     */
    private File m_dir = Environment.getExternalStorageDirectory();
    private final List<String> m_entries = new ArrayList<>();
    private ArrayAdapter<String> m_adapter;
    private EditText m_name;
    private AlertDialog m_dialog;

    public SimpleFileDialog(Context context, String file_select_type, SimpleFileDialogListener listener) {
        m_context = context;
        // Any type other than "FileOpen" gives save mode; a null type fails here.
        m_open = file_select_type.equals("FileOpen");
        m_listener = listener;
    }

    public void chooseFile_or_Dir() {
        m_name = new EditText(m_context);
        m_name.setText(Default_File_Name);
        m_name.setHint("File name");
        ListView list = new ListView(m_context);
        // The adapter shows m_entries itself, so updateDirectory refills that list in place and
        // then notifies the adapter.
        m_adapter = new ArrayAdapter<>(m_context, android.R.layout.simple_list_item_1, m_entries);
        list.setAdapter(m_adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String entry = m_entries.get(position);
                // Tested before the '/' check, since "../" also ends in '/' and would otherwise be
                // entered as a subfolder named "..".
                if (entry.equals("../"))
                    m_dir = m_dir.getParentFile();
                else if (entry.endsWith("/"))
                    m_dir = new File(m_dir, entry.substring(0, entry.length() - 1));
                else {
                    m_name.setText(entry);
                    return;
                }
                updateDirectory();
            }
        });
        LinearLayout layout = new LinearLayout(m_context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(m_name);
        layout.addView(list);

        m_dialog = new AlertDialog.Builder(m_context)
                .setTitle(m_open ? "Open file" : "Save file")
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = m_name.getText().toString();
                        File chosen = new File(m_dir, name);
                        // An empty name ends the click with nothing stored, and so does, in open
                        // mode, a path that is not an existing file; save mode takes any non-empty
                        // name.
                        if (name.equals("") || (m_open && !chosen.isFile()))
                            return;
                        // OpenFileName is set before the message is posted, so the handler for
                        // Sel_From reads the new path.
                        tWF_Ctrl.OpenFileName = chosen.getAbsolutePath();
                        m_listener.onChosenDir(tWF_Ctrl.OpenFileName);
                        tWF_Ctrl.setup_handle.sendEmptyMessage(tWF_Ctrl.Sel_From);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        // Runs after create because updateDirectory writes the folder path into m_dialog.
        updateDirectory();
        m_dialog.show();
    }

    private void updateDirectory() {
        m_entries.clear();
        if (m_dir.getParentFile() != null)
            m_entries.add("../");
        // listFiles gives null for a folder it cannot list; the list then holds at most "../".
        File[] files = m_dir.listFiles();
        if (files != null) {
            // File ordering compares path names, so folders and files are mixed in name order.
            Arrays.sort(files);
            for (File f : files)
                m_entries.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        m_adapter.notifyDataSetChanged();
        m_dialog.setMessage(m_dir.getAbsolutePath());
    }
}
