/*
 * Filters a file chooser's list down to folders and to files whose names end with the extension
 * held in extension.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and game files.
 */
public class BSFileFilter extends FileFilter
{
	String extension=Main.ColoursExtension;

	public boolean accept(File f)
	{
		return f.isDirectory() || f.getName().endsWith(extension);
	}

	public String getDescription()
	{
		return "*"+extension;
	}
}
