/*
 * Lets the user browse external storage and pick files or a directory, then returns the choice to
 * the caller through setResult. onCreate reads the launching intent's action to choose a mode and
 * an adapter, then loads the storage root. Tapping a directory descends through the adapter, and
 * the back key climbs up until the adapter has nowhere left to go, at which point the activity
 * cancels. The select button gathers the adapter's checked positions into a list of Uris, while
 * single mode returns one file straight from a tap.
 */
package lorvilia.opencart.mobikul;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FileExplorer extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, FileExplorerAdapter.OnItemCheckedListener
{
    private static final String TAG = FileExplorer.class.getSimpleName();

    private Button selectButton;
    private ListView listView;
    private TextView dirPathView;

    private FileExplorerAdapter adapter;

    /*
     * 0 normal, 1 multiple_select, 2 select_dir
     */
    private int mode = 1;

    @Override
    public void onBackPressed() {
        // Choices are cleared first so that positions checked at this level do not carry over onto
        // the rows of the parent listing.
        listView.clearChoices();
        FileItem item = adapter.navigateUp();

        // A null item means there is no level to return to, so the picker closes with
        // RESULT_CANCELED; otherwise the path label follows the directory now shown.
        if (item != null) {
            dirPathView.setText(item.path);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select) {
            // Copying the launching intent keeps its action and extras in the result. Each checked
            // row becomes one Uri, parsed from that row's path, in the "files" list.
            Intent intent = new Intent(getIntent());
            ArrayList<Uri> uris = new ArrayList<>();
            SparseBooleanArray checkedItems = adapter.getCheckedItems();
            for (int i = 0; i < checkedItems.size(); i++) {
                int key = checkedItems.keyAt(i);
                Log.d(TAG, "position: " + key);
                uris.add(Uri.parse(adapter.getFile(key).path));
            }
            intent.putParcelableArrayListExtra("files", uris);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_explorer);
        selectButton = (Button) findViewById(R.id.select);
        selectButton.setOnClickListener(this);
        dirPathView = (TextView) findViewById(R.id.dir_path);

        String action = getIntent().getAction();
        // An unknown or missing action keeps mode 1 and the plain adapter. Single mode hides the
        // select button because a tap on a file returns at once.
        if ("com.lorvilia.mobikul.fileselector.single".equals(action)) {
            mode = 0;
            adapter = new NonScrollingLayout(this);
            selectButton.setVisibility(View.GONE);
        } else if ("com.lorvilia.mobikul.fileselector.dir".equals(action)) {
            mode = 2;
            adapter = new UnsortedFileAdapter(this);
        } else {
            adapter = new FileExplorerAdapter(this);
        }
        Log.d(TAG, "action: " + action + ", mode: " + mode);
        adapter.setListener(this);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(this);
        adapter.loadDirectory(Environment.getExternalStorageDirectory().getPath(), true);
        dirPathView.setText(Environment.getExternalStorageDirectory().getPath());
    }

    @Override
    public void onItemChecked(int pos, boolean isChecked) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Log.d(TAG, "onItemClick");
        FileItem item = this.adapter.getFile(position);
        // Directories open in place in every mode. Only mode 0 ends the activity on a file tap,
        // sending that file back as the "file" extra.
        if (new File(item.path).isDirectory()) {
            listView.clearChoices();
            this.adapter.loadDirectory(item.path, true);
            listView.scrollTo(0, 0);
            dirPathView.setText(item.path);
        } else {
            if (mode == 0) {
                Intent intent = new Intent(getIntent());
                intent.putExtra("file", Uri.parse(this.adapter.getFile(position).path));
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
