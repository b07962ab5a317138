/*
 * Lists the file names in the app's media folder, most recently modified first, and on a tap sends
 * a view intent for that file. The same fileNames list feeds the adapter and the click handler, so
 * a clicked position indexes straight into it. The file is shared through a FileProvider URI, with
 * read permission granted to the receiving app.
 */
package com.velnorel.gxipc.media_file_activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.velnorel.gxipc.BaseActivity;
import com.velnorel.gxipc.Constants;
import com.velnorel.gxipc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import qiu.niorgai.StatusBarCompat;

/**
 * Lists the photos and videos saved in the media folder, newest first; tapping one opens it in a
 * viewer for its type.
 */
public class MediaFileActivity extends BaseActivity {

    /**
     * Filled once in onCreate; the adapter and click handler both read it, which keeps their
     * positions aligned.
     */
    private final List<String> fileNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_file);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorStatusBar));
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Used below as mediaPath + name, so it has to end with a separator.
        final String mediaPath = Constants.getMediaPath(this);
        // listFiles returns null when the path is not a readable directory; the list then stays
        // empty.
        File[] files = new File(mediaPath).listFiles();
        if (files != null) {
            // Newest first, by the time each file was written.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            // Every entry is listed by name only, directories included.
            for (File file : files) {
                fileNames.add(file.getName());
            }
        }
        ListView listView = findViewById(R.id.media_file_list);
        // Shown instead of the list when fileNames is empty.
        listView.setEmptyView(findViewById(R.id.media_file_empty));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, fileNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = fileNames.get(position);
                // type is null when the extension has no known MIME type, and the intent then
                // carries no type.
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Other apps get the file through the FileProvider declared in the manifest.
                intent.setDataAndType(FileProvider.getUriForFile(MediaFileActivity.this,
                        getPackageName() + ".fileprovider", new File(mediaPath + name)), type);
                // Without this grant the receiving app cannot open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no app to view the file, the tap only logs the exception.
                    e.printStackTrace();
                }
            }
        });
    }
}
