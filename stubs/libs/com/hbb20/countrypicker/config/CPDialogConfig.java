/* Stand-in for the android-country-picker library (see ../models/CPCountry.kt): how the list of countries opens. */
package com.hbb20.countrypicker.config;

public class CPDialogConfig {
    private boolean showFullScreen;

    public boolean getShowFullScreen() { return showFullScreen; }
    public void setShowFullScreen(boolean showFullScreen) { this.showFullScreen = showFullScreen; }
}
