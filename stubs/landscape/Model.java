// Stand-in for the landscape host's model (not part of this project): season, hour, rain and
// culture, set by the host example from its options and events.
package landscape;

public class Model {
    private Season season = new Season("summer");
    private float hour = 12f;
    private boolean raining;
    private final CultureState cultureState = new CultureState();

    public Season getSeason() { return debug.DebugFlags.winterMode ? new Season("winter") : season; }

    public String getSeasonId() { return getSeason().getId(); }

    public void setSeason(Season season) { this.season = season; }

    public float getHour() { return hour; }

    public void setHour(float hour) { this.hour = hour; }

    public CultureState getCultureState() { return cultureState; }

    public boolean isRaining() { return raining; }

    public void setRaining(boolean raining) { this.raining = raining; }
}
