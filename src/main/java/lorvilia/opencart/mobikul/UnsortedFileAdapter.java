/*
 * Replaces the base listing with one that shows only subfolders, in the order listFiles gives
 * them, while keeping the base class's history, checkbox handling and navigateUp.
 */
package lorvilia.opencart.mobikul;

import android.content.Context;

import java.io.File;

/**
 * Explorer adapter that lists readable folders without sorting them
 */
public class UnsortedFileAdapter extends FileExplorerAdapter {

    public UnsortedFileAdapter(Context context) {
        super(context);
    }

    @Override
    public void loadDirectory(String path, boolean addToHistory) {
        files.clear();
        // Cleared as in the base class, because stored positions would point into the new list.
        getCheckedItems().clear();

        File src = new File(path);
        File[] listed = src.listFiles();
        for (File file : listed != null ? listed : new File[0]) {
            if (!file.canRead() && file.isDirectory())
                continue;

            // Plain files are left out; unreadable folders were already skipped above.
            if (file.isDirectory())
                files.add(new FileItem(file.getPath()));
        }

        notifyDataSetChanged();

        if (addToHistory)
            history.push(new FileItem(path));
    }
}
