package io.github.elvato.helmsman.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The plugin's messages, one UTF-8 file per language under {@code helmsman/lang/}.
 *
 * <p>A message names its arguments by position, {@code {0}}, {@code {1}} and so on; each is
 * written as {@link String#valueOf}, so numbers carry no grouping separators (8180, not 8,180).
 */
public final class Lang {

    /** The languages offered; the first is the default and the fallback. */
    public static final List<String> LANGUAGES = List.of("en");

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)}");

    private static final Map<String, Properties> MESSAGES = load();

    private static volatile String current = LANGUAGES.getFirst();

    private Lang() {}

    /** Sets the language of {@link #t}; an unknown one falls back to the default. */
    public static void set(String language) {
        current = LANGUAGES.contains(language) ? language : LANGUAGES.getFirst();
    }

    /** The message {@code key} in the current language. */
    public static String t(String key, Object... args) {
        return in(current, key, args);
    }

    /** The message {@code key} in {@code language}, falling back to the default language, then
     *  to the key itself. */
    public static String in(String language, String key, Object... args) {
        Properties messages = MESSAGES.getOrDefault(language, MESSAGES.get(LANGUAGES.getFirst()));
        String text = messages.getProperty(key, MESSAGES.get(LANGUAGES.getFirst()).getProperty(key, key));
        Matcher m = PLACEHOLDER.matcher(text);
        return m.replaceAll(r -> {
            int i = Integer.parseInt(r.group(1));
            return Matcher.quoteReplacement(i < args.length ? String.valueOf(args[i]) : r.group());
        });
    }

    private static Map<String, Properties> load() {
        Map<String, Properties> all = new HashMap<>();
        for (String language : LANGUAGES) {
            Properties messages = new Properties();
            try (InputStream in = Lang.class.getClassLoader()
                    .getResourceAsStream("helmsman/lang/" + language + ".properties")) {
                messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            all.put(language, messages);
        }
        return Map.copyOf(all);
    }
}
