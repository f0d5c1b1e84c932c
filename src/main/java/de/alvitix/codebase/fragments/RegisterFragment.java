/*
 * Drives card registration from three buttons: scan a code, register a new card, or reconnect an
 * existing one. Each tap first checks whether the stored terms version has been accepted. If it
 * has not, a terms dialog must be accepted before the tapped action runs, and declining finishes
 * the activity stack. Scanning goes through the camera permission and an external scan activity,
 * whose result is checked and then stored along with site endpoint settings. Registering asks for
 * confirmation and posts a request on the event bus. Responses come back through onEvent, which
 * stores the card number and finishes the host activity with RESULT_OK on success.
 */
package de.alvitix.codebase.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;

import de.alvitix.codebase.R;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.api.RegisterCardInfo;
import de.alvitix.codebase.model.api.ReregisterInfo;
import de.alvitix.codebase.prefs.SharedPreference;
import de.alvitix.codebase.utils.DicoUtils;
import de.greenrobot.event.EventBus;

public class RegisterFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code for the Barcode Reader
     */
    private static final int SCANNER_REQUEST_CODE = 1000;

    /**
     * Kept as fields so onCreateView can style both buttons; the scan button only needs a local.
     */
    private Button registerButton;
    private Button reregisterButton;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_CAMERA = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try{

            super.onCreate(savedInstanceState);

            setRetainInstance(true);
            // Registering lets onEvent receive the register and reregister responses until
            // onDestroy unregisters.
            EventBus.getDefault().register(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_register, container, false);

        try{

            getActivity().setTitle(R.string.fragment_register_title);
            Button scanButton = (Button) view.findViewById(R.id.button_scan);
            this.registerButton = (Button) view.findViewById(R.id.button_register);
            this.reregisterButton = (Button) view.findViewById(R.id.button_reregister);

            scanButton.setOnClickListener(this);
            this.registerButton.setOnClickListener(this);
            this.reregisterButton.setOnClickListener(this);

            TextView text = (TextView)view.findViewById(R.id.text);
            // The provider name is inserted into the format strings of the message texts.
            text.setText(String.format(getString(R.string.customer_msg_partone), getString(R.string.ws_provider)));
            TextView textCashier = (TextView)view.findViewById(R.id.text_cashier);
            TextView textExistingCustomer = (TextView) view.findViewById(R.id.text_existing_customer);
            textExistingCustomer.setText(getString(R.string.customer_msg_parttwo));
            textCashier.setText(String.format(getString(R.string.customer_msg_partthree), getString(R.string.ws_provider)));

            text.setTextColor(getResources().getColor(R.color.fragment_font));
            textCashier.setTextColor(getResources().getColor(R.color.fragment_font));
            textExistingCustomer.setTextColor(getResources().getColor(R.color.fragment_font));

            this.registerButton.setTextColor(getResources().getColor(R.color.button_standard_text_color));
            this.registerButton.setBackgroundColor(getResources().getColor(R.color.button_standard_default));
            this.reregisterButton.setTextColor(getResources().getColor(R.color.button_standard_text_color));
            this.reregisterButton.setBackgroundColor(getResources().getColor(R.color.button_standard_default));

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onClick(View v) {

        try{

            // The editor is created up front so the accept handler can store the accepted version.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());

            SharedPreferences.Editor edit = prefs.edit();

            // The terms text and current version come from preferences; TOS_OK_VERSION holds the
            // last version the user accepted.
            String tos = prefs.getString("CURRENT_TOS", "");
            final String tos_version = prefs.getString("CURRENT_TOS_VERSION", "");

            String tos_ok_version = prefs.getString("TOS_OK_VERSION", "");

            // Any mismatch, including a version never accepted, shows the terms dialog first. When
            // neither version key is stored, both defaults match and the dialog is skipped.
            if (!tos_version.equals(tos_ok_version))
            {

                // Captured as final so the accept handler can run the action of the button
                // originally tapped.
                final int clickedId = v.getId();

                final AlertDialog alert;
                View dialog_view;
                dialog_view = LayoutInflater.from(getActivity()).inflate(R.layout.dialogfragment_conditions, null);


                ((TextView)dialog_view.findViewById(R.id.edit_confirminfo)).setText(tos);

                Button accept = (Button)dialog_view.findViewById(R.id.button_accept);

                // The title carries the version the user is about to accept.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
                builder.setTitle(getString(R.string.menu_tos)+ ", Version: " + tos_version);
                builder.setView(dialog_view);

                alert = builder.create();

                // Accepting stores the version so later taps skip the dialog, dismisses the
                // dialog, and then runs the tapped button's action.
                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        edit.putString("TOS_OK_VERSION", tos_version);
                        // apply writes in the background, while the in-memory preferences already
                        // hold the new value for the next tap.
                        edit.apply();
                        alert.dismiss();

                        if (clickedId == R.id.button_scan) {
                            // When the permission is missing it is requested, and the scan then
                            // starts from onRequestPermissionsResult.
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)  != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_ACCESS_CAMERA);
                            }
                        }
                        if (clickedId == R.id.button_register) {

                            String[] vendors = getResources().getStringArray(R.array.site_array);
                            // With several sites, the user confirms first through
                            // settingsClickListener, whose OK leads to questionForOK. A single
                            // site goes straight to questionForOK, and an empty array does
                            // nothing.
                            if (vendors.length > 1) {
                                AlertDialog.Builder dialogInfo = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                                dialogInfo.setMessage(getString(R.string.msg_set_site))
                                        .setPositiveButton(getString(R.string.ok), settingsClickListener)
                                        .setNegativeButton(getString(R.string.cancel), settingsClickListener)
                                        .setTitle(getString(R.string.register_buton))
                                        .show();
                            }

                            if (vendors.length == 1) {

                                questionForOK();
                            }
                        }

                        if (clickedId == R.id.button_reregister) {
                            //Erneut onAnmelden
                            ReregisterCardDialogFragment dialog = new ReregisterCardDialogFragment();
                            String fragmentTag = dialog.getClass().getSimpleName();

                            dialog.show(getFragmentManager(), fragmentTag);

                        }

                    }
                });

                Button denied = (Button)dialog_view.findViewById(R.id.button_deny);

                denied.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Declining the terms finishes this activity and every activity below it
                        // with the same affinity.
                        getActivity().finishAffinity();
                    }
                });

                alert.show();

            }
            else
            {
                // The terms are already accepted, so the tapped button's action runs directly.
                if (v.getId() == R.id.button_scan) {

                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)  != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_ACCESS_CAMERA);
                    }
                    else {

                        // Starts the external scanner by intent action with an empty prompt and no
                        // history. The result returns to onActivityResult under
                        // SCANNER_REQUEST_CODE.
                        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                        intent.putExtra("PROMPT_MESSAGE", "");
                        intent.putExtra("SAVE_HISTORY", false);
                        startActivityForResult(intent, SCANNER_REQUEST_CODE);
                    }
                }
                if (v.getId() == R.id.button_register) {

                    String[] vendors = getResources().getStringArray(R.array.site_array);
                    if (vendors.length > 1) {
                        AlertDialog.Builder dialogInfo = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                        dialogInfo.setMessage(getString(R.string.msg_set_site))
                                .setPositiveButton(getString(R.string.ok), settingsClickListener)
                                .setNegativeButton(getString(R.string.cancel), settingsClickListener)
                                .setTitle(getString(R.string.register_buton))
                                .show();
                    }

                    if (vendors.length == 1) {

                        questionForOK();
                    }
                }

                if (v.getId() == R.id.button_reregister) {
                    //Erneut onAnmelden
                    ReregisterCardDialogFragment dialog = new ReregisterCardDialogFragment();
                    String fragmentTag = dialog.getClass().getSimpleName();

                    dialog.show(getFragmentManager(), fragmentTag);

                }
            }

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the scan once the camera permission is granted; a denied or cancelled request does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.putExtra("PROMPT_MESSAGE", "");
                    intent.putExtra("SAVE_HISTORY", false);
                    startActivityForResult(intent, SCANNER_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * OK in the site dialog moves on to the registration confirmation, and cancel ends the flow.
     */
    DialogInterface.OnClickListener settingsClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    questionForOK();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    /**
     * A no-op handler, so a dialog button only closes the dialog.
     */
    DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    /**
     * Confirming registration posts a register request carrying the stored .wsguid. The answer
     * comes back to onEvent as GetRegisterCardReceivedEvent.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which){
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    try {
                        // .wsguid is the value saveNewPreference stores from the matching site
                        // entry.
                        String wsguid = SharedPreference.getInstance().getPreference(".wsguid");

                        EventBus.getDefault().post(new Event.RequestRegisterCard(wsguid));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    /**
     * Shows the final registration confirmation, adding a line with the terms link when agb_link
     * is not empty.
     */
    private void questionForOK() {

        try{

            String message = getString(R.string.register_msg_sure);
            String agbLink = getString(R.string.agb_link);
            if (!agbLink.isEmpty()) {
                message = message + "\n\n" + String.format(getString(R.string.msg_read_agb), agbLink);
            }

            final SpannableString linkedMessage = new SpannableString(message);
            // Turns web URLs in the message into link spans.
            Linkify.addLinks(linkedMessage, Linkify.WEB_URLS);

            AlertDialog okDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                    .setPositiveButton(getString(R.string.ok), dialogClickListener)
                    .setMessage(linkedMessage)
                    .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                    .setTitle(getString(R.string.register_buton))
                    .create();
            // show() comes first because the message view is looked up after it to set the
            // movement method that makes the Linkify spans tappable.
            okDialog.show();
            ((TextView)okDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only a successful result for SCANNER_REQUEST_CODE; other codes and a cancelled scan
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && requestCode == SCANNER_REQUEST_CODE) {
            try {
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");

                String cardNo = DicoUtils.getValidCardNo(contents);

                boolean isNumber = contents.matches("\\d+"); // Digits only.

                // Digit-only strings of 4 to 10 characters are rejected with the no-QR-code
                // message. For example, "123456" has length 6 and stops here, while "123" falls
                // through to the format check.
                if ((contents.length() > 3) && (contents.length() < 11) && isNumber){
                    AppMsg appMsg = AppMsg.makeText(getActivity(), R.string.msg_no_qrcode, AppMsg.STYLE_ALERT);
                    appMsg.show();

                    return;
                }

                // Acceptance requires a reported format of QR_CODE and a non-empty card number
                // from getValidCardNo.
                if ((format == null) || (!format.equals("QR_CODE")) || (cardNo.isEmpty())) {
                    AppMsg appMsg = AppMsg.makeText(getActivity(), R.string.msg_invalid_qrcode, AppMsg.STYLE_ALERT);
                    appMsg.show();
                }
                else {

                     // Handle success.
                    SharedPreference.getInstance().savePreference(".cardno", cardNo);

                    // Stores the site endpoint and guid matching this card number before the host
                    // activity finishes with RESULT_OK.
                    saveNewPreference(cardNo);

                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }

            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives events of any type from the bus and handles only the register and reregister
     * responses.
     */
    public void onEvent(Object event) {

        try {


            if (event instanceof Event.GetRegisterCardReceivedEvent) {

                RegisterCardInfo data = ((Event.GetRegisterCardReceivedEvent) event).data;

                // An error code of OK stores the returned card number and shows the success text
                // formatted with the returned password.
                if (data.getErrorCode().equals("OK"))
                {

                    // The activity is kept in a local so the OK handler finishes the same activity
                    // that showed the dialog.
                    final Activity activity = getActivity();
                    // Saved before the dialog, so the card number persists even if the dialog is
                    // never confirmed.
                    SharedPreference.getInstance().savePreference(".cardno", data.getCardNo());
                    String msg = String.format(getString(R.string.register_msg_success), data.getPassword());
                    AlertDialog.Builder dialogInfo = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                    dialogInfo.setTitle(R.string.info);
                    dialogInfo.setMessage(msg);
                    dialogInfo.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        }
                    });
                    dialogInfo.show();

                }
                else
                {
                    AlertDialog.Builder dialogInfo = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                    dialogInfo.setTitle(R.string.info);
                    dialogInfo.setMessage(R.string.register_msg_failure);
                    dialogInfo.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialogInfo.show();
                }
            }

            if (event instanceof Event.GetReregisterAppResponseReceivedEvent) {

                ReregisterInfo data = ((Event.GetReregisterAppResponseReceivedEvent) event).data;
                // This title is used only by the failure dialog below.
                String title = getString(R.string.crash_dialog_title);

                // A reconnect is confirmed by status OK. The card number staged under .temp
                // becomes .cardno, and .temp is then cleared.
                if (data.getStatus().equals("OK"))
                {

                    final Activity activity = getActivity();
                    String cardno = SharedPreference.getInstance().getPreference(".temp");
                    SharedPreference.getInstance().savePreference(".cardno", cardno);
                    SharedPreference.getInstance().savePreference(".temp", "");

                    AlertDialog.Builder dialogInfo = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                    dialogInfo.setTitle(R.string.info);
                    dialogInfo.setMessage(R.string.msg_success_reconnect);
                    dialogInfo.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        }
                    });
                    dialogInfo.show();
                }
                else
                {
                    String msg;

                    // Known error codes map to specific messages; any other code shows the generic
                    // crash dialog text.
                    if (data.getErrorCode().equals("WRONG_PASSWORD"))
                    {
                        msg = getString(R.string.msg_wrongpw);
                    }
                    else if (data.getErrorCode().equals("NO_CARD_FOUND"))
                    {
                        msg = getString(R.string.msg_nocard);
                    }
                    else if (data.getErrorCode().equals("INCONCLUSIVE_DATA"))
                    {
                        msg = getString(R.string.msg_wrongdata);
                    }
                    else
                    {
                        msg = getString(R.string.crash_dialog_text);
                    }

                    AlertDialog.Builder dialogInfo = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                    dialogInfo.setTitle(title);
                    dialogInfo.setMessage(msg);
                    dialogInfo.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialogInfo.show();
                }
            }


        }catch (Exception ex) {
            // Failures in either branch are only logged with their message.
            Log.d("OnEvent", ex.getMessage());
        }
    }

    /**
     * Finds the site_array entries whose first field occurs in the card number, ignoring case, and
     * stores that entry's endpoint and guid. Each entry is split on ';' into at most four fields
     * and must have at least three. Every matching entry writes, so the last match wins. For
     * example, an entry "ab;e;g" matches card number "AB123" and stores e and g.
     */
    public void saveNewPreference(String cardNo)
    {
        try {
            String[] vendors = getResources().getStringArray(R.array.site_array);
            for (int i = 0; i < vendors.length; i++) {
                String[] siteFields = vendors[i].split(";", 4);

                if (cardNo.toLowerCase().contains(siteFields[0].toLowerCase())) {
                    SharedPreference.getInstance().savePreference(".wsendpoint", siteFields[1]);
                    SharedPreference.getInstance().savePreference(".wsguid", siteFields[2]);
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showErrorBox(String fragmentName, String methodName)
    {
        // Shows a dialog with only an OK button naming the fragment and method; the button closes
        // it with no further action.
        new AlertDialog.Builder(getActivity())
                .setMessage("Fehler in Fragment: " + fragmentName + " in Methode: " + methodName)
                .setPositiveButton(getString(R.string.ok), emptyClickListener)
                .show();
    }
}
