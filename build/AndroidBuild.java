/*
 * Builds the Android side of the test setup in one pass through main. First, each AAR is unpacked
 * into its own folder and its jars are extracted into a class directory; main AARs go first so
 * that any AAR also listed for tests is skipped the second time. The resource folders and package
 * names taken from the main AARs, together with the shared static AAR_ASSETS list that unpackAar
 * fills, then become arguments of a single aapt call. After that, gcc builds the JNI library if
 * its source exists. A failing tool stops the build at that step.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build: unpacks the AARs that maven-dependency-plugin copied to
 * target/aars (classes into target/classes, test-only ones into target/test-classes), runs
 * Debian's aapt over the app's and the AARs' resources (R classes and the packed .ap_ that
 * Robolectric reads), and compiles the native stand-in library in stubs/native with gcc.
 * Run as: java build/AndroidBuild.java BASEDIR TARGETDIR
 */
public class AndroidBuild {
    /**
     * Absolute path on the build host; aapt links the app's resources against this APK through -I.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /** The app's AARs' assets (e.g. the time picker's font), packed with the app's as Gradle merges them. */
    static final List<String> AAR_ASSETS = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        // Dependencies arrive pre-sorted by scope; a missing folder yields an empty list, not an
        // error.
        Path mainAars = target.resolve("aars/main"), testAars = target.resolve("aars/test");
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        Set<String> mainNames = new HashSet<>();
        for (Path aar : list(mainAars)) {
            mainNames.add(aar.getFileName().toString());
            // Only main AARs pass lists, so only their resources, assets and packages reach aapt.
            unpackAar(aar, target.resolve("aars/unpacked"), target.resolve("classes"), resDirs, packages);
        }
        for (Path aar : list(testAars)) {
            // Such an AAR's classes are already in target/classes, which Maven puts on the test
            // classpath too.
            if (!mainNames.contains(aar.getFileName().toString())) {
                unpackAar(aar, target.resolve("aars/unpacked"), target.resolve("test-classes"), null, null);
            }
        }
        // aapt already writes the app's own R class from the manifest; listing its package again
        // under --extra-packages would be redundant.
        packages.remove("me.lam.financemanager");

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -m puts R sources under package folders; --auto-add-overlay lets the AAR resource
        // folders add resources that the app's folder lacks.
        List<String> aapt = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK_RES,
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            aapt.add("-S");
            aapt.add(res);
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            aapt.add("-A");
            aapt.add(assets.toString());
        }
        for (String aarAssets : AAR_ASSETS) {
            aapt.add("-A");
            aapt.add(aarAssets);
        }
        // Each listed package gets its own R class with the same ids, so library code that reads
        // its own R resolves against the merged table.
        aapt.addAll(Arrays.asList("--extra-packages", String.join(":", packages), "-J", rDir.toString(),
                "-F", target.resolve("app.ap_").toString()));
        run(aapt);

        Path nativeDir = target.resolve("native"), nativeSource = base.resolve("stubs/native/native.c");
        Files.createDirectories(nativeDir);
        String javaHome = System.getProperty("java.home");
        // JNI headers are taken from the running Java's include folders, the generic one and the
        // Linux one.
        if (Files.exists(nativeSource)) run(Arrays.asList("gcc", "-shared", "-fPIC", "-O2", "-I" + javaHome + "/include",
                "-I" + javaHome + "/include/linux", "-o", nativeDir.resolve("libnative.so").toString(),
                nativeSource.toString()));
    }

    static List<Path> list(Path dir) throws IOException {
        List<Path> aars = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "*.aar")) {
                for (Path p : s) aars.add(p);
            }
        }
        // Sorting fixes the order of unpacking and of the -S folders, so repeated runs behave the
        // same.
        Collections.sort(aars);
        return aars;
    }

    static void unpackAar(Path aar, Path unpackRoot, Path classes, List<String> resDirs, Set<String> packages)
            throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = unpackRoot.resolve(name);
        // Each AAR gets its own folder named after the file without ".aar"; for example
        // foo-1.0.aar goes to unpacked/foo-1.0.
        unzip(Files.newInputStream(aar), dir);
        Files.createDirectories(classes);
        Path jar = dir.resolve("classes.jar");
        if (Files.exists(jar)) unzip(Files.newInputStream(jar), classes);
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (DirectoryStream<Path> s = Files.newDirectoryStream(libs, "*.jar")) {
                for (Path p : s) unzip(Files.newInputStream(p), classes);
            }
        }
        // Test-only AARs stop here: they contribute classes only.
        if (resDirs == null) return;
        Path res = dir.resolve("res");
        // An empty res folder is skipped, since a -S for it adds nothing.
        if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) resDirs.add(res.toString());
        Path assets = dir.resolve("assets");
        if (Files.isDirectory(assets) && Files.list(assets).findAny().isPresent()) AAR_ASSETS.add(assets.toString());
        Path manifest = dir.resolve("AndroidManifest.xml");
        if (Files.exists(manifest)) {
            String text = new String(Files.readAllBytes(manifest), "UTF-8");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(text);
            if (m.find() && Files.isDirectory(res)) packages.add(m.group(1));
        }
    }

    static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                // Entries whose normalized path points outside the target folder are dropped, not
                // written.
                if (!out.startsWith(to)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Many jars extract into the same classes folder, so a later entry overwrites
                    // an earlier one; copying from the zip stream reads only the current entry.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void run(List<String> command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        // inheritIO lets the tool's output appear in the Maven log; a nonzero exit code throws,
        // naming the full command.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }
}
