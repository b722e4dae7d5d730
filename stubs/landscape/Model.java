// Stand-in for the landscape host's model (not part of this project): season and hour, set by
// the host example from its options.
package landscape;

public class Model {
    private Season season = new Season("summer");
    private float hour = 12f;

    public Season getSeason() { return season; }

    public void setSeason(Season season) { this.season = season; }

    public float getHour() { return hour; }

    public void setHour(float hour) { this.hour = hour; }
}
