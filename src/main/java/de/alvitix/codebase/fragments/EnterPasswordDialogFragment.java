/*
 * Dialog that asks for a password and reports the trimmed text through OnPasswordEnteredListener,
 * then dismisses itself. The OK button is enabled only while the field holds non-blank text.
 * Cancel reports an empty string instead, so a listener gets exactly one call per button press.
 * The instance is retained, and onDestroyView clears the dismiss message so the dialog stays open
 * across configuration changes.
 */
package de.alvitix.codebase.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.alvitix.codebase.R;

public class EnterPasswordDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Receives the trimmed password on OK, or "" on cancel.
     */
    public interface OnPasswordEnteredListener {
        public void onPasswordEntered(String password);
    }

    /**
     * May stay null; the buttons then only close the dialog. It survives rotation because the
     * instance is retained.
     */
    private OnPasswordEnteredListener listener;

    private EditText editPassword;
    private Button buttonOk;
    private Button buttonCancel;

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    public void setOnPasswordEnteredListener(OnPasswordEnteredListener listener) {
        try {
            this.listener = listener;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // For a retained DialogFragment the dialog's dismiss message would close it while its
            // view is torn down; clearing it keeps the dialog showing after a configuration
            // change.
            if (getDialog() != null && getRetainInstance())
                getDialog().setDismissMessage(null);
            super.onDestroyView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialogfragment_enterpassword, container);

        try {
            getDialog().setTitle(R.string.dialogfragment_enterpassword_title);

            editPassword = (EditText) view.findViewById(R.id.edit_password);
            editPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Whitespace-only input counts as empty: "   " keeps OK disabled, while " a "
                    // enables it.
                    if (editPassword.getText().toString().trim().isEmpty()) {
                        buttonOk.setEnabled(false);

                    } else {
                        buttonOk.setEnabled(true);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            buttonOk = (Button) view.findViewById(R.id.button_ok);
            buttonOk.setOnClickListener(this);
            // OK starts disabled until the watcher sees non-blank text.
            buttonOk.setEnabled(false);
            buttonCancel = (Button) view.findViewById(R.id.button_cancel);
            buttonCancel.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }


    @Override
    public void onClick(View view) {
        try {
            if (view.getId() == R.id.button_ok) {
                // Trimmed so that surrounding spaces are never passed on; the empty check repeats
                // the watcher's rule in case OK is pressed without text.
                String password = editPassword.getText().toString().trim();

                if (password.isEmpty()) {
                    return;
                }
                if (listener != null) {
                    listener.onPasswordEntered(password);
                }
                dismiss();
            }
            // Checked separately from the OK branch; the two ids differ, so at most one branch
            // runs per click.
            if (view.getId() == R.id.button_cancel) {
                if (listener != null) {
                    listener.onPasswordEntered("");
                }
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds an alert naming the fragment and method, closed through dialogClickListener.
     */
    private void showErrorBox(String fragmentName, String method) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Fehler in Fragment: " + fragmentName + " in Methode: " + method)
                .setPositiveButton(getString(R.string.ok), dialogClickListener)
                .show();
    }
}
