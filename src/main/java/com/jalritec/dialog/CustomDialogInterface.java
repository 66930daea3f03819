package com.jalritec.dialog;

import android.view.View;

/**
 * Tap listener for a ConfirmDialog button.
 */
public interface CustomDialogInterface {
    void onClick(View v);
}
