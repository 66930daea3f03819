package com.jalritec.menu;

/**
 * The choice made in a DialogCreator dialog: true for ensure, false for cancel.
 */
public interface OnEnsureListener {
    void ensure(boolean isEnsure);
}
