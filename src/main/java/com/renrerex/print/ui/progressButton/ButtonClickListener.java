/*
 * Forwards clicks on a download button to the activity held by its click handler, along with the
 * button's current state. Clicks that arrive before any handler is set are ignored.
 */
package com.renrerex.print.ui.progressButton;

import android.view.View;

import com.renrerex.print.ui.main.DownloadCityHolder;

class ButtonClickListener implements View.OnClickListener {
    final DownLoadButton button;

    @Override public void onClick(View view) {
        if (button.clickHandler != null)
            button.clickHandler.activity.onDownloadButtonClick(view, button.state);
    }

    ButtonClickListener(DownLoadButton button) {
        this.button = button;
    }
}
