package com.torrazo.ui.components.console;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.text.Style;
import javax.swing.text.StyleContext;

/**
 * Style context that also holds syntax highlighting patterns: text written in a style that has a
 * pattern is coloured by the styles named for that pattern's groups.
 */
public class RegexpContext extends StyleContext {
    private final Map<Pattern, List<String>> groupStyles = new HashMap<>();
    private final Map<String, Pattern> patterns = new HashMap<>();

    public Style getDefaultStyle() {
        return getStyle(DEFAULT_STYLE);
    }

    /**
     * Names the style of each group of the pattern: entry 0 is the style of the text no group
     * matched, entry n the style of group n. The styles are looked up when text is coloured, so
     * they may be added later.
     */
    public void addPattern(Pattern pattern, List<String> styleNames) {
        groupStyles.put(pattern, styleNames);
    }

    /**
     * Text in the given style is coloured with the pattern given to addPattern.
     */
    public void setPattern(Style style, Pattern pattern) {
        patterns.put(style.getName(), pattern);
    }

    Pattern getPattern(String styleName) {
        return patterns.get(styleName);
    }

    List<String> getStyleNames(Pattern pattern) {
        return groupStyles.get(pattern);
    }
}
