/*
 * Shows a log file in a two-row list, with the file name in row 0 and the file's text in row 1.
 * `lines` backs the adapter, and `currentIndex` is the row that holds the text. A background task
 * reads the file once, 600 ms after the list is built, and again each time row 0 is tapped. It
 * writes the text into that row and shows a loading dialog while it runs. The share menu sends
 * that row's text, trimmed to a length limit, through the system chooser.
 */
package com.zenranor.blehunter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.R;

import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import app.tracker.core.util.FileUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LogActivity extends BaseActivity {
    public String fileName;
    public List<String> lines = new ArrayList<>();
    /**
     * Index of the row holding the file text; it equals the list size right after the name is
     * added.
     */
    public int currentIndex = 0;
    public SimpleRecyclerAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler_view);
        Intent intent = getSafeIntent(getIntent());
        setToolbarTitle(intent.getStringExtra("title"));
        fileName = intent.getStringExtra("fileName");
        if (TextUtils.isEmpty(fileName)) {
            // Without a file name no list or read task is set up, so the screen stays empty.
            return;
        }
        setupList();
    }

    public final void setupList() {
        lines.add(fileName);
        // With the name at index 0, this becomes 1, the slot the read task will fill.
        currentIndex = lines.size();
        adapter = new SimpleRecyclerAdapter<String>(this, R.layout.item_log_name, lines) {
            @Override
            public void convert(RecyclerViewHolder holder, String item, int position) {
                holder.setText(R.id.desc, item);
            }
        };
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                if (position == 0) {
                    // Tapping the name row re-reads the file; taps on the text row do nothing.
                    new ReadFileTask(LogActivity.this).execute(fileName);
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Returning true consumes long presses without any action.
                return true;
            }
        });
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // This check passes when the list held only the name, which triggers the first automatic
        // read after a short delay.
        if (currentIndex == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new ReadFileTask(LogActivity.this).execute(fileName);
                }
            }, 600);
        }
    }

    public class ReadFileTask extends AsyncTask<String, Void, String> {
        public WeakReference<Activity> activityRef;

        public ReadFileTask(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public String doInBackground(String... strings) {
            // Runs off the main thread and returns the whole file as one string, which
            // `onPostExecute` then places in the list.
            return FileUtils.readFile(activityRef.get(), strings[0]);
        }

        @Override
        public void onPostExecute(String str) {
            super.onPostExecute(str);
            if (lines != null) {
                // Replaces the text row on a re-read instead of adding another. Example: the first
                // read grows the list to 2, and a later read finds size 2 > 1 and overwrites row
                // 1.
                if (lines.size() > currentIndex) {
                    lines.set(currentIndex, str);
                } else {
                    lines.add(str);
                }
                adapter.notifyDataSetChanged();
            }
            // Closes the dialog opened in `onPreExecute` once the text has been placed in the
            // list.
            LoadingDialog.dismiss(LogActivity.this);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            LoadingDialog.show(LogActivity.this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            shareCurrentText();
        }
        // The share handling does not consume the item; it still falls through to the base class.
        return super.onOptionsItemSelected(item);
    }

    public final void shareCurrentText() {
        // Before the first read finishes the list holds only the name, so `currentIndex` equals
        // its size and nothing is shared.
        if (lines == null || currentIndex >= lines.size()) {
            return;
        }
        String text = lines.get(currentIndex);
        // Caps the shared text at 102,400 characters, keeping the intent extra bounded for very
        // long logs.
        int limit = 100 * 1024;
        if (text.length() > limit) {
            text = text.substring(0, limit);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser title includes the file name, so the user can see which log is being sent.
        startActivity(Intent.createChooser(intent, "Send " + fileName));
    }
}
