// Stand-in for material-menu's MaterialMenuDrawable (not served): only the IconState enum, whose constants the app uses.
package com.balysv.materialmenu;

public final class MaterialMenuDrawable {

    private MaterialMenuDrawable() {
    }

    public enum IconState {
        BURGER, ARROW, X, CHECK
    }
}
