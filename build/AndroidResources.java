/*
 * Prepares the Android inputs for compiling and testing: it unpacks the AARs into the class
 * output, packages all resources with aapt, repairs the id swap in the result and writes the
 * library R classes and Robolectric's config. main runs every step in order and is the only caller
 * of the helpers. parseR reads the committed R.java and aapt's generated R.java alike, so the two
 * can be compared field by field. swap is the single rule for exchanging type ids 1 and ATTR. It
 * is used when writing public.xml, and again when swapApk walks resources.arsc (swapTable,
 * swapPackage) and each binary XML (swapXml), with swapValue and swapInt doing the rewrite in
 * place.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The build's Android step, run by exec-maven-plugin before compiling:
 *  1. each unpacked AAR's classes.jar (and libs/*.jar) into target/classes (test-scope AARs into
 *     target/test-classes);
 *  2. the app's resources plus the AARs' resources through Debian's aapt v1, with every id of the
 *     committed R.java pinned by a generated public.xml. aapt v1 wants attr as type 1 while R.java
 *     has anim=0x7f01 and attr=0x7f04, so the two are pinned swapped and swapped back afterwards in
 *     resources.arsc, every compiled XML of the package and aapt's R classes;
 *  3. the libraries' R classes into target/generated-sources/r, the committed R.java checked
 *     against the built table, and Robolectric's test_config.properties.
 * Arguments: project dir, target dir, framework-res.apk.
 */
public class AndroidResources {
    /**
     * Set only at the start of main, from its first two arguments, as absolute paths; every output
     * path below resolves against target.
     */
    static Path base, target;
    static final String PKG = "com.raltarex.blackbird";
    /** attr's type id in R.java; anim has 1. */
    static final int ATTR = 4;

    public static void main(String[] a) throws Exception {
        base = Paths.get(a[0]).toAbsolutePath();
        target = Paths.get(a[1]).toAbsolutePath();
        Path framework = Paths.get(a[2]);
        Path aapt = target.resolve("aapt");
        // Cleared first so that files deleted from src/main/res, or lib copies left by an earlier
        // run with more AARs, are not packaged again.
        deleteTree(aapt);
        Files.createDirectories(aapt);

        // AARs are matched to this set by file name, so an AAR in aar/all counts as main only if
        // aar/main holds a file of exactly the same name.
        Set<String> mainAars = names(target.resolve("aar/main"));
        List<Path> aars = new ArrayList<>();
        for (Path file : list(target.resolve("aar/all"))) {
            Path aar = target.resolve("aar/unpacked").resolve(file.getFileName().toString());
            // An already unpacked directory is reused as it is, without unpacking again.
            if (!Files.isDirectory(aar)) unzip(file, aar);
            aars.add(aar);
        }
        for (Path aar : aars) {
            Path out = target.resolve(mainAars.contains(aar.getFileName().toString()) ? "classes" : "test-classes");
            // List.of is immutable, hence the copy before adding the libs jars.
            List<Path> jars = new ArrayList<>(List.of(aar.resolve("classes.jar")));
            jars.addAll(list(aar.resolve("libs")));
            // A missing classes.jar is skipped, and list gives nothing for a missing libs folder;
            // jars are unpacked in sorted order, and a later file overwrites an earlier one with
            // the same path.
            for (Path jar : jars) if (Files.isRegularFile(jar)) unzip(jar, out);
        }

        // Library resources, with what aapt v1 can't read rewritten; their ids declared up front.
        List<String> resArgs = new ArrayList<>();
        // Library package name mapped to its "type.name" symbols; the sorted maps keep the
        // generated R classes stable from run to run.
        Map<String, Set<String>> packages = new TreeMap<>();
        // R.txt lines split on spaces put the type in f[1] and the name in f[2], e.g. "int id
        // toolbar 0x7f0b0001" gives "toolbar".
        Set<String> libIds = new TreeSet<>();
        // Numbers the library copies lib0, lib1, … in AAR order, which is also their -S order.
        int n = 0;
        for (Path aar : aars) {
            // Test-scope AARs add no resources, ids or R classes.
            if (!mainAars.contains(aar.getFileName().toString())) continue;
            Path rtxt = aar.resolve("R.txt");
            if (Files.isRegularFile(rtxt)) for (String l : Files.readAllLines(rtxt)) {
                String[] f = l.split(" ");
                if (f.length > 2 && f[1].equals("id")) libIds.add(f[2]);
            }
            // A missing or empty R.txt, or a manifest without a package attribute, gives the
            // library no R class.
            if (Files.isRegularFile(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(aar.resolve("AndroidManifest.xml")));
                if (m.find()) for (String l : Files.readAllLines(rtxt)) {
                    String[] f = l.split(" ");
                    if (f.length > 2) packages.computeIfAbsent(m.group(1), k -> new TreeSet<>()).add(f[1] + "." + f[2]);
                }
            }
            Path res = aar.resolve("res");
            // An AAR with no res folder gets no copy and does not advance n.
            if (!Files.isDirectory(res)) continue;
            Path copy = aapt.resolve("lib" + n++);
            // Only XML under values* folders is edited (see copyTree): <id name="x"/> becomes
            // <item type="id" name="x"/>, and format is dropped from attrs that name android:
            // attributes, in either attribute order, e.g. <attr name="android:textSize"
            // format="dimension"/> becomes <attr name="android:textSize"/>.
            copyTree(res, copy, s -> s
                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1"));
            resArgs.add(copy.toString());
        }

        // The app's resources, with public.xml pinning R.java's ids (attr and anim swapped).
        Path appRes = aapt.resolve("app");
        copyTree(base.resolve("src/main/res"), appRes, s -> s);
        Map<String, Integer> committed = new TreeMap<>();
        Map<String, int[]> committedArrays = new TreeMap<>();
        parseR(Files.readString(base.resolve("src/main/java/com/raltarex/blackbird/R.java")), committed, committedArrays);
        // R.java turns dots in style names into underscores, but public.xml needs the real name,
        // e.g. Theme_Blackbird maps back to Theme.Blackbird; names not found here are used
        // unchanged.
        Map<String, String> styleNames = new HashMap<>();
        try (Stream<Path> s = Files.walk(appRes)) {
            for (Path p : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = Pattern.compile("<style\\s+name=\"([^\"]+)\"").matcher(Files.readString(p));
                while (m.find()) styleNames.put(m.group(1).replace('.', '_'), m.group(1));
            }
        }
        StringBuilder pub = new StringBuilder("<resources>\n");
        for (String id : libIds) pub.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        for (Map.Entry<String, Integer> e : committed.entrySet()) {
            String type = e.getKey().substring(0, e.getKey().indexOf('.'));
            String name = e.getKey().substring(type.length() + 1);
            // Styleable arrays cannot be pinned in public.xml; they are only compared against the
            // built arrays after packaging.
            if (type.equals("styleable")) continue;
            if (type.equals("style")) name = styleNames.getOrDefault(name, name);
            // An id that a library already declared above is not declared a second time.
            if (type.equals("id") && !libIds.contains(name)) pub.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
            // Written swapped: attr 0x7f040003 is pinned as 0x7f010003, and anim 0x7f010000 as
            // 0x7f040000.
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, swap(e.getValue())));
        }
        Files.createDirectories(appRes.resolve("values"));
        Files.writeString(appRes.resolve("values/public.xml"), pub.append("</resources>\n"));

