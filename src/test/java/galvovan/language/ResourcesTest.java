/*
 * Scans the text of every .java file under src/main/java and stubs with regular expressions and
 * checks the results against the classpath. Keys read from the language bundle must exist in both
 * the English and the Swedish properties, which must also agree on keys and on format specifiers.
 * Image paths and icon: literals must load as icons of positive width, and minimum counts catch
 * patterns that silently stop matching.
 */
package galvovan.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/** Every text key and every image that the sources name, by a scan of their literals. */
class ResourcesTest {

    private static String sources() throws IOException {
        StringBuilder all = new StringBuilder();
        // The paths are relative, so the test must run from the project root.
        for (String root : new String[] {"src/main/java", "stubs"}) {
            try (Stream<Path> files = Files.walk(Path.of(root))) {
                for (Path file : files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList())) {
                    all.append(Files.readString(file)).append('\n');
                }
            }
        }
        return all.toString();
    }

    private static Set<String> found(String pattern, String text) {
        Set<String> result = new TreeSet<>();
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        while (matcher.find()) {
            // Group 1 holds the literal, and the TreeSet drops duplicates and sorts.
            result.add(matcher.group(1));
        }
        return result;
    }

    private static Properties bundle(String name) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = ResourcesTest.class.getResourceAsStream(name)) {
            byte[] bytes = in.readAllBytes();
            assertTrue(new String(bytes, StandardCharsets.US_ASCII).chars().allMatch(c -> c < 128), name + " is not ASCII");
            properties.load(new java.io.ByteArrayInputStream(bytes));
        }
        return properties;
    }

    @Test
    void bothBundlesHoldEveryKeyTheSourcesRead() throws IOException {
        // Bundle reads only: langBundle, getLangBundle(), getLanguageBundle(), getBundle("LangBundle"), UILanguageManager.getBundle().
        Set<String> keys = found("(?:[Bb]undle(?:\\(\\))?|getBundle\\(\"LangBundle\"\\))"
                + "\\s*\\.\\s*getString\\(\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", sources());
        // The option pane and file chooser keys that LanguageManager names as literals are added
        // as well.
        keys.addAll(found("\"((?:FileChooser|OptionPane)\\.\\w+)\"",
                Files.readString(Path.of("src/main/java/galvovan/language/LanguageManager.java"))));
        Properties english = bundle("/LangBundle.properties");
        Properties swedish = bundle("/LangBundle_sv.properties");
        for (String key : keys) {
            assertTrue(english.containsKey(key) && swedish.containsKey(key), key);
        }
        assertEquals(english.keySet(), swedish.keySet());
        for (String key : english.stringPropertyNames()) {
            // Specifiers are compared as sets per key. If the English text holds %s and %d, the
            // Swedish text needs both too, though their order and count may differ.
            assertEquals(found("(%\\w)", english.getProperty(key)), found("(%\\w)", swedish.getProperty(key)), key);
        }
        assertTrue(keys.size() > 190, String.valueOf(keys.size()));
    }

    @Test
    void everyImageTheSourcesNameLoads() throws IOException {
        String sources = sources();
        // Only absolute paths ending in png, gif or jpg that are passed as a literal to
        // getResource are found.
        Set<String> paths = found("getResource\\(\"(/[^\"]+\\.(?:png|gif|jpg))\"\\)", sources);
        for (String path : paths) {
            assertTrue(new HiDpiIcon(ResourcesTest.class.getResource(path)).getIconWidth() > 0, path);
        }
        Set<String> icons = found("\"(icon:[^\"]*)\"", sources);
        for (String literal : icons) {
            // Format strings get a colour; prefixes that code completes get a name.
            String url = literal.replace("%s", "ff0000");
            // For example, "icon:a/%s.png" becomes "icon:a/ff0000.png", and a prefix "icon:a/"
            // becomes "icon:a/x.png".
            url = url.endsWith(".png") ? url : url + "x.png";
            assertTrue(new HiDpiIcon(URLS.createURL(url)).getIconWidth() > 0, url);
        }
        assertTrue(paths.size() >= 4 && icons.size() > 60, paths + " " + icons.size());
    }
}
