// Stand-in for the landscape host's landscape base (not part of this project): the host attaches
// it to a view and then initializes it.
package landscape;

public abstract class Landscape {
    private LandscapeView view;

    public final void attach(LandscapeView view) {
        this.view = view;
        view.setLandscape(this);
        doInit();
    }

    protected abstract void doInit();

    public void dispose() {}

    public LandscapeView getView() { return view; }

    public ImageProjector getProjector() { return view.getImageProjector(); }

    public Season getSeason() { return view.getContext().getModel().getSeason(); }

    /** Where the landscape's assets are. */
    public String getDirectory() { return view.getPath(); }

    public CultureState getCultureState() { return view.getContext().getModel().getCultureState(); }

    public LandscapeContext getContext() { return view.getContext(); }

    public runtime.MainThread getThread() { return view.getThread(); }

    public Stage requireStage() { return view.getStage(); }
}
