// Stand-in for the renderer's sky (not part of this project): a part of the landscape that
// follows its sky model. Each model delta reaches onSkyModelDelta, and then the sky prints its
// place, size and scale and its parts in their order, with the hidden ones marked.
package sky;

import java.util.Locale;
import landscape.LandscapeContext;
import landscape.LandscapePart;
import rs.core.event.RsEvent;
import rs.lib.mp.pixi.DisplayObject;

public abstract class Sky extends LandscapePart {
    private final LandscapeContext.Renderer renderer;
    private final SkyModel model;
    private float x;
    private float y;
    private float width;
    private float height;

    public Sky(LandscapeContext.Renderer renderer) {
        this.renderer = renderer;
        model = new SkyModel(renderer);
        model.onChange.subscribe(e -> {
            onSkyModelDelta(e);
            StringBuilder shown = new StringBuilder(String.format(Locale.ROOT, "sky: x=%.0f y=%.0f size %.0fx%.0f scale %.2f%s,",
                x, y, width, height, getScale(), isVisible() ? "" : " hidden"));
            for (DisplayObject part : getChildren()) shown.append(" ").append(part.getName()).append(part.isVisible() ? "" : "(hidden)");
            rs.core.LogKt.p(shown.toString());
        });
    }

    public SkyModel getModel() { return model; }

    /** The host puts the sky on its stage or takes it off. */
    public void setOnStage(boolean onStage) {
        if (onStage) doStageAdded();
        else doStageRemoved();
    }

    protected void doStageAdded() {}

    protected void doStageRemoved() {}

    protected abstract void onSkyModelDelta(RsEvent e);

    @Override
    public void setVisible(boolean visible) {
        boolean changed = visible != isVisible();
        super.setVisible(visible);
        if (changed) applyVisibility(visible);
    }

    protected void applyVisibility(boolean isVisible) {}

    public float getX() { return x; }

    public void setX(float x) { this.x = x; }

    public float getY() { return y; }

    public void setY(float y) { this.y = y; }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        updateSkyLayout();
    }

    protected void updateSkyLayout() {}

    /** The parts are laid out on the new size in the next frame. */
    protected void updateSkyLayoutInternal() { renderer.invalidate(); }
}
