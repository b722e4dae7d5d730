// Stand-in for the landscape host's season (not part of this project).
package landscape;

public class Season {
    private final String id;

    public Season(String id) { this.id = id; }

    public String getId() { return id; }
}
