/*
 * A banner. GracefulShow hands out the creative's view, and the show fires once that view is laid
 * out in a parent; Show places it in an activity's content at the banner's position; Hide takes it
 * out. With auto refresh, a shown banner loads its next ad RefreshMillis later and shows it in
 * the same place.
 */
package com.evrovel.sdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class NBanner extends NAd {
    public enum Position {
        NONE,
        TOP,
        BOTTOM;

        public static Position FromInt(int position) {
            return position >= 0 && position < values().length ? values()[position] : NONE;
        }
    }

    static final long RefreshMillis = 30000;

    private final Position _position;
    private boolean _autoRefresh;
    private final Runnable _refresh = this::Refresh;

    public NBanner(String id, Position position) {
        super(id, Placement.Types.Banner);
        _position = position;
    }

    public void SetAutoRefresh(boolean autoRefresh) {
        _autoRefresh = autoRefresh;
    }

    public View GracefulShow(ViewGroup parent) {
        if (!CanShowCreative()) {
            return null;
        }
        WebController controller = _creative._controller;
        Detach(controller);
        _creative._fireAdShowOnCreativeShow = true;
        if (parent != null) {
            parent.addView(controller);
        }
        return controller;
    }

    void OnGracefulShow() {
        OnShow();
        if (_autoRefresh) {
            _plugin._handler.removeCallbacks(_refresh);
            _plugin._handler.postDelayed(_refresh, RefreshMillis);
        }
    }

    @Override
    public void Show(Activity activity) {
        View view = GracefulShow(null);
        if (view != null) {
            int gravity = _position == Position.TOP ? Gravity.TOP : _position == Position.BOTTOM ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _creative._renderHeight, gravity));
        }
    }

    public void Hide() {
        if (_creative != null) {
            Detach(_creative._controller);
        }
    }

    private static void Detach(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void Refresh() {
        if (_state == Shown && _creative._controller.getParent() != null) {
            StartLoad(null);
        }
    }

    /**
     * A refreshed creative takes the place of the one it replaces.
     */
    @Override
    void OnCreativeLoaded(WebCreative previous) {
        if (previous != null && previous._controller.getParent() != null) {
            ViewGroup parent = (ViewGroup) previous._controller.getParent();
            ViewGroup.LayoutParams params = previous._controller.getLayoutParams();
            Detach(previous._controller);
            parent.addView(GracefulShow(null), params);
        }
        super.OnCreativeLoaded(previous);
    }
}
