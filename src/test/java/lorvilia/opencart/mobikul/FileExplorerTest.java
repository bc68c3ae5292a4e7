/*
 * Exercises the file chooser activity on Robolectric's external storage directory. Each test
 * creates a folder and files, then checks listing, opening a folder, going back, and the result
 * returned. The intent action picks the mode: the single-file and folder actions are set
 * explicitly, while the test with no action expects multiple selection. Rows are FileItem objects
 * whose name and path fields are read straight from the adapter.
 */
package lorvilia.opencart.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {

    @Test
    public void folderOpensOnTapBackGoesUpAndBackAtTheTopCancels() throws Exception {
        // This directory is where the explorer starts, as the path label check below shows.
        File root = Environment.getExternalStorageDirectory();
        File docs = new File(root, "docs");
        docs.mkdirs();
        new File(docs, "manual.txt").createNewFile();
        new File(root, "photo.png").createNewFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorer.class)
                .setAction("com.lorvilia.mobikul.fileselector.single");
        FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, intent).setup().get();
        ListView list = (ListView) explorer.findViewById(R.id.list);
        TextView path = (TextView) explorer.findViewById(R.id.dir_path);
        assertEquals(root.getPath(), path.getText().toString());
        // The docs row is looked up, not assumed; if it is absent the index stays -1 and the click
        // below cannot open it.
        int docsRow = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("docs".equals(((FileItem) list.getAdapter().getItem(i)).name)) {
                docsRow = i;
            }
        }
        // The plain file must come in the last row, after the folder.
        assertTrue(((FileItem) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).name.equals("photo.png"));

        // Tapping a folder row replaces the list with that folder's contents and updates the path
        // label, so docs shows its single file.
        list.performItemClick(null, docsRow, 0);
        assertEquals(docs.getPath(), path.getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("manual.txt", ((FileItem) list.getAdapter().getItem(0)).name);

        // The first back press goes up one level; the second, made at the top, finishes the
        // activity with RESULT_CANCELED because nothing was chosen.
        explorer.onBackPressed();
        assertEquals(root.getPath(), path.getText().toString());
        explorer.onBackPressed();
        assertTrue(explorer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(explorer).getResultCode());
    }

    @Test
    public void multipleSelectReturnsOnlyTheFilesCheckedInTheShownFolder() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File docs = new File(root, "docs");
        docs.mkdirs();
        new File(docs, "manual.txt").createNewFile();
        new File(docs, "notes.txt").createNewFile();
        new File(root, "photo.png").createNewFile();
        FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class,
                new Intent(RuntimeEnvironment.getApplication(), FileExplorer.class)).setup().get();
        ListView list = (ListView) explorer.findViewById(R.id.list);
        // At the top level docs is row 0 and photo.png is row 1; photo.png is checked here and
        // must not appear in the result.
        assertEquals("photo.png", ((FileItem) list.getAdapter().getItem(1)).name);
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox)).setChecked(true);

        // Opening docs replaces the rows, so row 0 now refers to a file inside docs.
        list.performItemClick(null, 0, 0);
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox)).setChecked(true);
        explorer.findViewById(R.id.select).performClick();
        ArrayList<Uri> files = shadowOf(explorer).getResultIntent().getParcelableArrayListExtra("files");
        // The result must be exactly one Uri, parsed from the path of the file checked in docs;
        // the earlier check at the top level is dropped.
        assertEquals(Collections.singletonList(Uri.parse(((FileItem) list.getAdapter().getItem(0)).path)), files);
    }

    @Test
    public void aFolderThatCannotBeListedShowsNoRows() {
        // No storage mounted: its folder is not there to be listed.
        assertTrue(Environment.getExternalStorageDirectory().delete());
        // Both modes are tried with the storage directory deleted; each must build and show zero
        // rows.
        for (String action : new String[] {"com.lorvilia.mobikul.fileselector.single", "com.lorvilia.mobikul.fileselector.dir"}) {
            FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class,
                    new Intent(RuntimeEnvironment.getApplication(), FileExplorer.class).setAction(action)).setup().get();
            assertEquals(0, ((ListView) explorer.findViewById(R.id.list)).getAdapter().getCount());
        }
    }
}
