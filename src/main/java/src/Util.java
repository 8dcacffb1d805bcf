/*
 * Static helpers for a command-line tool: natural ordering of names with embedded numbers, running
 * external processes, listing and copying files with rotating backups, recursive deletion, a
 * timestamp file used to wait until updates go quiet, and reading and rewriting key/value config
 * files. searchFiles sorts with compareNumberedStrings. copyFile asks the cached probe for the
 * Unix "file" command, through getFileTypeExists and isExecutable, how to set the executable bit.
 * writeConfig writes its result back through copyFile. Progress and many failures are printed to
 * standard output rather than thrown.
 */
package src;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class Util {

  /**
   * Three-state flag; Undefined marks a cached probe that has not run yet.
   */
  public static enum MyBool { True, False, Undefined };
  
  /**
   * Orders strings so that runs of digits compare by numeric value and other characters compare
   * one by one, e.g. "file9" sorts before "file10". Null counts as the empty string, and if either
   * side is empty the plain compareTo result is used.
   */
  public static int compareNumberedStrings(String o1, String o2) {
    if ( o1 == null ) o1 = "";
    if ( o2 == null ) o2 = "";
    int result = o1.compareTo(o2);
    if (result == 0)
      return 0;
    else if (o1.length() * o2.length() == 0)
      return result;
    else {
      int i1 = 0;
      int i2 = 0;
      while (i1<o1.length() && i2<o2.length()) {
        // When either side is at a non-digit, the raw character codes decide; equal characters
        // advance both indexes together.
        if (("0123456789".indexOf(o1.charAt(i1))==-1) || ("0123456789".indexOf(o2.charAt(i2))==-1)) {
          result = o1.charAt(i1) - o2.charAt(i2);
          if (result != 0) return result;
          i1++; i2++;
        } else {
          // Both sides are at a digit, so take the whole digit run on each side. Runs that differ
          // only in leading zeros, like "01" and "1", compare equal here and both indexes skip
          // their own run length.
          String temp1 = o1.substring(i1).split("[^0-9]+")[0];
          String temp2 = o2.substring(i2).split("[^0-9]+")[0];
          result = compareNumbers(temp1, temp2);
          if (result != 0)
            return result;
          i1 = i1 + temp1.length();
          i2 = i2 + temp2.length();
        }
      }
      // One of o1 or o2 consumed.
      return (o1.length() - i1) - (o2.length() - i2);
    }
  }
  
  /**
   * Numeric comparison of two digit strings of any length, with no parsing and so no overflow. It
   * walks from the last digit to the first, padding the shorter one with '0', and keeps the last
   * nonzero difference, which is the most significant one. Example "12" vs "9": the ones digit
   * gives -7, the tens digit gives '1'-'0' = 1, so the result is 1.
   */
  public static int compareNumbers(String o1, String o2) {
    int result = 0;
    int l1 = o1.length();
    int l2 = o2.length();
    for (int j = 0; j < Math.max(l1, l2); j++) {
      int temp;
      if (j < l1)
        if (j < l2)
          temp = o1.charAt(l1 - j -1) - o2.charAt(l2 - j -1);
        else
          temp = o1.charAt(l1 - j -1) - '0';
      else
        temp = '0' - o2.charAt(l2 - j -1);
      if (temp != 0) result = temp;
    }
    return result;
  }
  
  /**
   * Log and Silent collect the process output and wait for it to end, Log also echoing non-blank
   * lines; Detach returns at once.
   */
  public enum ExecMode { Log, Detach, Silent };

  /**
   * Appends every line, blank ones included, to the caller's list and closes the stream at end of
   * input.
   */
  public static void StreamToList(InputStream pin, ArrayList<String> processOutList, boolean log) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(pin));
    String buf;
    while ((buf = in.readLine()) != null) {
      processOutList.add(buf);
      if (log && !buf.trim().equals(""))
        System.out.printf("Log: %s\n", buf);
    }
    in.close();
  }

  /**
   * Runs a command line, which Runtime.exec splits on whitespace. Returns the standard output
   * lines followed by the standard error lines, or an empty list for Detach or when starting
   * fails.
   */
  public static ArrayList<String> executeCommand(String processStr, ExecMode Mode) {
    ArrayList<String> processOutList = new ArrayList<String>();
    try {
      Process p = Runtime.getRuntime().exec(processStr);
      if (Mode==ExecMode.Log || Mode==ExecMode.Silent) {
        StreamToList(p.getInputStream(), processOutList, Mode==ExecMode.Log);
        StreamToList(p.getErrorStream(), processOutList, Mode==ExecMode.Log);
        // Called only after both streams are read to the end, so the exit wait does not cut off
        // output.
        p.waitFor();
      }
      // Closing all three pipes lets the child run on without the caller reading or writing; no
      // wait is done.
      if (Mode==ExecMode.Detach) {
        p.getErrorStream().close();
        p.getInputStream().close();
        p.getOutputStream().close();
      }
    }
    catch (Exception e) {
      System.out.printf("Warning: %s\n", e.toString());
    }
    return processOutList;
  }

  /**
   * Same behaviour, but each array element goes to exec as one argument, so a path with spaces
   * stays whole.
   */
  public static ArrayList<String> executeCommand(String[] processStr, ExecMode Mode) {
    ArrayList<String> processOutList = new ArrayList<String>();
    try {
      Process p = Runtime.getRuntime().exec(processStr);
      if (Mode==ExecMode.Log || Mode==ExecMode.Silent) {
        StreamToList(p.getInputStream(), processOutList, Mode==ExecMode.Log);
        StreamToList(p.getErrorStream(), processOutList, Mode==ExecMode.Log);
        p.waitFor();
      }
      if (Mode==ExecMode.Detach) {
        p.getErrorStream().close();
        p.getInputStream().close();
        p.getOutputStream().close();
      }
    }
    catch (Exception e) {
      System.out.printf("Warning: %s\n", e.toString());
    }
    return processOutList;
  }

  /**
   * Returns the last matching file in numeric-aware name order, e.g. "log10.txt" after "log2.txt",
   * or null when none match.
   */
  public static File searchLastFileByExt(String Dir, String Ext) {
    ArrayList<File> list = searchFilesByExt(Dir, Ext);
    if (list.size() == 0) return null;
    return list.get(list.size()-1);
  }

  public static ArrayList<File> searchFilesByExt(String Dirname, String Ext) {
    // Ext is put into the regex as is and matched against lowercased names, so a dot or an
    // uppercase letter in it changes what matches.
    return searchFiles(Dirname, ".*\\."+Ext);
  }

  public static ArrayList<File> searchFiles(String Dirname, String Regexp) {
    ArrayList<File> result = new ArrayList<File>();
    File[] filelist = (new File(Dirname)).listFiles();
    // listFiles gives null for a path that is not a readable directory; treat that as no matches.
    if ( filelist == null ) return result;
    java.util.Arrays.sort(filelist, new java.util.Comparator<File>(){
      @Override
      public int compare(File o1, File o2) {
        return compareNumberedStrings(o1.getName().toLowerCase(), o2.getName().toLowerCase());
      }
    } );
    // The regex must match the whole lowercased name; directories are skipped.
    Pattern p = Pattern.compile(Regexp);
    for (File file : filelist )
      if (!file.isDirectory() && p.matcher(file.getName().toLowerCase()).matches())
        result.add(file);
    return result;
  }

  public static enum FileMode { Rewrite, Append }
  public static enum FileType { Text, Binary }

  public static boolean copyFile(File Source, File Destination, FileType type, FileMode mode) {
    return copyFile(Source, Destination, type, mode, 0);
  }

  // Keeps up to five backups of an existing destination: .0.bak ... .4.bak
  public static boolean copyFile(File Source, File Destination, FileType type, FileMode mode, int BackupCnt) {
    // Rotating backup: before overwriting, the existing destination is copied to ".0.bak" by a
    // recursive call with BackupCnt 1. That call first pushes an existing ".0.bak" to ".1.bak",
    // and so on. At count 5 the ".4.bak" is deleted instead and then overwritten, so the oldest
    // backup drops out.
    boolean DestExists = Destination.exists();
    if (DestExists) {
      if (BackupCnt < 5) {
        String TrueDest = Destination.getAbsolutePath();
        // Strips the previous suffix, e.g. "a.conf.0.bak" with count 1 gives "a.conf", so the next
        // backup is "a.conf.1.bak".
        if (BackupCnt > 0) TrueDest = TrueDest.substring(0, TrueDest.lastIndexOf("."+(BackupCnt-1)+".bak")); 
        copyFile(Destination, new File(TrueDest+"."+BackupCnt+".bak"), type, FileMode.Rewrite, BackupCnt+1);
      } else {
        Destination.delete();
      }
    }
    if (mode == FileMode.Append) System.out.print("Modify "); else if (DestExists) System.out.print("Replace "); else System.out.print("Create ");
    if (type == FileType.Text) System.out.print("text "); else System.out.print("binary ");
    System.out.printf("\"%s\" with \"%s\"\n", Destination.getAbsolutePath(), Source.getAbsolutePath());
    boolean result = true;
    try {
      // Computed before the destination is deleted. If the destination is not executable and the
      // "file" probe is unavailable, the bit is set only for a newly created file. Otherwise it
      // follows isExecutable on the source.
      boolean canExecute = (!(Destination.canExecute()==true || getFileTypeExists()==MyBool.True)) ? !Destination.exists() : isExecutable(Source);
      if (mode == FileMode.Rewrite) Destination.delete();
      if (mode == FileMode.Append) {
        // For Append the destination is rebuilt from a temp copy before writing.
        File temp = File.createTempFile("TEMP", "", Destination.getParentFile());
        // The temp name is freed so the inner copy creates it rather than backing it up; renaming
        // it over the destination rebuilds the file before the append.
        temp.delete();
        copyFile(Destination, temp, type, FileMode.Rewrite);
        Destination.delete();
        temp.renameTo(Destination);
      }
      if (type == FileType.Text) {
        BufferedReader in = new BufferedReader(new FileReader(Source));
        BufferedWriter out = new BufferedWriter(new FileWriter(Destination, mode==FileMode.Append));
        // Text mode rewrites every line ending as "\n", and an append is separated from the old
        // content by one extra newline.
        if (mode == FileMode.Append) out.write("\n");
        String buf;
        while ((buf = in.readLine()) != null)
        out.write(buf+"\n");
        in.close();
        out.close();
      } else {
        byte[] buf = new byte[1024];
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(Source));
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(Destination, mode==FileMode.Append));
        int j; //number of bytes in buffer
        while ((j = in.read(buf)) != -1)
        out.write(buf,0,j);
        in.close();
        out.close();
      }
      // Applied after writing, because Rewrite deleted the file and any earlier permission went
      // with it.
      Destination.setExecutable(canExecute);
    }
    catch (Exception e) {
      System.out.printf("Warning: %s\n", e.toString());
      result = false;
    }
    
    return result;
  }
  
  /**
   * Lazily cached result of the probe for the "file" command; filled on first use.
   */
  private static MyBool FileTypeExists = MyBool.Undefined;
  
  public static MyBool getFileTypeExists() {
    if (FileTypeExists == MyBool.Undefined) {
      // On Windows the result is always False; elsewhere any output from "which file", standard
      // error included, counts as present.
      if (System.getProperty("os.name").toLowerCase().indexOf("windows") == -1)
        if (executeCommand("which file", ExecMode.Silent).size()!=0)
          FileTypeExists = MyBool.True;
        else
          FileTypeExists = MyBool.False;
      else
        FileTypeExists = MyBool.False;
    }
    return FileTypeExists;
  }
  
  /**
   * Returns true when the "file" command is unavailable or prints nothing; otherwise returns
   * whether its output mentions ELF.
   */
  public static boolean isExecutable(File source) {
    // Only the first line of the "file" output is examined.
    if (getFileTypeExists() == MyBool.True)
      for (String line : executeCommand(new String[] { "file", source.getAbsolutePath() }, ExecMode.Silent)) {
        if (line.contains("ELF")) return true; else return false;
      }

    return true;
  }

  public static boolean deleteRecursive(File del) {
    System.out.printf("Deleting: \"%s\"\n", del.getAbsolutePath());
    boolean res = true;
    // Each child is deleted before the && so later children are still tried after a failure. A
    // failed child makes res false, and the short-circuit below then skips deleting this
    // directory.
    if (del.isDirectory())
      for (File file : del.listFiles())
        res = deleteRecursive(file) && res;
    try{ res = res && del.delete(); } catch (Exception e) { res = false; }
    return res;
  }

  /**
   * Appends the current epoch time in milliseconds as one line, creating the file if needed;
   * waitAllUpdates reads the last line.
   */
  public static void registerNewUpdate(String FileName) {
    long FireTime = System.currentTimeMillis();
    File file = new File(FileName);
    try {
      if ( !file.exists() ) file.createNewFile();
      BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
      writer.write(FireTime + "\n");
      writer.close();
    } catch (Exception e) {
      System.out.printf("Warning: %s\n", e.toString());
      System.out.printf("Warning: %s could not be written.\n", file.getAbsolutePath());
    }
  }

  /**
   * Blocks until WaitAfterLast ms have passed since the newest timestamp in the file, rereading
   * after each sleep so entries added meanwhile extend the wait. Then it deletes the file.
   * Example: last entry 1000, wait 500, now 1200: sleep 300, reread, and stop once no newer entry
   * exists.
   */
  public static void waitAllUpdates(String FileName, int WaitAfterLast) {
    File file = new File(FileName);
    String buf = null;
    System.out.printf("Waiting started\n");
    while ( true ) {
      try {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        while ( reader.ready() ) buf = reader.readLine();
        reader.close();
      } catch (Exception e) {
        System.out.printf("Warning: %s\n", e.toString());
      }
      // An empty or unreadable file falls back to one fixed wait of WaitAfterLast.
      if ( buf == null ) { sleep(WaitAfterLast); break; }
      
      long FireTime = Long.parseLong(buf.trim());
      long sleeptime = FireTime + WaitAfterLast - System.currentTimeMillis();
      if ( sleeptime < 0 ) break;
      System.out.printf("Will sleep for %d millisec.\n", sleeptime);
      sleep(sleeptime);
    }
    try { 
      file.delete(); 
    } catch (Exception e) {
      System.out.printf("Warning: %s\n", e.toString());
    } 
  }

  /**
   * Runs "reg query" and returns the text after the type token on the last line naming both the
   * value and the type, e.g. "Path REG_SZ C:\x" gives "C:\x", or null. The type is used as a regex
   * in split.
   */
  public static String queryRegistry(String key, String value, String type) {
    String result = null;
    for (String line : executeCommand("reg query " + key + " /v " + value, ExecMode.Silent ))
      if (line.contains(value) && line.contains(type)) 
        result = line.split(type)[1].trim();
    return result;
  }

  /**
   * Keeps sleeping after interrupts until the full time has elapsed by the wall clock; zero or
   * negative returns at once.
   */
  public static void sleep(long Sleep) {
    long Now = System.currentTimeMillis();
    long Start = Now;
    while ( Now < Start+Sleep ) {
      try {
        Thread.sleep(Start+Sleep-Now);
      } catch (InterruptedException e) {}
      Now = System.currentTimeMillis();
    }
  }

  /**
   * Logs each entry at debug level in the map's own iteration order.
   */
  public static void logMap(String prefix, org.apache.log4j.Logger logger, HashMap<String, String> map) {
    for (String Key : map.keySet())
      logger.debug(prefix+Key+" = "+map.get(Key));
  }
  
  /**
   * Parses "key<sep>value" lines, dropping text from the comment marker onward; the split patterns
   * are regexes. Example with "=" and "#": "port = 80 # main" gives port to "80". The first
   * occurrence of a key wins, and a missing file yields an empty map.
   */
  public static HashMap<String, String> readConfig(File file, String Separator, String Comment) {
    HashMap<String, String> result = new HashMap<String, String>();
    BufferedReader in = null;
    try {
      in = new BufferedReader(new FileReader(file));
      String line;
      while ((line = in.readLine()) != null) {
        line = line.split(Comment, -1)[0].trim();
        if (line.isEmpty()) continue;
        String Key = line.split(Separator, -1)[0].trim();
        if (Key.isEmpty() || result.containsKey(Key)) continue;
        String Value = line.substring(line.indexOf(Separator)+Separator.length()).trim();
        result.put(Key, Value);
      }
      in.close();
    } catch (FileNotFoundException e) {
        System.out.printf("readConfig: Missing config file: %s\n", file.getAbsolutePath());
    } catch (IOException e) {
      System.out.printf("readConfig: error while reading: %s\n", e.toString());
      try { in.close(); } catch (IOException e1) { e1.printStackTrace(); }
    }
    return result;
  }

  /**
   * Rewrites the file in place, keeping layout and comments. An old header line, which starts with
   * the comment mark, passes through unchanged. Changed values keep the old one in a tagged
   * comment, keys absent from the map are commented out as Deleted, repeats as Duplicated, and
   * unseen map keys are appended as Added.
   */
  public static void writeConfig(File file, String Separator, String CommentChar, HashMap<String, String> KeyMap) {
    BufferedReader in = null;
    PrintStream out = null;
    ArrayList<String> KeyList = new ArrayList<String>();
    File newfile = new File(file.getAbsolutePath()+".new");
    int ModCnt = 0;
    try {
      in = new BufferedReader(new FileReader(file));
      String Line;
      // Counting existing "Mod ID:" headers numbers this edit, so each rewrite gets the next M<n>.
      // tag.
      while ((Line = in.readLine()) != null)
        if (Line.startsWith(CommentChar + "Mod ID:")) ModCnt++;
    } catch (IOException e) {
    } finally { try { if (in != null) in.close(); } catch (IOException e) {}}
    String ModID = String.format("M%d.", ModCnt);
    try {
      try {
        in = new BufferedReader(new FileReader(file));
      } catch (IOException e) { in = null; }
      out = new PrintStream(new FileOutputStream(newfile, false));
      if (in != null) {
        // The header is written only when an original file exists, so the next run counts it.
        out.printf("%sMod ID: %d -- Time: %d\n", CommentChar, ModCnt, System.currentTimeMillis());
        String Line;
        while ((Line = in.readLine()) != null) {
          String Comment = "";
          int pos;
          if (-1 != (pos = Line.indexOf(CommentChar))) {
            Comment = Line.substring(pos); Line = Line.substring(0, pos); }
          if (-1 == (pos = Line.indexOf(Separator))) {
            out.println(Line+Comment); continue; }
          String Key = Line.substring(0, pos).trim();
          String Value = Line.substring(pos+Separator.length()).trim();
          // KeyList holds only keys already written from the map, so a repeat of a kept key is
          // commented out.
          if (-1 == KeyList.indexOf(Key)) {
            if (KeyMap.containsKey(Key)) {
              if (KeyMap.get(Key).equals(Value)) {
                out.println(Line+Comment); }
              else out.printf("%s %s %s\n", Key + Separator + KeyMap.get(Key), CommentChar + ModID + Value, Comment);
              KeyList.add(Key); }
            else out.printf("%s %sDeleted. %s\n", CommentChar + Key + Separator	+ Value, ModID, Comment);
          } else out.printf("%s %sDuplicated. %s\n", CommentChar + Key + Separator + Value, ModID, Comment);
        }
      }
      for (String NewKey : KeyMap.keySet())
        if (-1 == KeyList.indexOf(NewKey))
          out.printf("%s %sAdded.\n", NewKey + Separator + KeyMap.get(NewKey), CommentChar + ModID);
      if (in != null) in.close();
      out.close();
      file.delete();
      // The original is deleted first, so copyFile makes no backup; the ".new" file is removed
      // only after a successful copy.
      if (copyFile(newfile, file, FileType.Binary, FileMode.Rewrite)) newfile.delete();
    } catch (IOException e1) {
      System.out.printf("Error during writeConfig, %s", e1.toString());
      try { if (in != null) in.close(); if (out != null) out.close();
      } catch (IOException e) {}
    }
  }
  
  /**
   * True only for "true", "on" or "1", ignoring case and surrounding spaces; a missing key is
   * false.
   */
  public static boolean queryBool(HashMap<String, String> config, String key) {
    String Value = config.get(key);
    if ( Value == null ) return false;
    Value = Value.trim().toLowerCase();
    return Value.equals("true") || Value.equals("on") || Value.equals("1");
  }
  
}
