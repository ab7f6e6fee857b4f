/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import org.bukkit.Material;

/** Panel elements: a tree of typed nodes with ids, labels, properties, children and handlers. */
public final class Ui {
    private Ui() { }

    public enum Chars { NAME, INTEGER }
    public enum TextStyle { MUTED }

    /** The common node of every element. */
    public abstract static class Element {
        final String type;
        String id;
        String label;
        final Map<String, Object> props = new LinkedHashMap<>();
        final List<Element> children = new ArrayList<>();

        Element(String type, String id, String label) { this.type = type; this.id = id; this.label = label; }

        public String type() { return type; }
        public String elementId() { return id; }
        public String labelText() { return label; }
        public Map<String, Object> properties() { return props; }
        public List<Element> elements() { return children; }
    }

    public record Icon(Material material) { }

    public static Icon item(Material material) { return new Icon(material); }

    public static Section section(String title) { return new Section(title); }
    public static Kv kv() { return new Kv(); }
    public static Progress progress(long value, long max) { return new Progress(value, max); }
    public static Text text(String text) { return new Text(text); }
    public static Button button(String id) { return new Button(id); }
    public static ButtonRow buttons(Button... buttons) { return new ButtonRow(buttons); }
    public static Form form(String id, String submitLabel) { return new Form(id, submitLabel); }
    public static Input input(String id, String label) { return new Input(id, label); }
    public static Select select(String id, String label) { return new Select(id, label); }
    public static Timer timer(long remainingMs, long totalMs) { return new Timer(remainingMs, totalMs); }
    public static Table table(String id) { return new Table(id); }
    public static TableRow row(String id) { return new TableRow(id); }
    public static TableCell cell(String text) { return new TableCell(text); }

    public static final class Section extends Element {
        Section(String title) { super("section", null, title); }

        public Section children(Element... elements) { children.addAll(List.of(elements)); return this; }
        public Section child(Element element) { children.add(element); return this; }
        public void list() { props.put("list", true); }
        public Section collapsible(boolean collapsible) { props.put("collapsible", collapsible); return this; }
    }

    public static final class Kv extends Element {
        Kv() { super("kv", null, null); }

        public Kv keyWidth(int width) { props.put("keyWidth", width); return this; }
        public Kv row(String key, String value) { children.add(new Text(key + ": " + value)); return this; }
    }

    public static final class Progress extends Element {
        Progress(long value, long max) { super("progress", null, null); props.put("value", value); props.put("max", max); }

        public Progress id(String id) { this.id = id; return this; }
        public Progress label(String label) { this.label = label; return this; }
    }

    public static final class Text extends Element {
        Text(String text) { super("text", null, text); }

        public Text style(TextStyle style) { props.put("style", style); return this; }
    }

    public static final class Button extends Element {
        Function<PanelAction, Result> onClick;

        Button(String id) { super("button", id, id); }

        public Button label(String label) { this.label = label; return this; }
        public Button primary() { props.put("primary", true); return this; }
        public Button ghost() { props.put("ghost", true); return this; }
        public Button tooltip(String tooltip) { props.put("tooltip", tooltip); return this; }
        public Button icon(Icon icon) { props.put("icon", icon.material()); return this; }
        public Button onClick(Function<PanelAction, Result> onClick) { this.onClick = onClick; return this; }
        public Button openSettings(String settingsKey) { props.put("settings", settingsKey); return this; }
        public Function<PanelAction, Result> clickHandler() { return onClick; }
    }

    public static final class ButtonRow extends Element {
        ButtonRow(Button... buttons) { super("buttons", null, null); children.addAll(List.of(buttons)); }

        public ButtonRow wrap() { props.put("wrap", true); return this; }
    }

    public static final class Form extends Element {
        BiFunction<PanelAction, Map<String, Object>, Result> onSubmit;

        Form(String id, String submitLabel) { super("form", id, submitLabel); }

        public Form child(Element element) { children.add(element); return this; }
        public Form onSubmit(BiFunction<PanelAction, Map<String, Object>, Result> onSubmit) { this.onSubmit = onSubmit; return this; }
        public BiFunction<PanelAction, Map<String, Object>, Result> submitHandler() { return onSubmit; }
    }

    public static final class Input extends Element {
        BiFunction<PanelAction, String, Result> onChange;

        Input(String id, String label) { super("input", id, label); }

        public Input chars(Chars chars) { props.put("chars", chars); return this; }
        public Input maxLength(int maxLength) { props.put("maxLength", maxLength); return this; }
        public Input value(String value) { props.put("value", value); return this; }
        public Input placeholder(String placeholder) { props.put("placeholder", placeholder); return this; }
        public Input tooltip(String tooltip) { props.put("tooltip", tooltip); return this; }
        public Input onChange(BiFunction<PanelAction, String, Result> onChange) { this.onChange = onChange; return this; }
        public BiFunction<PanelAction, String, Result> changeHandler() { return onChange; }
    }

    public static final class Select extends Element {
        Select(String id, String label) { super("select", id, label); }

        public Select option(String value, String label) { children.add(new Text(value + "=" + label)); return this; }
        public Select value(String value) { props.put("value", value); return this; }
    }

    public static final class Timer extends Element {
        Timer(long remainingMs, long totalMs) { super("timer", null, null); props.put("remainingMs", remainingMs); props.put("totalMs", totalMs); }

        public Timer id(String id) { this.id = id; return this; }
        public Timer bar() { props.put("bar", true); return this; }
    }

    public static final class Table extends Element {
        Table(String id) { super("table", id, null); }

        public Table column(String key, String label) { props.put("column:" + key, label); return this; }
        public Table columnWidth(int width) { return this; }
        public Table alignEnd() { return this; }
        public <T> Table rows(List<T> rows, Function<T, TableRow> render) { rows.forEach(r -> children.add(render.apply(r))); return this; }
        public Table empty(String text) { props.put("empty", text); return this; }
    }

    public static final class TableRow extends Element {
        TableRow(String id) { super("row", id, null); }

        public TableRow cell(Object value) {
            children.add(value instanceof TableCell cell ? cell : new TableCell(value instanceof net.kyori.adventure.text.Component c
                    ? standin.Chat.plain(c) : String.valueOf(value)));
            return this;
        }
    }

    public static final class TableCell extends Element {
        TableCell(String text) { super("cell", null, text); }

        public TableCell sort(long key) { props.put("sort", key); return this; }
    }
}
