// The MRAID bridge that WebController puts in each creative: window.mraid talks to the SDK through
// the "jsb" interface ("open<url>" for a click, "unload" to close) and hears from it through _ex.
(function () {
    var env = window.MRAID_ENV || {};
    var listeners = {};
    var state = "loading";
    var viewable = false;

    function fire(event, args) {
        (listeners[event] || []).slice().forEach(function (listener) {
            listener.apply(null, args);
        });
    }

    window.mraid = {
        getVersion: function () { return env.version; },
        getState: function () { return state; },
        getPlacementType: function () { return env._t; },
        isViewable: function () { return viewable; },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });
        },
        open: function (url) { jsb.postMessage("open" + url); },
        close: function () { jsb.postMessage("unload"); },
        // 100: the creative is now shown.
        _ex: function (code) {
            if (code === 100 && !viewable) {
                viewable = true;
                fire("viewableChange", [true]);
            }
        }
    };

    window.addEventListener("load", function () {
        state = "default";
        fire("ready", []);
        fire("stateChange", [state]);
    });
})();
