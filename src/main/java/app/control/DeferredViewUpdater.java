package app.control;

import androidx.appcompat.widget.ActionBarContextView;

import animation.AnimationCallback;

public final class DeferredViewUpdater implements AnimationCallback {

    public int style;
    public boolean suspended;
    public Object target;
    public static DeferredViewUpdater instance;

    public static DeferredViewUpdater getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (DeferredViewUpdater.class ) {
                if (instance == null) {
                    DeferredViewUpdater c = new DeferredViewUpdater();
                    c.style = 0;
                    c.suspended = false;
                    instance = c;
                }
            }
            return instance;
        }
    }

    @Override
    public final void execute() {
        if (this.suspended) {
            return;
        }

        ActionBarContextView view = (ActionBarContextView) target;
        view.f = null;
        ActionBarContextView.b(view, style);

    }

    @Override
    public final void suspend() {
        this.suspended = true;
    }

    @Override
    public final void resume() {
        ActionBarContextView.a((ActionBarContextView) target);
        this.suspended = false;
    }

    public final void setStyle(int style) {
        this.style = style;
    }

    public final void setTarget(ActionBarContextView target) {
        this.target = target;
    }
}
