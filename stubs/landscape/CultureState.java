// Stand-in for the landscape host's culture state (not part of this project): the culture that
// the host sets, and a signal when it changes.
package landscape;

import app.character.CultureChangeEvent;
import app.character.CultureChangeEvent.Culture;
import rs.core.event.Signal;

public class CultureState {
    private Culture culture = Culture.WEST;
    private final Signal<CultureChangeEvent> onChange = new Signal<>();

    public Culture getCulture() { return culture; }

    public Signal<CultureChangeEvent> getOnChange() { return onChange; }

    public void setCulture(Culture culture) {
        if (culture == this.culture) return;
        this.culture = culture;
        onChange.dispatch(new CultureChangeEvent(culture));
    }
}
