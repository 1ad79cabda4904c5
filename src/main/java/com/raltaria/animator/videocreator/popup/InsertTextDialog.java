/*
 * Shows an AlertDialog as soon as it is constructed. It has one text field prefilled with
 * initialText, and its positive button, labelled by actionStringId, passes the trimmed text to the
 * listener, while cancel closes it without a callback.
 */
package com.raltaria.animator.videocreator.popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.support.v7.app.AlertDialog.Builder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class InsertTextDialog {
    public interface TextEnteredListener {
        void onTextEntered(String text);
    }

    public InsertTextDialog(Activity activity, int actionStringId, String initialText,
                            final TextEnteredListener listener) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent because setView attaches it to the dialog.
        View view = inflater.inflate(R.layout.popup_insert_text, null);
        final EditText input = (EditText)view.findViewById(R.id.text);

        input.setText(initialText);

        Builder builder = new Builder(activity);

        builder.setView(view);
        builder.setPositiveButton(actionStringId, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimming turns "  hi " into "hi". Whitespace-only input arrives as an empty
                // string, so the listener must accept "".
                listener.onTextEntered(input.getText().toString().trim());
            }
        });

        builder.setNegativeButton(R.string.dialog_action_cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closes without calling the listener.
                dialog.cancel();
            }
        });

        // No reference is kept, so only the user can close this dialog.
        builder.create().show();
    }
}
