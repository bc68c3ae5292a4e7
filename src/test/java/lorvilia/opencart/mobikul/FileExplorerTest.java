package lorvilia.opencart.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {

    @Test
    public void folderOpensOnTapBackGoesUpAndBackAtTheTopCancels() throws Exception {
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
        int docsRow = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("docs".equals(((FileItem) list.getAdapter().getItem(i)).name)) {
                docsRow = i;
            }
        }
        assertTrue(((FileItem) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).name.equals("photo.png"));

        list.performItemClick(null, docsRow, 0);
        assertEquals(docs.getPath(), path.getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("manual.txt", ((FileItem) list.getAdapter().getItem(0)).name);

        explorer.onBackPressed();
        assertEquals(root.getPath(), path.getText().toString());
        explorer.onBackPressed();
        assertTrue(explorer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(explorer).getResultCode());
    }
}
