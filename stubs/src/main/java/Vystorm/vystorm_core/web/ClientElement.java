/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** A client HUD element kept as JSON: panel, bar or toast. */
public abstract class ClientElement {
    public enum Anchor { TOP_RIGHT }

    protected final JsonObject json = new JsonObject();

    ClientElement(String type, String id) {
        json.addProperty("type", type);
        if (id != null) json.addProperty("id", id);
    }

    public String id() { return json.has("id") ? json.get("id").getAsString() : null; }
    public JsonObject toJson() { return json.deepCopy(); }

    public static Panel panel(String id) { return new Panel(id); }
    public static Bar bar(String id) { return new Bar(id); }
    public static Toast toast(Text title) { return new Toast(title); }

    public static final class Icon {
        final String item;

        private Icon(String item) { this.item = item; }

        public static Icon item(String itemId) { return new Icon(itemId); }
    }

    public static final class Text {
        final JsonObject json = new JsonObject();

        private Text(String text, String color) { json.addProperty("text", text); json.addProperty("color", color); }

        public static Text of(String text, String color) { return new Text(text, color); }
        public Text bold() { json.addProperty("bold", true); return this; }
    }

    public static final class Panel extends ClientElement {
        Panel(String id) { super("panel", id); json.add("lines", new JsonArray()); }

        public Panel anchor(Anchor anchor) { json.addProperty("anchor", anchor.name()); return this; }
        public Panel offset(int x, int y) { json.addProperty("x", x); json.addProperty("y", y); return this; }
        public Panel order(int order) { json.addProperty("order", order); return this; }
        public Panel icon(Icon icon) { json.addProperty("icon", icon.item); return this; }
        public Panel title(Text title) { json.add("title", title.json); return this; }
        public Panel line(Text line) { json.getAsJsonArray("lines").add(line.json); return this; }
        public Panel stack(boolean stack) { json.addProperty("stack", stack); return this; }
    }

    public static final class Bar extends ClientElement {
        Bar(String id) { super("bar", id); }

        public Bar anchor(Anchor anchor) { json.addProperty("anchor", anchor.name()); return this; }
        public Bar offset(int x, int y) { json.addProperty("x", x); json.addProperty("y", y); return this; }
        public Bar order(int order) { json.addProperty("order", order); return this; }
        public Bar stack(boolean stack) { json.addProperty("stack", stack); return this; }
        public Bar width(int width) { json.addProperty("width", width); return this; }
        public Bar countdown(long remainingMs, long totalMs) { json.addProperty("remainingMs", remainingMs); json.addProperty("totalMs", totalMs); return this; }
        public Bar color(String color) { json.addProperty("color", color); return this; }
        public Bar label(String label) { json.addProperty("label", label); return this; }
    }

    public static final class Toast extends ClientElement {
        public enum Style { INFO, SUCCESS }

        Toast(Text title) { super("toast", null); json.add("title", title.json); }

        public Toast text(String text) { json.addProperty("text", text); return this; }
        public Toast icon(Icon icon) { json.addProperty("icon", icon.item); return this; }
        public Toast style(Style style) { json.addProperty("style", style.name()); return this; }
        public Toast duration(int millis) { json.addProperty("duration", millis); return this; }
    }
}
