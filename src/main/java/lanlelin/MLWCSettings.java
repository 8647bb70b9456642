/*
 * Keeps named settings as strings, loads them from and saves them to a "key = value" text file,
 * and can bind each one to a Swing control. The typed getters register their default the first
 * time a name is asked for, so the next save writes it out. toComponents pushes stored values into
 * bound controls, and fromComponents pulls them back, saves the file and reports whether any value
 * changed.
 */
package lanlelin;

import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTextField;

public class MLWCSettings {
  /**
   * Pairs a setting's stored string with an optional control that shows and edits it.
   */
  private static class Property{
    String name;
    String value;
    Component component;
    public boolean fromComponent(){
      String old = value;
      if(component != null){
        if(component instanceof JTextField)
          value = ((JTextField) component).getText();
        else if(component instanceof JCheckBox)
          value = ((JCheckBox) component).isSelected() ? "True" : "False";
        else if(component instanceof JSlider)
          value = ""+((JSlider) component).getValue();
        else if(component instanceof JComboBox)
          value = ""+((JComboBox) component).getSelectedItem();
      }
      // A property with no earlier value, such as one just bound by the component constructor,
      // never counts as changed.
      if(old==null)
        return false;
      // The comparison ignores case and surrounding spaces, so "true" replacing "True " is not a
      // change.
      return !(value.trim().equalsIgnoreCase(old.trim()));
    }
    /**
     * A null component or a control of another type is left alone; a JSlider needs value to be an
     * integer string, or parseInt throws NumberFormatException.
     */
    public void toComponent(){
      if(component instanceof JTextField)
        ((JTextField) component).setText(value);
      else if(component instanceof JCheckBox)
        ((JCheckBox) component).setSelected(value.equalsIgnoreCase("True"));
      else if(component instanceof JSlider)
        ((JSlider) component).setValue(Integer.parseInt(value));
      else if(component instanceof JComboBox)
        ((JComboBox) component).setSelectedItem(value);
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }
    
    Property(String name, String value) {
      this.name = name;
      this.value = value;
    }
    Property(String name, Component component) {
      this.name = name;
      this.component = component;
      fromComponent();
    }
  }
  private Map<String, Property> properties = new HashMap<String, Property>();
  String filename;
  
  public Dimension getDimension(String name, Dimension def) {
    // The default is written as WIDTHxHEIGHT, for example 800x600, and the stored text must split
    // on x into two integers.
    String dim = get(name, def.width + "x" + def.height);
    String[] parts = dim.split("x");
    return new Dimension(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
  }
  public int getTime(String name, int def) {
    try {
      // The default is turned into text with Utils.readTime before it is registered; a stored
      // value that fails to parse gives back def.
      return Utils.readTime(get(name, Utils.readTime(def)));
    } catch (NumberFormatException ex){
      return def;
    }
  }
  public String get(String name, String def) {
    Property prop = properties.get(name);
    if (prop == null) {
      // An unknown name is stored with its default, so that default appears in the next save.
      properties.put(name, new Property(name, def));
      return def;
    } else {
      return prop.getValue();
    }
  }

  public int getInt(String name, int def) {
    try {
      return Integer.parseInt(get(name, "" + def));
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  public boolean is(String name, boolean def) {
    String v = get(name, def ? "True" : "False");
    return v.equalsIgnoreCase("True");
  }

  public void setComponent(String name, JComponent comp) {
    Property prop = properties.get(name);
    if (prop == null) {
      // A new binding takes its value from the control, while an existing setting pushes its
      // stored value into the control instead.
      properties.put(name, new Property(name, comp));
    } else {
      prop.component = comp;
      prop.toComponent();
    }
  }

  public void setProperty(String name, String val) {
    Property prop = properties.get(name);
    if (prop == null) {
      properties.put(name, new Property(name, val));
    } else {
      prop.setValue(val);
    }
    // Each change rewrites the whole file, so load, which calls this once per accepted line, saves
    // once per such line.
    try {
      save();
    } catch (IOException ex) {
      Logger.getLogger(MLWCSettings.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public boolean fromComponents() {
    boolean b = false;
    for(Property prop : properties.values()){
      // fromComponent is called before the || so every property is refreshed even after a change
      // has already been found.
      b = prop.fromComponent() || b;
    }
    try {
      save();
    } catch (IOException ex) {
      Logger.getLogger(MiniWindow.class.getName()).log(Level.SEVERE, null, ex);
    }
    return b;
  }

  public void toComponents() {
    for(Property prop : properties.values()){
      prop.toComponent();
    }
  }

  public void load() throws FileNotFoundException, IOException {
    try (BufferedReader read = new BufferedReader(new FileReader(filename))) {
      String line=read.readLine();
      while (line != null) {
        // Lines starting with -, / or ; are comments, a line without = is skipped, and only the
        // first = splits, so a value may itself contain =.
        if(!line.startsWith("-") && !line.startsWith("/") && !line.startsWith(";")){
          String[] splt = line.split("=", 2);
          if(splt.length==2){
            String key = splt[0].trim();
            String value = splt[1].trim();
            setProperty(key, value);
          }
        }
        line=read.readLine();
      }
    }
  }

  public void save() throws IOException {
    // Overwrites the file with one "name = value" line per property, in the map's iteration order,
    // which a HashMap does not fix.
    try (BufferedWriter write = new BufferedWriter(new FileWriter(filename))) {
      for(Property prop : properties.values()){
        write.write(prop.name + " = " + prop.getValue() + "\n");
      }
    }
  }

  public MLWCSettings(String filename) {
    this.filename = filename;
  }

}
