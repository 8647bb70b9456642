/*
 * Plain record for one catalogue item: title, authors, tags, two link strings, an id and an
 * optional thumbnail. It also derives display text and escaped file names from the title and
 * authors, and a storage path from settings.
 */
package lanlelin.lanlelin;

import java.awt.Image;
import java.io.File;

import lanlelin.MLWCSettings;
import lanlelin.Utils;

public class MLWEntry
{
	public String title;
	public String url;
	public String source;
	public String id;
	public String authors[];
	public String tags[];
	public Image thumbnail;
	
	public MLWEntry(String title, String authors[], String tags[], String url, String source, String id)
	{
		// Delegates with a null thumbnail.
		this(title, authors,tags, url, source, id, null);
	}
	
	public MLWEntry(String title, String authors[], String tags[], String url, String source, String id, Image thumbnail)
	{
		this.title = title;
		this.authors = authors;
		this.tags = tags;
		this.url = url;
		this.source = source;
		this.id = id;
                this.thumbnail = thumbnail;
	}
	
	public String toString()
	{
		return title + " by " + Utils.stringArrayToString(authors) + " at " + url;
	}
        
        public String getFileName() {
            return Utils.filenameEscape(title + " by " + Utils.stringArrayToString(authors));
        }
        
        public String getLegacyFileName() {
            // Uses only the first author, so an empty authors array throws
            // ArrayIndexOutOfBoundsException.
            return Utils.filenameEscape(title + " by " + authors[0]);
        }
	
	@Deprecated
	public File getFile(MLWCSettings settings)
	{
		// With SaveToDisc on, the path is Directory (default ".") plus the file name and Format
		// extension (default "JPG"); otherwise it is the id under "cache".
		if(settings.is("SaveToDisc", false)) return new File(settings.get("Directory", ".") + File.separator + getFileName() + "." + settings.get("Format", "JPG"));
		else return new File("cache" + File.separator + id);
	}
        
        /**
         * Leaves every field null.
         */
        public MLWEntry() {
            
        }
}
