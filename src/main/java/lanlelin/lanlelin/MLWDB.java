/*
 * Holds catalogue entries in two indexes, one keyed by id and one by tag, and fills them by paging
 * through a remote JSON listing. update downloads each page, builds an MLWEntry with a fetched
 * thumbnail for every result and hands it to addEntry, which keeps both maps in step.
 * getEntriesByTags answers queries by intersecting the per-tag sets.
 */
package lanlelin.lanlelin;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lanlelin.Utils;

public class MLWDB
{
	/**
	 * Each tag maps to the set of entries carrying it, so one entry sits in as many sets as it has
	 * tags.
	 */
	Map<String, Set<MLWEntry>> entriesByTag;
	/**
	 * Re-adding an id replaces the entry here, but the earlier entry stays in its tag sets.
	 */
	Map<String, MLWEntry> entriesByID = new HashMap<>();

	/**
	 * Getting Entries by tags
	 */

	List<MLWEntry> getEntriesByTags(String[] tags)
	{
		// An empty tag array yields an empty list, not every entry.
		if(tags.length == 0)
		{
			return new ArrayList<>();
		}

		// Tags are trimmed before lookup, so " pony" matches "pony"; a tag with no entries counts
		// as an empty set.
		List<MLWEntry> entries = new ArrayList<>(entriesByTag.getOrDefault(tags[0].trim(), new HashSet<MLWEntry>()));
		// Each further tag narrows the list by intersection; tags {"a", "b"} keep only entries
		// found in both sets.
		for(int i=1;i<tags.length;i++)
		{
			entries.retainAll(entriesByTag.getOrDefault(tags[i].trim(), new HashSet<MLWEntry>()));
		}
		return entries;
	}

	/**
	 * Add an Entry
	 */

	public void addEntry(MLWEntry entry)
	{
		entriesByID.put(entry.id, entry);

		// Tags are stored exactly as given, with no trimming.
		for(String tag : entry.tags)
		{
			if(!entriesByTag.containsKey(tag))
			{
				entriesByTag.put(tag, new HashSet<MLWEntry>());
			}

			entriesByTag.get(tag).add(entry);
		}
	}

	/**
	 * Update the Database (Will block for a while)
	 * @throws IOException
	 */

	public void update() throws IOException
	{
		// offset counts results already read; resultSize is the requested page size, then replaced
		// by the server's "amount".
		int offset = 0;
		int resultSize = 100;

		// The loop ends once the reported amount, or the shrunken page size, reaches zero or
		// below.
		while(resultSize > 0)
		{
			try
			{
				JSONObject jsono =
					new JSONObject(Utils.downloadWebpage(new URL("http://www.lanlelin.com/api/v1/list.json?limit=" + resultSize + "&search=platform:desktop&offset=" + offset)));
				resultSize = jsono.getInt("amount");
				JSONArray result = jsono.getJSONArray("result");

				for(int i=0;i<result.length();i++)
				{
					JSONObject entry = result.getJSONObject(i);

					JSONArray authorArray = entry.getJSONArray("authors");
					String authors[] = new String[authorArray.length()];
					for(int j=0;j<authorArray.length();j++)
					{
						authors[j]=authorArray.getString(j);
					}

					JSONArray tagArray = entry.getJSONArray("tags");
					String tags[] = new String[tagArray.length()];
					for(int j=0;j<tagArray.length();j++)
					{
						tags[j]=tagArray.getString(j);
					}
					
					// ImageIO.read returns null when no image reader accepts the data, leaving the
					// entry without a thumbnail.
					Image thumbnail = ImageIO.read(new URL("http://www.lanlelin.com/image.php?image=" + entry.getString("imageid") +"&resize=1"));

					addEntry(
						new MLWEntry
						(
							entry.getString("title"),
							authors,
							tags,
							entry.getString("fullImageURL"),
							entry.getString("downloadURL"),
							entry.getString("imageid"),
							thumbnail
						)
					);
					
					try {
						// Pauses between results to space out the thumbnail downloads.
						Thread.sleep(50);
					} catch (InterruptedException ex) {
						Logger.getLogger(MLWDB.class.getName()).log(Level.SEVERE, null, ex);
					}

				}

				// Move on to the next page
				offset += result.length();

			}
			catch(JSONException ex)
			{
				ex.printStackTrace();
				// A bad response retries the same offset with 25 fewer results; from 100 that
				// gives 75, 50, 25, then 0, which stops the loop.
				resultSize-=25;
			}
		}
	}

	/**
	 * Construct an empty Database
	 */

	public MLWDB()
	{
		entriesByTag = new HashMap<>();
	}

}
