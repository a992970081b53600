/*
 * Tests the save and read cycle of AbstractPreferences through a small subclass with one "map"
 * group of typed defaults. The subclass reads and writes its own XML, and on reading it uses the
 * type of each existing value to choose the typed setter, so values come back with their types.
 * Keys without a default are dropped on reading. Each test points user.home at a temporary folder
 * first, so the preferences file is created there; the home is restored afterwards.
 */
package gov.nasa.giss.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nasa.giss.graphics.ColorUtils;
import gov.nasa.giss.text.PrintfFormat;
import gov.nasa.giss.util.EasyXmlParser;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.XMLOutputter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractPreferencesTest {

   /** A subclass written the way the application's preferences are: one group, typed defaults. */
   static class TestPrefs extends AbstractPreferences {
      TestPrefs() {
         super("Tester", "org.example", ".testprefs");
      }

      @Override
      public void restoreDefaults() {
         set("map:count", 3);
         set("map:size", 6.5F);
         set("map:lon", -74.01);
         set("map:vis", Boolean.FALSE);
         set("map:color", Color.WHITE);
         set("map:name", "Orthographic");
      }

      @Override
      protected void readStream(InputStream is) throws IOException, JDOMException {
         // Only the first "group" child is read; its key attribute is not checked.
         Element group = EasyXmlParser.parseDocument(is).getRootElement().getChild("group");
         for (Element p : group.getChildren("property")) {
            String key = "map:" + p.getAttributeValue("key");
            String value = p.getAttributeValue("value");
            // Keys with no default in the map group are skipped, which is how the saved "defunct"
            // entry disappears on reading.
            if (!getGroup("map").containsKey(p.getAttributeValue("key")))
               continue;   // unknown keys are ignored
            Object already = get(key);
            // The setter is chosen from the current value's type. For example, "42" stored under
            // count (default Integer 3) goes through setInt and reads back as 42.
            if (already instanceof Double) setDouble(key, value);
            else if (already instanceof Float) setFloat(key, value);
            else if (already instanceof Integer) setInt(key, value);
            else if (already instanceof Boolean) setBoolean(key, value);
            else if (already instanceof Color) setColor(key, value);
            else setString(key, value);
         }
      }

      @Override
      protected void saveStream(OutputStream os) throws IOException {
         Element group = new Element("group").setAttribute("key", "map");
         PreferencesHash map = getGroup("map");
         for (String key : map.keySet()) {
            Object v = map.get(key);
            // Doubles and floats are written with 10 significant digits, and colours through
            // ColorUtils.colorToString so that setColor can parse them back; everything else uses
            // toString.
            String s = (v instanceof Double || v instanceof Float) ? new PrintfFormat("%.10g").sprintg(v)
               : (v instanceof Color) ? ColorUtils.colorToString((Color) v) : v.toString();
            group.addContent(new Element("property").setAttribute("key", key).setAttribute("value", s));
         }
         // The root is "application" with the group as its child, which is the layout readStream
         // expects.
         new XMLOutputter().output(new Document(new Element("application").addContent(group)), os);
      }
   }

   @TempDir
   Path home;
   private String oldHome;

   @BeforeEach
   void pointHomeAtTempDir() {
      oldHome = System.getProperty("user.home");
      // Preferences files are placed under user.home, so it must point at the temporary folder
      // before any save or read.
      System.setProperty("user.home", home.toString());
   }

   @AfterEach
   void restoreHome() {
      System.setProperty("user.home", oldHome);
   }

   @Test
   void savedFileIsReadBackWithTypesAndUnknownKeysIgnored() {
      TestPrefs written = new TestPrefs();
      written.setInt("map:count", 42);
      written.setFloat("map:size", 0.1F);
      written.setDouble("map:lon", 40.7128);
      written.setBoolean("map:vis", true);
      written.setColor("map:color", new Color(10, 20, 30));
      written.setString("map:name", "Robinson");
      // The untyped set adds a key that has no default; save writes it, and the reading side must
      // then ignore it.
      written.set("map:defunct", "old");
      assertTrue(written.save());
      // save() creates the folder named in the constructor and the file inside it.
      assertTrue(Files.isRegularFile(home.resolve(".testprefs/org.example.tester.xml")));

      TestPrefs read = new TestPrefs();
      assertEquals(3, read.getInt("map:count"));   // defaults until read()
      read.read();
      assertEquals(42, read.getInt("map:count"));
      assertEquals(0.1F, read.getFloat("map:size"));
      assertEquals(40.7128, read.getDouble("map:lon"));
      assertTrue(read.getBoolean("map:vis"));
      assertEquals(new Color(10, 20, 30), read.getColor("map:color"));
      assertEquals("Robinson", read.getString("map:name"));
      assertFalse(read.getGroup("map").containsKey("defunct"));
   }

   @Test
   void missingOrBrokenFileLeavesDefaults() throws IOException {
      TestPrefs prefs = new TestPrefs();
      prefs.setInt("map:count", 7);
      prefs.read();   // no file yet: read() restores the defaults
      assertEquals(3, prefs.getInt("map:count"));

      Path file = home.resolve(".testprefs/org.example.tester.xml");
      Files.createDirectories(file.getParent());
      // The XML is cut off before its closing tags, so parsing fails.
      Files.write(file, "<application><group key=\"map\"><property key=\"count\" value=\"9\"/>"
         .getBytes(StandardCharsets.UTF_8));
      prefs.read();   // not well-formed: logged, nothing thrown
      assertEquals(3, prefs.getInt("map:count"));
      // A failed read also leaves the other defaults in place, not only the key that was in the
      // file.
      assertEquals(-74.01, prefs.getDouble("map:lon"));
   }
}
