/*
 * Accepts files whose name ends in ".queued", case-sensitively, whatever the directory.
 */
package ZenveRa;

import java.io.File;
import java.io.FilenameFilter;

class QueuedFileFilter implements FilenameFilter
{
	public boolean accept(File dir, String name)
	{
		return name.endsWith(".queued");
	}
}
