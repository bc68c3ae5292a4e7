/*
 * Captures a file's path, name, folder flag, readable size and last-modified time once, when built
 * from a path, so later changes on disk are not reflected. The selected and position fields are
 * set by FileExplorerAdapter.
 */
package lorvilia.opencart.mobikul;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class that provide detail information of file
 * 
 * 
 */
public class FileItem {

	public String path;
	public String name;
	public boolean directory;
	public String size;
	public String modified;
	private SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public boolean selected;

	public int position;

	public FileItem(String path) {
		this.path = path;
		File file = new File(path);
		this.name = file.getName();
		this.directory = file.isDirectory();
		this.size = formatSize(file.length());
		this.modified = formatter.format(new Date(file.lastModified()));
	}

	/**
	 * Picks the largest unit the size reaches, in steps of 1024: 500 gives "500 B", 1536 gives
	 * "1.50 KB" and 3145728 gives "3.00 MB".
	 */
	public static String formatSize(float f) {
		final long MEGABYTE = 1024 * 1024;
		final long GIGABYTE = MEGABYTE * 1024;
		long size = (long) f;
		if (size < 1024)
			return String.format("%d B", (int) f);
		else if (size < MEGABYTE)
			return String.format("%.2f KB", f / 1024);
		else if (size < GIGABYTE)
			return String.format("%.2f MB", f / MEGABYTE);
		else
			return String.format("%.2f GB", f / GIGABYTE);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;

		// Two items are equal when their paths match as strings.
		return ((FileItem) o).path.equals(path);
	}

	
}
