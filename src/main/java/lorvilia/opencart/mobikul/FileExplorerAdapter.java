/*
 * Lists the entries of one folder in a ListView, folders first, and keeps a stack of visited
 * folders so navigateUp can return to the previous one. loadDirectory fills the files list and
 * redraws; getView binds each FileItem to an item_explorer row and records its position on the
 * item. Checkbox changes flow through one shared listener that updates the item's selected flag,
 * the position-keyed checkedItems map and an optional OnItemCheckedListener. Subclasses can
 * override loadDirectory and isCheckable to change what is listed and whether checkboxes show.
 */
package lorvilia.opencart.mobikul;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

/**
 * Base class for explorer adapters that provides common functions
 * 
 * 
 */
public class FileExplorerAdapter extends BaseAdapter {

	/**
	 * Keys are row positions in the current list, holding true for checked rows; unchecked
	 * positions are removed rather than set to false.
	 */
	private SparseBooleanArray checkedItems = new SparseBooleanArray();
	protected static final String TAG = FileExplorerAdapter.class
			.getSimpleName();

	protected ArrayList<FileItem> files = new ArrayList<>();
	protected Context context;
	protected LayoutInflater inflater;
	protected OnItemCheckedListener listener;
	/**
	 * The top of the stack is the folder now shown; loadDirectory pushes only when addToHistory is
	 * true, and navigateUp pops.
	 */
	protected Stack<FileItem> history = new Stack<>();

	public SparseBooleanArray getCheckedItems() {
		return checkedItems;
	}

	public FileExplorerAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public FileItem getFile(int pos) {
		return files.get(pos);
	}

	public void loadDirectory(String path, boolean addToHistory) {
		files.clear();
		// Positions checked here would name other files in the folder loaded now.
		checkedItems.clear();
		File src = new File(path);
		Log.d(TAG, "size: " + src.listFiles());
		// listFiles gives null for a folder that cannot be listed; it then shows no rows.
		File[] listed = src.listFiles();
		for (File file : listed != null ? listed : new File[0]) {
			// Unreadable folders are skipped, but unreadable plain files are still listed.
			if (!file.canRead() && file.isDirectory())
				continue;

			files.add(new FileItem(file.getPath()));
		}
        // FileComparator only separates folders from files; Collections.sort is stable, so each
        // group keeps the order listFiles returned.
        Collections.sort(files, new FileComparator());
		notifyDataSetChanged();

		// Pushed after loading; navigateUp reloads with false so the folder it returns to is not
		// pushed a second time.
		if (addToHistory)
			history.push(new FileItem(path));
	}

	public void setListener(OnItemCheckedListener listener) {
		this.listener = listener;
	}

	protected boolean isCheckable() {
		return true;
	}

	public FileItem navigateUp() {
		// Needs at least one pushed folder. With only the starting folder left there is nothing
		// above it, so null is returned and the list is unchanged.
		if (history.size() == 1)
			return null;

		// Drops the current folder so the one below becomes the target; history [root, root/a,
		// root/a/b] reloads root/a.
		history.pop();
		FileItem item = history.peek();

		loadDirectory(item.path, false);

		return item;
	}

	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton,
				boolean isChecked) {
			// The tag was set to this row's FileItem in getView, so the change lands on the item
			// the row shows now.
			FileItem fileItem = (FileItem) compoundButton.getTag();
			fileItem.selected = isChecked;

			// The position stored by the last getView for this item; checkedItems and the listener
			// are both keyed by it.
			int position = fileItem.position;
			if (isChecked)
				checkedItems.put(position, true);
			else
				checkedItems.delete(position);

			if (listener != null)
				listener.onItemChecked(position, isChecked);
		}
	};

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return getFile(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.item_explorer,
					null);

		FileItem fileItem = getFile(position);
		// Stored so the checkbox listener, which only sees the FileItem, can tell which row
		// changed.
		fileItem.position = position;

		TextView tvFileName = (TextView) convertView
				.findViewById(R.id.filename);
		tvFileName.setText(fileItem.name);

		TextView tvLastModify = (TextView) convertView
				.findViewById(R.id.filemodifydate);
		tvLastModify.setText(fileItem.modified);

		TextView tvFileSize = (TextView) convertView
				.findViewById(R.id.filesize);
		tvFileSize.setText(fileItem.size);

		ImageView ivType = (ImageView) convertView
				.findViewById(R.id.filetype);

		ivType.setImageResource((fileItem.directory) ? R.drawable.folder
				: R.drawable.file_icon_default);

		CheckBox checkBox = (CheckBox) convertView
				.findViewById(R.id.checkbox);
		if (!isCheckable()) {
			checkBox.setVisibility(View.GONE);
		} else {
			// Detaching the listener first stops setChecked on a recycled row from firing and
			// changing the previous item's state.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setTag(fileItem);

			// Restores the checkbox from the item's own selected flag, since rows are reused while
			// scrolling.
			checkBox.setChecked(getFile(position).selected);
			checkBox.setOnCheckedChangeListener(checkedChangeListener);
		}
		return convertView;
	}

	public interface OnItemCheckedListener {
		void onItemChecked(int pos, boolean isChecked);
	}

	class FileComparator implements Comparator {
		@Override
		public int compare(Object f1, Object f2) {
			return compareFiles((FileItem) f1, (FileItem) f2);
		}

		public int compareFiles(FileItem f1, FileItem f2) {
			// A folder sorts before a file and a file after a folder; two of the same kind compare
			// equal, so no name order is applied.
			if (f1.directory) {
				if (!f2.directory)
					return -1;
			} else {
				if (f2.directory)
					return 1;
			}

			return 0;
		}
	}
}
