package lanlelin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanlelin.lanlelin.MLWEntry;

/**
 * Keeps a map of entries by id and appends each new entry to cacheFile as one record: title,
 * author count, authors, url, id.
 */
public class Cache {
  File cacheFile;
  Map<String,MLWEntry> map;
  DataOutputStream cacheStream;
  
  /**
   * Ids already in the map are skipped, so each id is written at most once per run. Write errors
   * are logged, not thrown, and the entry stays in the map.
   */
  public void put(MLWEntry en){
    if(map.containsKey(en.id))
      return;
    map.put(en.id, en);
    try {
      cacheStream.writeUTF(en.title);
      // The author count takes one byte and is read back unsigned, so only 0 to 255 authors
      // survive a round trip.
      cacheStream.writeByte(en.authors.length);
      for(int i=0; i<en.authors.length; i++)
        cacheStream.writeUTF(en.authors[i]);
      cacheStream.writeUTF(en.url);
      cacheStream.writeUTF(en.id);
    } catch (IOException ex) {
      Logger.getLogger(Cache.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Reads every record in the order put writes it. Any read failure, including a missing file,
   * deletes the file, forgets what was read so put writes it again, and logs.
   */
  public Cache(File cacheFile) throws IOException {
    this.cacheFile = cacheFile;
    map = new HashMap<String,MLWEntry>(100);
    try(DataInputStream dein = new DataInputStream(new FileInputStream(cacheFile))){
      while(dein.available() > 0){
        MLWEntry en = new MLWEntry();
        en.title = dein.readUTF();
        en.authors = new String[dein.readUnsignedByte()];
        for(int i=0; i<en.authors.length; i++)
          en.authors[i] = dein.readUTF();
        en.url = dein.readUTF();
        en.id = dein.readUTF();
        map.put(en.id, en);
      }
    } catch (Exception ex){
      map.clear();
      cacheFile.delete();
      Logger.getLogger(Cache.class.getName()).log(Level.SEVERE, null, ex);
    }
    // The output stream appends, so the records read above stay in the file.
    cacheStream = new DataOutputStream(new FileOutputStream(cacheFile, true));
  }
}
