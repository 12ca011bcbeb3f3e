/*
 * Properties subclass that can load and store either through the standard escaped format or
 * through a plain key=value text form. A Boolean flag on each method picks the path. The plain
 * path reads trimmed lines and writes raw pairs after a date comment.
 */
package com.torlelin.device;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Pattern;

public class ConfigurableProperties extends Properties {

  
  public void store(Writer writer, String header, Boolean writePlainAscii)
      throws IOException {
    // The flag is unboxed, so a null Boolean throws NullPointerException instead of choosing a
    // path.
    if (writePlainAscii)
      super.store(writer, header);
    else
      customizedStore0(writer instanceof BufferedWriter ? (BufferedWriter) writer
          : new BufferedWriter(writer));
  }

  public synchronized void load(Reader reader, Boolean useEscaped)
      throws IOException {
    if (useEscaped)
      super.load(reader);
    else
      customizedLoad0(reader);

  }

  private void customizedLoad0(Reader reader) throws IOException {
    BufferedReader br = new BufferedReader(reader);
    Pattern p = Pattern.compile("\\s*=\\s*");
    String line;
    String[] split;
    String tLine;
    while ((line = br.readLine()) != null) {
      tLine = line.trim();
      if (tLine.equals(""))
        continue;
      if (tLine.startsWith("#"))
        continue;
      // Pattern.toString gives back the regex source, and limit 2 keeps later equals signs in the
      // value: "a = b=c" yields key a and value b=c.
      split = tLine.split(String.valueOf(p), 2);
      if (split.length < 2)
        continue;
      put(split[0], split[1]);
    }
    br.close();
  }

  private void customizedStore0(BufferedWriter bwriter) throws IOException {
    bwriter.write("#" + new Date().toString());
    bwriter.newLine();
    Enumeration<Object> keys;
    synchronized (this) {
      keys = keys();
      while (keys.hasMoreElements()) {
        String k = (String) keys.nextElement();
        String v = (String) get(k);
        bwriter.write(k + "=" + v);
        bwriter.newLine();
      }
    }
    bwriter.flush();
  }

  
}
