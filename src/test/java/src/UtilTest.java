/*
 * Unit tests for Util's config file writing and reading, numbered file search, copying with backup
 * rotation, registry lookup and update waiting. Each test works only in a TemporaryFolder that
 * JUnit creates before the test and deletes after it.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static File write(File file, String text) throws IOException {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void writeConfigMarksChangesAndReadConfigReadsThem() throws IOException {
    // The input has a duplicate key a, a key b that the map lacks, and a trailing comment on c.
    File cfg = write(folder.newFile("a.cfg"), "#\na=1\nb=2\na=3\nc=4 # note\n");
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("a", "1");
    map.put("c", "5");
    map.put("d", "6");
    Util.writeConfig(cfg, "=", "#", map);
    String text = read(cfg);
    assertTrue(text.startsWith("#Mod ID: 0 -- Time: "));
    // With the map {a=1, c=5, d=6}: the first a stays as it is, b is commented as Deleted, the
    // second a as Duplicated, c keeps its old value as #M0.4 ahead of its own comment, and d is
    // appended as Added.
    assertTrue(text.contains("\na=1\n#b=2 M0.Deleted. \n#a=3 M0.Duplicated. \nc=5 #M0.4 # note\nd=6 #M0.Added.\n"));
    // The lines marked with # are skipped when reading, so the map read back equals the one
    // written.
    assertEquals(map, Util.readConfig(cfg, "=", "#"));

    map.put("c", "7");
    Util.writeConfig(cfg, "=", "#", map);
    text = read(cfg);
    // split with limit -1 gives one more piece than there are separators, so two Mod ID headers
    // give 3 pieces, minus 1 is 2.
    assertEquals(2, text.split("#Mod ID: ", -1).length - 1);
    // The second write is mod 1, and its mark goes ahead of the older ones: #M1.5 then #M0.4.
    assertTrue(text.contains("\nc=7 #M1.5 #M0.4 # note\n"));
    assertEquals(map, Util.readConfig(cfg, "=", "#"));
    assertFalse(new File(cfg.getPath() + ".new").exists());
  }

  @Test
  public void filesAreSearchedInNumberedOrder() throws IOException {
    // F1 has a capital letter and f2.dat the wrong extension, so the expected result is F1, f9,
    // f10 in numeric order rather than text order, where f10 would sort before f9.
    for (String name : new String[] { "f10.txt", "f9.txt", "F1.txt", "f2.dat" })
      folder.newFile(name);
    String dir = folder.getRoot().getPath();
    ArrayList<String> names = new ArrayList<String>();
    for (File file : Util.searchFilesByExt(dir, "txt"))
      names.add(file.getName());
    assertArrayEquals(new String[] { "F1.txt", "f9.txt", "f10.txt" }, names.toArray());
    assertEquals("f10.txt", Util.searchLastFileByExt(dir, "txt").getName());
    assertNull(Util.searchLastFileByExt(dir, "xml"));
  }

  @Test
  public void copyFileRotatesBackupsAndAppends() throws IOException {
    File dst = write(folder.newFile("dst.txt"), "v0\n");
    File src = folder.newFile("src.txt");
    // Six rewrites are expected to keep five backups: after the loop, .0.bak holds v5 down to
    // .4.bak holding v1, and v0 has been dropped.
    for (int i = 1; i <= 6; i++) {
      write(src, "v" + i + "\n");
      assertTrue(Util.copyFile(src, dst, Util.FileType.Text, Util.FileMode.Rewrite));
    }
    assertEquals("v6\n", read(dst));
    for (int i = 0; i < 5; i++)
      assertEquals("v" + (5 - i) + "\n", read(new File(dst.getPath() + "." + i + ".bak")));
    assertFalse(new File(dst.getPath() + ".5.bak").exists());

    write(src, "tail\n");
    assertTrue(Util.copyFile(src, dst, Util.FileType.Text, Util.FileMode.Append));
    // The expected append puts a line break between the old text and the new one, so "v6\n" plus
    // "tail\n" gives "v6\n\ntail\n".
    assertEquals("v6\n\ntail\n", read(dst));
    for (String name : folder.getRoot().list())
      assertFalse(name, name.startsWith("TEMP"));
  }

  @Test
  public void queryRegistryReadsTheValueOfTheType() {
    // the reg stand-in in stubs/reg is put on the PATH by the build
    String key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\OAMI";
    assertEquals("1.0", Util.queryRegistry(key, "Version", "REG_SZ"));
    // A missing value and a missing key are both expected to give null.
    assertNull(Util.queryRegistry(key, "Missing", "REG_SZ"));
    assertNull(Util.queryRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Other", "Version", "REG_SZ"));
  }

  @Test
  public void waitAllUpdatesWaitsPastTheLastUpdate() {
    String file = new File(folder.getRoot(), "updates").getPath();
    long start = System.currentTimeMillis();
    // After one registered update, the wait must last at least 300 ms and must remove the updates
    // file.
    Util.registerNewUpdate(file);
    Util.waitAllUpdates(file, 300);
    assertTrue(System.currentTimeMillis() - start >= 300);
    assertFalse(new File(file).exists());
  }
}