        // This full manifest is the one Robolectric's config points at.
        String manifestText = Files.readString(base.resolve("src/main/AndroidManifest.xml")).replace("${packageName}", PKG);
        Path manifest = target.resolve("AndroidManifest.xml");
        Files.writeString(manifest, manifestText);
        // dataExtractionRules is an API 31 attribute that the API 29 framework-res.apk doesn't
        // know: aapt gets a copy without it, Robolectric reads the whole text manifest.
        Path aaptManifest = aapt.resolve("AndroidManifest.xml");
        Files.writeString(aaptManifest, manifestText.replaceAll("\\s*android:dataExtractionRules=\"[^\"]*\"", ""));

        Path gen = aapt.resolve("r");
        Path apk = target.resolve("resources.ap_");
        // -m writes R.java under package folders in gen, and --auto-add-overlay lets the later -S
        // folders add resources that the app does not define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", aaptManifest.toString(), "-I", framework.toString(), "-J", gen.toString(), "-F", apk.toString(),
            "-S", appRes.toString()));
        for (String r : resArgs) { cmd.add("-S"); cmd.add(r); }
        Files.createDirectories(gen);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The merged output is read to its end before waitFor, so a full pipe cannot stall aapt.
        String out = new String(p.getInputStream().readAllBytes());
        // Exiting non-zero fails the build step, with aapt's messages shown.
        if (p.waitFor() != 0) { System.err.println(out); System.exit(1); }

        // Only the package is rewritten here; aapt's R.java is swapped back separately below.
        swapApk(apk);

        // aapt's R, swapped back, is the built table: the committed R.java must agree with it, and
        // each library gets an R class of the names its R.txt lists.
        Pattern hex = Pattern.compile("0x7f0([1" + ATTR + "])([0-9a-f]{4})");
        String text = hex.matcher(Files.readString(gen.resolve(PKG.replace('.', '/') + "/R.java")))
            .replaceAll(m -> "0x7f0" + (m.group(1).equals("1") ? ATTR : 1) + m.group(2));
        Map<String, Integer> built = new HashMap<>();
        Map<String, int[]> builtArrays = new HashMap<>();
        parseR(text, built, builtArrays);
        List<String> bad = new ArrayList<>();
        // A field missing from the built table compares against null and is reported; fields only
        // the built table has are not.
        committed.forEach((k, v) -> { if (!v.equals(built.get(k))) bad.add(k + " R.java " + v + " built " + built.get(k)); });
        committedArrays.forEach((k, v) -> { if (!Arrays.equals(v, builtArrays.get(k))) bad.add(k + " styleable differs"); });
        if (!bad.isEmpty()) { System.err.println("R.java disagrees with the built table:\n" + String.join("\n", bad)); System.exit(1); }

        Path rOut = target.resolve("generated-sources/r");
        // Cleared so that packages no longer present leave no stale R classes.
        deleteTree(rOut);
        for (Map.Entry<String, Set<String>> e : packages.entrySet()) {
            Map<String, StringBuilder> classes = new TreeMap<>();
            for (String sym : e.getValue()) {
                String type = sym.substring(0, sym.indexOf('.'));
                StringBuilder c = classes.computeIfAbsent(type, k -> new StringBuilder());
                // Values come from the app's built table, so each library R carries the merged
                // ids; R.txt symbols the table lacks are left out.
                if (builtArrays.containsKey(sym)) c.append("    public static final int[] ").append(sym.substring(type.length() + 1)).append(" = {")
                    .append(Arrays.stream(builtArrays.get(sym)).mapToObj(v -> String.format("0x%08x", v)).collect(Collectors.joining(","))).append("};\n");
                else if (built.containsKey(sym)) c.append(String.format("    public static final int %s = 0x%08x;\n", sym.substring(type.length() + 1), built.get(sym)));
            }
            StringBuilder r = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            classes.forEach((type, body) -> r.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
            Path f = rOut.resolve(e.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, r.append("}\n"));
        }

        // Robolectric reads this file from the test classpath; the paths in it are absolute.
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
            + "\nandroid_custom_package=" + PKG + "\n");
    }

    /**
     * Exchanges type ids 1 and ATTR within package 0x7f and leaves every other id alone, e.g.
     * 0x7f040002 gives 0x7f010002 and 0x01040000 is returned as it is; applying it twice restores
     * the id.
     */
    static int swap(int id) {
        int t = (id >>> 16) & 0xff;
        if ((id >>> 24) != 0x7f || (t != 1 && t != ATTR)) return id;
        return (id & 0xff00ffff) | ((t == 1 ? ATTR : 1) << 16);
    }

    /** R.java fields as "type.name" → value; styleable arrays apart. Decimal or hex. */
    static void parseR(String src, Map<String, Integer> ids, Map<String, int[]> arrays) {
        // The negative lookahead keeps the "};" that closes an array initializer from ending the
        // class match early; the lazy match stops at the first "}" on its own line.
        Matcher cls = Pattern.compile("static final class (\\w+) \\{(.*?)\\n\\s*}(?!;)", Pattern.DOTALL).matcher(src);
        while (cls.find()) {
            String type = cls.group(1);
            // Group 1 marks an int[] field, group 2 is the name, group 3 the value or the
            // comma-separated array body.
            Matcher f = Pattern.compile("int(\\[\\])? (\\w+)\\s*=\\s*\\{?([^;]*?)}?;").matcher(cls.group(2));
            while (f.find()) {
                // Long.decode takes decimal and 0x hex alike, and the cast keeps the low 32 bits;
                // an empty array body gives a zero-length array.
                int[] v = Arrays.stream(f.group(3).split(",")).map(String::trim).filter(s -> !s.isEmpty())
                    .mapToInt(s -> (int) Long.decode(s).longValue()).toArray();
                if (f.group(1) != null) arrays.put(type + "." + f.group(2), v);
                else if (v.length == 1) ids.put(type + "." + f.group(2), v[0]);
            }
        }
    }

    // ---- the swap of type ids 1 and ATTR inside the built package ----

    static void swapApk(Path apk) throws IOException {
        // Written to a sibling file and moved over the apk only once every entry has been
        // rewritten.
        Path tmp = apk.resolveSibling("swapped.ap_");
        try (ZipFile in = new ZipFile(apk.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] data = in.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                // Binary XML is recognised by the XML chunk type at offset 0; text files and other
                // entries are copied unchanged.
                if (e.getName().equals("resources.arsc")) swapTable(b);
                else if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) swapXml(b);
                ZipEntry o = new ZipEntry(e.getName());
                o.setMethod(e.getMethod());
                // ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry;
                // for deflated entries it computes them itself.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32(); crc.update(data);
                    o.setSize(data.length); o.setCompressedSize(data.length); o.setCrc(crc.getValue());
                }
                out.putNextEntry(o); out.write(data); out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    static void swapInt(ByteBuffer b, int at) { b.putInt(at, swap(b.getInt(at))); }

    /** A Res_value at [at]: references and attributes point at a swapped id. */
    static void swapValue(ByteBuffer b, int at) {
        // Res_value keeps its data type in byte 3 and its data in bytes 4 to 7; only reference and
        // attribute types carry a resource id.
        int type = b.get(at + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) swapInt(b, at + 4);
    }

    static void swapTable(ByteBuffer b) {
        // Starts after the table header, whose size is at offset 2, and steps over top-level
        // chunks by their size; only the package with id 0x7f is changed.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0200 && b.getInt(pos + 8) == 0x7f) swapPackage(b, pos);
            pos += size;
        }
    }

    static void swapPackage(ByteBuffer b, int pkg) {
        // The package header holds an 8-byte chunk header, a 4-byte id and a 256-byte name, then
        // the offset of its type-name string pool.
        int typeStrings = pkg + b.getInt(pkg + 8 + 4 + 256);
        int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
        int first = b.getInt(offsets);
        // Type id t names string index t−1, so indexes 0 and ATTR−1 are exchanged to keep each
        // type's name with its new id.
        b.putInt(offsets, b.getInt(offsets + 4 * (ATTR - 1)));
        b.putInt(offsets + 4 * (ATTR - 1), first);
        int end = pkg + b.getInt(pkg + 4);
        int pos = pkg + (b.getShort(pkg + 2) & 0xffff);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, headerSize = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            // Type-spec and type chunks both keep their type id in the byte at offset 8.
            if (type == 0x0201 || type == 0x0202) {
                int id = b.get(pos + 8) & 0xff;
                if (id == 1 || id == ATTR) b.put(pos + 8, (byte) (id == 1 ? ATTR : 1));
            }
            if (type == 0x0201) {
                // The entry count sits at +12 and the entries' start at +16; the offset table
                // follows the header, and -1 marks an absent entry.
                int count = b.getInt(pos + 12), entries = pos + b.getInt(pos + 16);
                for (int i = 0; i < count; i++) {
                    int off = b.getInt(pos + headerSize + 4 * i);
                    if (off == -1) continue;
                    int e = entries + off, entrySize = b.getShort(e) & 0xffff;
                    // Flag 1 marks a map entry: its parent id is at +8 and its count at +12,
                    // followed by 12-byte items of an attribute id and a Res_value; a simple
                    // entry's Res_value follows its header.
                    if ((b.getShort(e + 2) & 0x0001) != 0) {
                        swapInt(b, e + 8);
                        int maps = b.getInt(e + 12);
                        for (int m = 0; m < maps; m++) {
                            int at = e + entrySize + 12 * m;
                            swapInt(b, at);
                            swapValue(b, at + 4);
                        }
                    } else swapValue(b, e + entrySize);
                }
            }
            pos += size;
        }
    }

    /**
     * Steps over the chunks after the XML header. The resource map is an array of attribute ids,
     * each swapped. A start element's attributes begin at the offset given at +8 of its extension,
     * each of the size at +10, with the count at +12 and the typed value 12 bytes into each
     * attribute. A CDATA chunk's typed value follows a 4-byte string reference.
     */
    static void swapXml(ByteBuffer b) {
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, headerSize = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0180) for (int at = pos + 8; at < pos + size; at += 4) swapInt(b, at);
            if (type == 0x0102) {
                int ext = pos + headerSize;
                int start = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff, count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) swapValue(b, ext + start + i * attrSize + 12);
            }
            if (type == 0x0104) swapValue(b, pos + headerSize + 4);
            pos += size;
        }
    }

    // ---- files ----

    interface Edit { String apply(String s); }

    /**
     * Files.walk lists a directory before its contents, so folders exist before their files are
     * written; paths are resolved through toString.
     */
    static void copyTree(Path from, Path to, Edit edit) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else if (p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values"))
                    Files.writeString(q, edit.apply(Files.readString(p)));
                else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Directory entries are skipped and parents are created for each file; a later entry
     * overwrites an earlier file with the same path.
     */
    static void unzip(Path jar, Path out) throws IOException {
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Path q = out.resolve(e.getName());
                Files.createDirectories(q.getParent());
                Files.copy(z, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * A missing folder gives an empty list, and sorting keeps the order the same on every run.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static Set<String> names(Path dir) throws IOException {
        return list(dir).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    }

    /**
     * Reverse order deletes children before their parents, as Files.delete needs empty
     * directories.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
