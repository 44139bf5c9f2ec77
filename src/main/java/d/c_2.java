package d;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * AppCompat's AlertDialog under its short name, with its builder a_2: b = setView,
 * a(boolean) = setCancelable, a() = create.
 */
public class c_2 extends AlertDialog {

    protected c_2(Context context) {
        super(context);
    }

    public static class a_2 {

        private final c_2 dialog;

        public a_2(Context context) {
            dialog = new c_2(context);
        }

        public a_2 b(View view) {
            dialog.setView(view);
            return this;
        }

        public a_2 a(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public c_2 a() {
            return dialog;
        }
    }
}
