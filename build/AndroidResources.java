/*
 * Prepares Android resources for JVM tests in one pass of main, whose one argument is the project
 * directory. The AARs are unpacked first. Macro definitions are then gathered from every library's
 * values XML, so any library's copy can inline a macro defined in another. Each library's jars are
 * merged into the shared classes directory, and its rewritten res copy becomes one more -S source
 * of a single aapt package command. After aapt succeeds, each generated R.java gets one extra
 * field, and the properties file pointing at the manifest and resource APK is written last.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step, run by Maven (generate-sources) after the AARs are copied to target/aars.
 * It unpacks each AAR, puts its classes on the class path (target/classes), packages the app's res/ together
 * with every library's res/ through Debian's aapt (v1, linked against framework-res.apk of API 29),
 * writes R for the app package and for each library package under target/generated-sources/r,
 * and writes the com/android/tools/test_config.properties through which Robolectric loads the
 * manifest and the resources APK. aapt v1 reads the libraries' res/ only after the changes made
 * below, on copies under target/res-libs.
 */
public class AndroidResources {
    /**
     * Passed to aapt as -I, the base package that android: attributes resolve against.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.dalvetro.VoxiGo";
    /**
     * Captures an API-level qualifier only as a whole dash-separated segment: values-v21 and
     * values-night-v31 give 21 and 31.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(?=-|$)");
    /**
     * Captures a macro's name and body; a body containing any tag does not match.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    public static void main(String[] args) throws Exception {
        // Made absolute so the paths written into the properties file and the startsWith checks in
        // unzip work from any working directory.
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path aars = target.resolve("aars");
        Path libraryRes = target.resolve("res-libs");
        Path classes = target.resolve("classes");
        Path rSources = target.resolve("generated-sources/r");
        Path apk = target.resolve("resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // Generated outputs are cleared so nothing from earlier runs remains; classes is only
        // created, so classes already there are kept or overwritten.
        deleteTree(libraryRes);
        deleteTree(rSources);
        Files.createDirectories(classes);
        Files.createDirectories(rSources);

        Path unpacked = target.resolve("aars-unpacked");
        deleteTree(unpacked);
        List<Path> libraries = new ArrayList<>();
        try (Stream<Path> list = Files.list(aars)) {
            // Sorting fixes the unpack order and thus the order of the -S sources on every run.
            // Example: foo-1.0.aar unpacks into aars-unpacked/foo-1.0.
            for (Path aar : list.filter(p -> p.toString().endsWith(".aar")).sorted().toList()) {
                Path library = unpacked.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
                unzip(aar, library, true);
                libraries.add(library);
            }
        }
        // A later definition of the same macro name replaces an earlier one, in sorted library
        // order.
        Map<String, String> macros = new LinkedHashMap<>();
        for (Path library : libraries) {
            for (Path values : xmlFiles(library.resolve("res"), "values")) {
                Matcher m = MACRO.matcher(Files.readString(values));
                while (m.find()) {
                    macros.put(m.group(1), m.group(2).trim());
                }
            }
        }

        // The app's own res is the first -S source; later library sources may add resources it
        // lacks because of --auto-add-overlay.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-J", rSources.toString(), "-F", apk.toString(),
                "-S", base.resolve("src/main/res").toString()));
        Set<String> packages = new HashSet<>();
        for (Path library : libraries) {
            for (Path jar : jars(library)) {
                unzip(jar, classes, false);
            }
            Path res = library.resolve("res");
            // A library with no res files adds no -S source and no R package, but its jars are
            // still merged above.
            if (!Files.isDirectory(res) || !hasFiles(res)) {
                continue;
            }
            String name = library.getFileName().toString();
            boolean constraintLayout = name.startsWith("constraintlayout");
            Path copy = libraryRes.resolve(name);
            copyResources(res, copy, macros, constraintLayout);
            command.add("-S");
            command.add(copy.toString());
            // The first package attribute in the library manifest names the R package to generate.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                    .matcher(Files.readString(library.resolve("AndroidManifest.xml")));
            if (m.find()) {
                packages.add(m.group(1));
            }
        }
        // The main manifest already yields R for the app package.
        packages.remove(APP_PACKAGE);
        command.add("--extra-packages");
        // Joined in sorted order, e.g. a.b:c.d; with no library packages the argument is an empty
        // string.
        command.add(String.join(":", packages.stream().sorted().toList()));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            // The message carries the full command line.
            throw new IllegalStateException("aapt failed: " + String.join(" ", command));
        }

        // androidx.core reads ColorStateListItem_android_lStar, an attribute of API 31 that aapt v1 lacks
        try (Stream<Path> files = Files.walk(rSources)) {
            for (Path r : files.filter(p -> p.getFileName().toString().equals("R.java")).toList()) {
                String text = Files.readString(r);
                // Group 1 keeps the field's leading whitespace and modifiers, group 3 its value,
                // so the copy gets the same index.
                Matcher m = Pattern.compile("(\\s*public static (final )?int ColorStateListItem_)lStar(\\s*=\\s*\\d+;)")
                        .matcher(text);
                // Only the first match per file is copied, inserted right after it; the contains
                // check prevents a second copy. Example: int ColorStateListItem_lStar = 3; is
                // followed by int ColorStateListItem_android_lStar = 3;.
                if (m.find() && !text.contains("ColorStateListItem_android_lStar")) {
                    Files.writeString(r, text.substring(0, m.end())
                            + m.group(1) + "android_lStar" + m.group(3) + text.substring(m.end()));
                }
            }
        }

        Path config = target.resolve("generated-test-resources/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * classes.jar comes first, then the libs jars in name order, so a later jar overwrites
     * same-named classes.
     */
    static List<Path> jars(Path library) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.isRegularFile(library.resolve("classes.jar"))) {
            jars.add(library.resolve("classes.jar"));
        }
        Path libs = library.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> list = Files.list(libs)) {
                list.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        return jars;
    }

    static void unzip(Path jar, Path into, boolean whole) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                // Metadata and module descriptors are skipped for jars, so those of several jars
                // do not pile up in the shared classes directory; whole AARs keep everything.
                if (entry.isDirectory() || !whole && (name.startsWith("META-INF/") || name.endsWith("module-info.class"))) {
                    continue;
                }
                Path out = into.resolve(name).normalize();
                // An entry such as ../x.class normalizes outside the target directory and is
                // skipped.
                if (!out.startsWith(into)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyResources(Path res, Path copy, Map<String, String> macros, boolean constraintLayout)
            throws IOException {
        List<Path> folders;
        try (Stream<Path> list = Files.list(res)) {
            folders = list.filter(Files::isDirectory).sorted().toList();
        }
        for (Path folder : folders) {
            String name = folder.getFileName().toString();
            Matcher v = VERSION_QUALIFIER.matcher(name);
            // Example: values-v31 is skipped, values-v21 and unqualified folders are copied.
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) {
                continue; // framework 29 lacks their attributes
            }
            Path out = copy.resolve(name);
            Files.createDirectories(out);
            List<Path> files;
            try (Stream<Path> list = Files.list(folder)) {
                files = list.filter(Files::isRegularFile).sorted().toList();
            }
            for (Path file : files) {
                Path dest = out.resolve(file.getFileName().toString());
                if (!file.toString().endsWith(".xml")) {
                    Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                // The folder name is passed so layout-only and values-only rewrites apply.
                Files.writeString(dest, fix(Files.readString(file), name, macros, constraintLayout));
            }
        }
    }

    static String fix(String xml, String folder, Map<String, String> macros, boolean constraintLayout) {
        if (xml.contains("@macro/")) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(xml);
            StringBuilder expanded = new StringBuilder();
            while (m.find()) {
                // An unknown macro keeps its original @macro text; quoteReplacement keeps $ and \
                // in a body literal.
                m.appendReplacement(expanded, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            }
            xml = m.appendTail(expanded).toString();
        }
        // Macro definitions are removed only after expansion, since macros was filled from the
        // originals.
        xml = MACRO.matcher(xml).replaceAll("");
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        xml = xml.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
        // A percentage dimension becomes dp: <dimen name="a">50%</dimen> becomes <dimen
        // name="a">50dp</dimen>.
        xml = xml.replaceAll("(<dimen name=\"[^\"]+\">)\\s*(\\d+(\\.\\d+)?)%\\s*(</dimen>)", "$1$2dp$4");
        if (folder.startsWith("layout")) {
            // References become declarations, so an id referenced before it is defined is still
            // created.
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        if (constraintLayout && folder.startsWith("values")) {
            // Drops format on android: attributes in either attribute order.
            xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
            Matcher styleable = Pattern.compile("(?s)<declare-styleable.*?</declare-styleable>").matcher(xml);
            StringBuilder out = new StringBuilder();
            while (styleable.find()) {
                Set<String> seen = new HashSet<>();
                // Within each styleable only the first line for an android: attribute is kept;
                // repeats become empty.
                Matcher attr = Pattern.compile("\\s*<attr name=\"(android:[^\"]+)\"\\s*/>").matcher(styleable.group());
                StringBuilder block = new StringBuilder();
                while (attr.find()) {
                    attr.appendReplacement(block, seen.add(attr.group(1)) ? Matcher.quoteReplacement(attr.group()) : "");
                }
                styleable.appendReplacement(out, Matcher.quoteReplacement(attr.appendTail(block).toString()));
            }
            xml = styleable.appendTail(out).toString();
        }
        return xml;
    }

    /**
     * Depth 2 reaches only res/folder/file; the prefix test lets values also match values-v21.
     */
    static List<Path> xmlFiles(Path res, String folderPrefix) throws IOException {
        if (!Files.isDirectory(res)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(res, 2)) {
            return files.filter(p -> p.toString().endsWith(".xml")
                    && p.getParent().getFileName().toString().startsWith(folderPrefix)).sorted().toList();
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            // A tree holding only directories counts as empty.
            return files.anyMatch(Files::isRegularFile);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts children before their parent, so each directory is empty when
            // deleted.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }
}
