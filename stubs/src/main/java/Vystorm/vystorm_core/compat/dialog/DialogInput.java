/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

/** A text or yes/no input with its initial value. */
public record DialogInput(String key, Component label, boolean bool, String initial, int maxLength) {
    public static TextBuilder text(String key, Component label) { return new TextBuilder(key, label); }
    public static BoolBuilder bool(String key, Component label) { return new BoolBuilder(key, label); }

    public static final class TextBuilder {
        private final String key;
        private final Component label;
        private String initial = "";
        private int maxLength = 256;

        TextBuilder(String key, Component label) { this.key = key; this.label = label; }

        public TextBuilder initial(String initial) { this.initial = initial; return this; }
        public TextBuilder maxLength(int maxLength) { this.maxLength = maxLength; return this; }
        public DialogInput build() { return new DialogInput(key, label, false, initial, maxLength); }
    }

    public static final class BoolBuilder {
        private final String key;
        private final Component label;
        private boolean initial;

        BoolBuilder(String key, Component label) { this.key = key; this.label = label; }

        public BoolBuilder initial(boolean initial) { this.initial = initial; return this; }
        public DialogInput build() { return new DialogInput(key, label, true, Boolean.toString(initial), 5); }
    }
}
