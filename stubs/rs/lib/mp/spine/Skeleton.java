// Stand-in for a Spine skeleton (not part of this project): skin and setup pose are recorded.
package rs.lib.mp.spine;

public class Skeleton {
    private String skin = "default";
    private int setupPoses;

    public void setToSetupPose() { setupPoses++; }

    public void setSkin(String skin) { this.skin = skin; }

    public String getSkin() { return skin; }
}
