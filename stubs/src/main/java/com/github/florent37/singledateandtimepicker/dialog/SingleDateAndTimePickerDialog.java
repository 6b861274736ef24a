/*
 * bottomSheet() in this stub only pins a plain AlertDialog to the window bottom, and mainColor
 * only tints the OK button text.
 */
package com.github.florent37.singledateandtimepicker.dialog;

// Stand-in for com.github.florent37:singledateandtimepicker's SingleDateAndTimePickerDialog (not served from
// a registry): the Builder members the app calls. display() shows an AlertDialog holding a
// SingleDateAndTimePicker set to the default date; OK hands the picked date to the Listener.

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Button;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Date;

public class SingleDateAndTimePickerDialog {

    public interface Listener {
        void onDateSelected(Date date);
    }

    public interface DisplayListener {
        void onDisplayed(SingleDateAndTimePicker picker);
    }

    public static class Builder {
        private final Context context;
        private boolean bottomSheet;
        private Date defaultDate;
        private Integer mainColor;
        private Listener listener;
        private DisplayListener displayListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder bottomSheet() {
            bottomSheet = true;
            return this;
        }

        public Builder defaultDate(Date date) {
            defaultDate = date;
            return this;
        }

        public Builder mainColor(int color) {
            mainColor = color;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder displayListener(DisplayListener displayListener) {
            this.displayListener = displayListener;
            return this;
        }

        public void display() {
            final SingleDateAndTimePicker picker = new SingleDateAndTimePicker(context);
            if (defaultDate != null) {
                picker.setDefaultDate(defaultDate);
            }
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(picker)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (d, which) -> {
                        if (listener != null) {
                            listener.onDateSelected(picker.getDate());
                        }
                    })
                    .create();
            if (bottomSheet && dialog.getWindow() != null) {
                dialog.getWindow().setGravity(Gravity.BOTTOM);
            }
            dialog.show();
            if (mainColor != null) {
                Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (ok != null) {
                    ok.setTextColor(mainColor);
                }
            }
            if (displayListener != null) {
                displayListener.onDisplayed(picker);
            }
        }
    }
}
