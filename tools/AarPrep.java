/*
 * Prepares an Android library build for JVM tests: main unpacks AAR archives into class and
 * resource directories, runs aapt v1 over the app's and the libraries' resources, then derives R
 * classes for each library package and writes a Robolectric properties file. Control runs from
 * main through list and rank, which fix the AAR order, then unpackAar, which calls unjar and
 * collects each AAR's R.txt lines and manifest package, then sanitise on each resource directory.
 * The aapt process must succeed before writeLibraryRs and the copies for extra packages run,
 * because both read the app R.java that aapt writes into gen.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by exec-maven-plugin (java tools/AarPrep.java ...), JDK only.
 *  - unpacks target/aar/main/*.aar: classes.jar (+ libs/*.jar) -> target/classes, res/ -> target/aar-res/NAME (sanitised for aapt v1)
 *  - unpacks target/aar/test/*.aar: classes.jar -> target/test-classes
 *  - runs aapt v1: R.java for the app package and every AAR package, plus a resource apk
 *  - writes target/test-classes/com/android/tools/test_config.properties for Robolectric
 * args: basedir aapt framework-res.apk appPackage [priority artifact prefixes, comma separated] [packages sharing the app's R]
 */
public class AarPrep {
  public static void main(String[] a) throws Exception {
    // The base path is made absolute and normalised, so the paths under it compare consistently in
    // unjar's startsWith check.
    Path base = Paths.get(a[0]).toAbsolutePath().normalize(), target = base.resolve("target");
    String aapt = a[1], framework = a[2], appPkg = a[3];
    // With no priority list, rank returns 0 for every AAR, so the order falls back to the path
    // string.
    List<String> prio = a.length > 4 ? Arrays.asList(a[4].split(",")) : List.of();
    Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
    Path resOut = target.resolve("aar-res"), gen = target.resolve("generated-sources/aapt");
    Files.createDirectories(classes); Files.createDirectories(testClasses);
    // resOut and gen are rebuilt on each run, so resources from a removed AAR never reach aapt;
    // the class directories are not cleared, so files from earlier runs remain.
    deleteTree(resOut); deleteTree(gen); Files.createDirectories(gen);

    List<Path> mainAars = list(target.resolve("aar/main"));
    // Lower rank comes first; with priorities [appcompat, material], "material-1.0.aar" ranks 1
    // and an unlisted AAR ranks 2. Later AARs overwrite class files with the same path, and
    // resource directories reach aapt in this order.
    mainAars.sort(Comparator.comparing((Path p) -> rank(prio, p)).thenComparing(Path::toString));
    // These names let the test loop skip AARs that are already unpacked into the main classes.
    Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    List<String> resDirs = new ArrayList<>(); Map<String, List<String>> rTxt = new LinkedHashMap<>();
    for (Path aar : mainAars) {
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      Path res = resOut.resolve(name);
      List<String> rLines = new ArrayList<>();
      String pkg = unpackAar(aar, classes, res, rLines);
      // R.txt lines are merged when two AARs declare the same package. The app package is excluded
      // because aapt writes its R itself, and an AAR with no package or no R.txt gets no library
      // R.
      if (pkg != null && !pkg.equals(appPkg) && !rLines.isEmpty()) rTxt.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(rLines);
      // A directory exists only if the AAR had res/ entries, and it is rewritten before aapt reads
      // it.
      if (Files.isDirectory(res)) { sanitise(res); resDirs.add(res.toString()); }
    }
    // A null resOut means test AARs contribute only classes; their R.txt lines go to a list that
    // is thrown away.
    for (Path aar : list(target.resolve("aar/test")))
      if (!mainNames.contains(aar.getFileName().toString())) unpackAar(aar, testClasses, null, new ArrayList<>());

    // -m creates package directories under the -J output, --auto-add-overlay accepts resources
    // that appear only in a later -S directory, and -F writes the resource apk that the test
    // config points to.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework, "-J", gen.toString(),
        "-F", target.resolve("resources.ap_").toString()));
    if (Files.isDirectory(base.resolve("src/main/res"))) { cmd.add("-S"); cmd.add(base.resolve("src/main/res").toString()); }
    if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    // The command is saved before running, so the failure message can refer to it.
    Files.write(target.resolve("aapt-command.txt"), List.of(String.join(" ", cmd)));
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    // A non-zero exit stops the build before any R file is read.
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed, command in target/aapt-command.txt");

    rTxt.remove("androidx.cardview"); // src/main/java/androidx/cardview/R.java is the project's own
    // The returned count covers R.txt entries that had no matching value in the app R.
    int missing = writeLibraryRs(gen, appPkg, rTxt);
    // the same ids for the second package the sources import R from
    for (String other : a.length > 5 ? a[5].split(",") : new String[0]) {
      // Each extra package gets the app R text with only its package line replaced, so the two
      // classes share identical ids.
      Path r = gen.resolve(other.replace('.', '/') + "/R.java");
      Files.createDirectories(r.getParent());
      Files.writeString(r, Files.readString(gen.resolve(appPkg.replace('.', '/') + "/R.java")).replace("package " + appPkg + ";", "package " + other + ";"));
    }

    // The values are absolute paths, and the file is placed on the test classpath.
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.write(cfg, List.of(
        "android_resource_apk=" + target.resolve("resources.ap_"),
        "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml"),
        "android_custom_package=" + appPkg));
    // The +1 counts the app package; the extra packages from the last argument are not included in
    // this number.
    System.out.println("AarPrep: " + mainAars.size() + " AARs, " + resDirs.size() + " res dirs, R for " + (rTxt.size() + 1)
        + " packages" + (missing > 0 ? ", " + missing + " R.txt entries not in the merged table (set to 0)" : ""));
  }

  static final Pattern R_CLASS = Pattern.compile("public static final class (\\w+) \\{");
  /**
   * The value group captures everything up to the semicolon, so hex literals and expressions are
   * both kept as text.
   */
  static final Pattern R_INT = Pattern.compile("public static final int (\\w+)\\s*=\\s*([^;]+);");
  static final Pattern R_ARR = Pattern.compile("public static final int\\[\\] (\\w+)\\s*=\\s*\\{");

  /** Library R classes like AGP makes them: only the fields in the AAR's R.txt, values from the app's merged R. */
  static int writeLibraryRs(Path gen, String appPkg, Map<String, List<String>> rTxt) throws IOException {
    Path appR = gen.resolve(appPkg.replace('.', '/') + "/R.java");
    // Keys pair the inner class name with the field name, for example "string/app_name".
    Map<String, String> values = new HashMap<>();   // "type/name" -> "0x7f..." or "{ ... }"
    String type = null; StringBuilder arr = null; String arrName = null;
    for (String line : Files.readAllLines(appR)) {
      // Inside a multi-line array, lines are collected, joined with spaces, until one contains
      // "};".
      if (arr != null) {
        int end = line.indexOf("};");
        arr.append(end >= 0 ? line.substring(0, end) : line).append(' ');
        if (end >= 0) { values.put(type + "/" + arrName, "{" + arr.toString().trim() + "}"); arr = null; }
        continue;
      }
      Matcher m;
      // type tracks the enclosing inner class for the fields that follow it.
      if ((m = R_CLASS.matcher(line)).find()) type = m.group(1);
      else if ((m = R_ARR.matcher(line)).find()) {
        arrName = m.group(1); arr = new StringBuilder();
        String rest = line.substring(m.end()); int end = rest.indexOf("};");
        // An array that closes on its own line is stored at once, and no accumulation starts.
        if (end >= 0) { values.put(type + "/" + arrName, "{" + rest.substring(0, end).trim() + "}"); arr = null; } else arr.append(rest).append(' ');
      } else if ((m = R_INT.matcher(line)).find()) values.put(type + "/" + m.group(1), m.group(2).trim());
    }
    int missing = 0;
    for (Map.Entry<String, List<String>> e : rTxt.entrySet()) {
      // TreeMaps sort types and field names so the output is stable; duplicate names from merged
      // R.txt files collapse into one field.
      Map<String, Map<String, String>> byType = new TreeMap<>();
      for (String l : e.getValue()) {
        // A line such as "int string app_name 0x1" splits into kind, type, name and value; the
        // value from R.txt is ignored and taken from the app R.
        String[] f = l.split("\\s+", 4);            // int|int[] type name value
        if (f.length < 3) continue;
        boolean isArr = f[0].equals("int[]");
        String v = values.get(f[1] + "/" + f[2]);
        // A kind mismatch, such as an int[] entry whose app value is a plain int, also counts as
        // missing and falls back to {} or 0.
        if (v == null || v.startsWith("{") != isArr) { missing++; v = isArr ? "{}" : "0"; }
        byType.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], (isArr ? "int[] " : "int ") + f[2] + " = " + v);
      }
      StringBuilder sb = new StringBuilder("/* generated by tools/AarPrep.java from R.txt */\npackage " + e.getKey() + ";\n\npublic final class R {\n  private R() {}\n");
      for (Map.Entry<String, Map<String, String>> t : byType.entrySet()) {
        sb.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey()).append("() {}\n");
        for (String decl : t.getValue().values()) sb.append("    public static final ").append(decl).append(";\n");
        sb.append("  }\n");
      }
      Path out = gen.resolve(e.getKey().replace('.', '/') + "/R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, sb.append("}\n").toString());
    }
    return missing;
  }

  static int rank(List<String> prio, Path p) {
    String f = p.getFileName().toString();
    // For example, with prio [appcompat], "appcompat-1.1.0.aar" returns 0.
    for (int i = 0; i < prio.size(); i++) if (f.startsWith(prio.get(i) + "-")) return i;
    return prio.size();
  }

  static List<Path> list(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return new ArrayList<>();
    // A missing directory yields an empty list instead of an exception.
    try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
  }

  /** returns the AAR manifest package */
  static String unpackAar(Path aar, Path classesOut, Path resOut, List<String> rLines) throws IOException {
    String pkg = null;
    try (ZipFile z = new ZipFile(aar.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        // classes.jar and every jar under libs/ all unpack into the same directory.
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
          try (InputStream in = z.getInputStream(e)) { unjar(in, classesOut); }
        } else if (resOut != null && n.startsWith("res/")) {
          // The "res/" prefix is removed, so resource folders sit directly under resOut.
          Path t = resOut.resolve(n.substring(4)); Files.createDirectories(t.getParent());
          try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
        } else if (n.equals("R.txt")) {
          String r = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
          // Lines are trimmed and blank lines dropped, so the split in writeLibraryRs sees clean
          // fields.
          for (String l : r.split("\n")) if (!l.isBlank()) rLines.add(l.trim());
        } else if (n.equals("AndroidManifest.xml")) {
          String m = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
          // Only the first package attribute is used; if none is found, the method returns null
          // and main writes no library R for this AAR.
          Matcher mm = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(m);
          if (mm.find()) pkg = mm.group(1);
        }
      }
    }
    return pkg;
  }

  static void unjar(InputStream in, Path out) throws IOException {
    ZipInputStream zin = new ZipInputStream(in);
    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
      String n = e.getName();
      // META-INF entries are skipped so the jar manifests and signature files of different jars do
      // not overwrite each other.
      if (e.isDirectory() || n.startsWith("META-INF/")) continue;
      Path t = out.resolve(n).normalize();
      // An entry such as "../x" normalises outside out and is skipped.
      if (!t.startsWith(out)) continue;
      Files.createDirectories(t.getParent());
      // Files.copy reads only the current entry from the stream.
      Files.copy(zin, t, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static final Pattern PCT_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>");
  static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
  static final Pattern ANDROID_ATTR_FMT1 = Pattern.compile("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"\\s*/>");
  static final Pattern ANDROID_ATTR_FMT2 = Pattern.compile("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"\\s*/>");

  /** aapt2-era syntax that aapt v1 rejects */
  static void sanitise(Path res) throws IOException {
    // qualifier dirs for API > 29 (framework-res.apk is API 29): drop, the API-29 fallbacks remain
    try (Stream<Path> s = Files.list(res)) {
      for (Path d : s.collect(Collectors.toList())) {
        // "values-v31" is deleted because 31 > 29, "values-v21" is kept, and "drawable" does not
        // match at all.
        Matcher m = Pattern.compile("-v(\\d+)$").matcher(d.getFileName().toString());
        if (m.find() && Integer.parseInt(m.group(1)) > 29) deleteTree(d);
      }
    }
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
        String t = Files.readString(f), o = t;
        // Only files under values* directories get the value-syntax rewrites; all other XML gets
        // the id rewrite.
        if (f.getParent().getFileName().toString().startsWith("values")) {
          t = ID_TAG.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");          // <id name=x/> -> <item type="id" .../>
          t = ANDROID_ATTR_FMT1.matcher(t).replaceAll("<attr name=\"$1\"/>");         // no format= on android: attr refs
          t = ANDROID_ATTR_FMT2.matcher(t).replaceAll("<attr name=\"$1\"/>");
          t = PCT_DIMEN.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>"); // <dimen>30%</dimen>
        } else {
          // Existing "@+id/" references are unchanged because the pattern requires "@id/" directly
          // after the quote.
          t = t.replace("\"@id/", "\"@+id/");                                         // forward @id refs in layouts
        }
        // Files are written only when a rewrite changed them.
        if (!t.equals(o)) Files.writeString(f, t);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse order puts children before their parent directories, so each directory is empty when
    // it is deleted.
    try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x); }
  }
}
