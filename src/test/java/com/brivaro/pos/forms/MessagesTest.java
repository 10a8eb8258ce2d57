/*
 * Checks the translated message files against the English base file. Every language file must hold
 * every English key, no file may add keys of its own, and each text must keep the English
 * placeholders. texts loads one bundle as UTF-8, and fields pulls out its sorted placeholders for
 * comparison key by key. The second test sets the default locale to Latin American Spanish, checks
 * what AppLocal and ReceiptText return, and restores the locale in a finally block so later tests
 * are unaffected.
 */
package com.brivaro.pos.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The program's texts in the languages the settings page offers. */
class MessagesTest {

    /**
     * Matches one placeholder in braces with no braces inside, such as {0}; the braces are part of
     * the match.
     */
    private static final Pattern FIELD = Pattern.compile("\\{[^{}]*\\}");

    private static Properties texts(String suffix) throws Exception {
        Properties p = new Properties();
        try (InputStream in = MessagesTest.class.getResourceAsStream("/pos_messages" + suffix + ".properties")) {
            // Read through a UTF-8 reader, because Properties.load on a bare stream reads
            // ISO-8859-1. A missing file gives a null stream, which fails here.
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return p;
    }

    private static List<String> fields(String text) {
        List<String> found = new ArrayList<>();
        Matcher m = FIELD.matcher(text);
        while (m.find()) {
            found.add(m.group());
        }
        // Sorted so the same placeholders in another word order still compare equal: "{1} of {0}"
        // and "{0} de {1}" both give [{0}, {1}].
        found.sort(null);
        return found;
    }

    @Test
    void everyLanguageHasEveryTextWithTheSameFields() throws Exception {
        Properties english = texts("");
        for (String suffix : new String[] {"_ko", "_es", "_zh", "_pt", "_hi", "_gu", "_es_419", "_pt_PT"}) {
            Properties own = texts(suffix);
            // A country file holds only the texts whose words differ from its language's.
            Set<String> missing = new TreeSet<>(english.stringPropertyNames());
            missing.removeAll(own.stringPropertyNames());
            // A three-character suffix such as "_ko" is a language file and must have no missing
            // keys; "_es_419" and "_pt_PT" are country files and may leave keys out.
            if (suffix.length() == 3) {
                assertEquals(Set.of(), missing, suffix);
            }
            for (String key : own.stringPropertyNames()) {
                // Every key in the file must exist in English and carry the same placeholders, so
                // a translation cannot drop or add a field.
                assertTrue(english.containsKey(key), suffix + " " + key);
                assertEquals(fields(english.getProperty(key)), fields(own.getProperty(key)), suffix + " " + key);
            }
        }
    }

    @Test
    void theChosenLanguagesAreTheOnesShownAndPrinted() throws Exception {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("es", "419"));
            // With es_419 the country file's text is expected for dbmore.add, while dbmore.title
            // is expected from the plain _es file.
            assertEquals(texts("_es_419").getProperty("dbmore.add"), AppLocal.getIntString("dbmore.add"));
            assertEquals(texts("_es").getProperty("dbmore.title"), AppLocal.getIntString("dbmore.title"));
            // The receipt has a language of its own.
            assertEquals(texts("_ko").getProperty("receipt.thanks"), ReceiptText.forLanguage("ko").get("receipt.thanks"));
            assertEquals(texts("").getProperty("receipt.thanks"), ReceiptText.forLanguage("en").get("receipt.thanks"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
