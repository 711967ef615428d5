/*
 * Stand-in for the Android support library's v7 AlertDialog, which no registry
 * reachable here serves: its Builder hands on to the framework's AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {

    /**
     * Builds framework dialogs, unlike the support library's AppCompat ones.
     */
    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public Builder setTitle(CharSequence title) {
            super.setTitle(title);
            return this;
        }

        @Override
        public Builder setMessage(CharSequence message) {
            super.setMessage(message);
            return this;
        }
    }
}
