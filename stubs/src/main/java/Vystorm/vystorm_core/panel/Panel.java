/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.panel;

/** The root of a rendered page. */
public final class Panel extends Ui.Element {
    public enum Size { MEDIUM }

    private Panel(String title) { super("page", null, title); }

    public static Panel page(String title) { return new Panel(title); }

    public Panel icon(Ui.Icon icon) { props.put("icon", icon.material()); return this; }
    public Panel size(Size size) { props.put("size", size); return this; }
    public Panel child(Ui.Element child) { children.add(child); return this; }
    public Panel footer(Ui.Button... buttons) { children.add(new Ui.ButtonRow(buttons)); return this; }
}
