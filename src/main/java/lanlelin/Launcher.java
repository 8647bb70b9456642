/*
 * Reads the memory size from settings.txt, writes the settings file back, then starts a separate
 * Java process running lanlelin.MiniWindow with that heap limit through the Windows command shell,
 * with output going to debug.log and error.log.
 */
package lanlelin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Launcher {
  
  public static void main(String[] args) {
    try {
      MLWCSettings ms = new MLWCSettings("settings.txt");
      try {
        ms.load();
      } catch (FileNotFoundException ex) {
        System.out.println("Couldn't find settings");
      } catch (IOException ex) {
        System.out.println("Couldn't load settings");
      }
      // 128 MB is used when the key is absent or not an integer, and save then records it in the
      // file.
      int size = ms.getInt("memory", 128);
      ms.save();
      System.setProperty("http.agent","LanleLinChanger v3_4_2");
      Runtime.getRuntime().exec(new String[]{"cmd","/C","java -Xmx" + size + "m -Xms32m -cp LanleLin.jar lanlelin.MiniWindow > debug.log 2> error.log"});
      System.out.println("started");
    } catch (IOException ex) {
      Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
}
