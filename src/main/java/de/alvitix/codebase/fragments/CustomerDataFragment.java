/*
 * Shows and edits the contact data of the customer card stored under the ".cardno" preference,
 * using EventBus requests and responses instead of direct calls. onResume posts requests for the
 * contact info and the current policy, and onEvent receives the answers: contact info fills and
 * unlocks the form, and the policy answer stores PP_VERSION and LAST_OK_PP. Saving first checks
 * those two preferences in getNeedToShowPP, asks for policy acceptance when they differ, then
 * posts the edited fields. itemsEnabled is the shared switch: setViewEnabled writes it, the
 * options menu reads it for the save item, and onOptionsItemSelected refuses to save while it is
 * false.
 */
package de.alvitix.codebase.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;

import de.alvitix.codebase.R;
import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.api.CardContactInfo;
import de.alvitix.codebase.model.api.CardInfoResult;
import de.alvitix.codebase.model.api.PPInfo;
import de.alvitix.codebase.prefs.SharedPreference;
import de.alvitix.codebase.utils.DateUtils;
import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;

public class CustomerDataFragment extends Fragment implements View.OnClickListener {

    /**
     * Upper-cased card number read once in onCreate; an empty value makes onResume skip both
     * server requests, so the form stays disabled.
     */
    private String cardNo;
    private Spinner spinnerSalution;
    private EditText editName1;
    private EditText editName2;
    private EditText editStreet;
    private EditText editBirthday;
    private EditText editZip;
    private EditText editCity;
    private EditText editEmail;
    private EditText editMobile;
    private EditText editTelephone;
    private EditText editNumberPlate;
    private EditText editCardNo;
    /**
     * Kept so that losing focus on the birthday field can dismiss the picker that gaining focus
     * opened.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * Starts false, and becomes true only through setViewEnabled once contact data arrives for a
     * card that is not disabled.
     */
    private boolean itemsEnabled;
    /**
     * Created in onCreateView and attached or detached by setViewEnabled, so the picker opens on
     * focus only while the form is editable.
     */
    private View.OnFocusChangeListener editBirthdayOnFocusChangeListener;
    private ImageButton buttonBirthday;

    /**
     * Does nothing; showErrorBox passes it to the OK button, which closes the dialog on its own.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);

            EventBus.getDefault().register(this);

            // A retained instance is not recreated on configuration changes, so the EventBus
            // registration here stays paired with the single unregister in onDestroy.
            setRetainInstance(true);
            setHasOptionsMenu(true);
            itemsEnabled = false;
            // Any exception here, including a failing preference read, is only printed, which
            // leaves cardNo unset.
            cardNo = SharedPreference.getInstance().getPreference(".cardno").toUpperCase();
        } catch (Exception e){ e.printStackTrace(); }
    }

    @Override
    public void onResume() {

        try {
            super.onResume();

            if (!cardNo.isEmpty()) {
                // Both responses come back in onEvent. Contact info fills the form, and the policy
                // result updates the PP_VERSION and LAST_OK_PP preferences used by
                // getNeedToShowPP.
                EventBus.getDefault().post(new Event.RequestGetContactInfoEvent());

                // The stored session value is sent with the policy request.
                String wsguid = SharedPreference.getInstance().getPreference(".wsguid");

                EventBus.getDefault().post(new Event.RequestGetCurrentPP(wsguid));
            }

        } catch (Exception e){ e.printStackTrace(); }
    }

    @Override
    public void onDestroy() {

        try {
            super.onDestroy();

            // Unregistering stops onEvent from being called on a fragment that is gone.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only Resources.NotFoundException is caught below, so other failures while wiring views
        // reach the caller.
        final View fragment = inflater.inflate(R.layout.fragment_customerdata, container, false);

        try {
            ((MainActivity) getActivity()).setActionBarTitles(CustomerDataFragment.class.getSimpleName(), getString(R.string.fragment_customerdata_title), null);

            // The picker is shown on focus and dismissed when focus leaves, which also happens
            // when a date is set or cancelled, since both clear focus.
            editBirthdayOnFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {	showDatePickerDialog();	}
                    else { dismissDatePickerDialog(); }
                }
            };

            spinnerSalution = (Spinner)fragment.findViewById(R.id.spinner_salution);
            String[] salution = getResources().getStringArray(R.array.array_salution);
            // Items come from array_salution, and the positions 1, 2 and 3 used by
            // setCustomerDataView refer to this array.
            ArrayAdapter<String> salutionAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, R.id.textview, salution);
            spinnerSalution.setAdapter(salutionAdapter);

            spinnerSalution.setBackgroundColor(getResources().getColor(R.color.fragment_background));

            // Recolours only child views that already exist when the view is built.
            for (int i = 0; i < spinnerSalution.getChildCount(); i++) {
                View childView = spinnerSalution.getChildAt(i);
                childView.setBackgroundColor(getResources().getColor(R.color.white));
            }

            editName1 = (EditText)fragment.findViewById(R.id.edit_name1);
            editName2 = (EditText)fragment.findViewById(R.id.edit_name2);
            editStreet = (EditText)fragment.findViewById(R.id.edit_street);
            String birthdayAllowed = getString(R.string.is_birthday_allowed);
            editBirthday = (EditText)fragment.findViewById(R.id.edit_birthday);
            // With "YES" the field is shown and opens the picker on focus; with "NO" it is hidden;
            // any other value leaves the layout's visibility unchanged.
            if (birthdayAllowed.equals("YES")) {
                editBirthday.setVisibility(View.VISIBLE);
                editBirthday.setOnFocusChangeListener(editBirthdayOnFocusChangeListener);
            }
            if (birthdayAllowed.equals("NO")) {
                editBirthday.setVisibility(View.GONE);
            }

            buttonBirthday = (ImageButton)fragment.findViewById(R.id.button_birthday);
            buttonBirthday.setOnClickListener(this);

            editZip = (EditText)fragment.findViewById(R.id.edit_zip);
            editCity = (EditText)fragment.findViewById(R.id.edit_city);
            editEmail = (EditText)fragment.findViewById(R.id.edit_email);
            editMobile= (EditText)fragment.findViewById(R.id.edit_mobile);
            editTelephone = (EditText)fragment.findViewById(R.id.edit_telephone);
            editNumberPlate = (EditText)fragment.findViewById(R.id.edit_numberplate);
            editCardNo = (EditText)fragment.findViewById(R.id.edit_cardno);
            // The card number field is filled from preferences here, and setViewEnabled never
            // toggles it.
            editCardNo.setText(SharedPreference.getInstance().getPreference(".cardno").toUpperCase());

            // Locks the form until onEvent receives contact data, and refreshes the options menu
            // so save is disabled.
            setViewEnabled(false);

            setTextBoxColors();

        } catch (Resources.NotFoundException e) { e.printStackTrace(); }

        return fragment;
    }

    /**
     * Applies the same three colours to every text field, then marks required fields by adding "*"
     * to their hint, which is only a visual mark.
     */
    public void setTextBoxColors() {

        try {
            editName1.setTextColor(getResources().getColor(R.color.textbox_font));
            editName1.setBackgroundColor(getResources().getColor(R.color.textbox_background));
            editName1.setHintTextColor(getResources().getColor(R.color.textbox_hint));
            editName2.setTextColor(getResources().getColor(R.color.textbox_font));
            editName2.setBackgroundColor(getResources().getColor(R.color.textbox_background));
            editName2.setHintTextColor(getResources().getColor(R.color.textbox_hint));
            editBirthday.setTextColor(getResources().getColor(R.color.textbox_font));
            editBirthday.setBackgroundColor(getResources().getColor(R.color.textbox_background));
            editBirthday.setHintTextColor(getResources().getColor(R.color.textbox_hint));
            editStreet.setTextColor(getResources().getColor(R.color.textbox_font));
            editStreet.setBackgroundColor(getResources().getColor(R.color.textbox_background));
            editStreet.setHintTextColor(getResources().getColor(R.color.textbox_hint));
            editZip.setTextColor(getResources().getColor(R.color.textbox_font));
            editZip.setBackgroundColor(getResources().getColor(R.color.textbox_background));
            editZip.setHintTextColor(getResources().getColor(R.color.textbox_hint));
            editCity.setTextColor(getResources().getColor(R.color.textbox_font));
            editCity.setBackgroundColor(getResources().getColor(R.color.textbox_background));
            editCity.setHintTextColor(getResources().getColor(R.color.textbox_hint));
            editEmail.setTextColor(getResources().getColor(R.color.textbox_font));
            editEmail.setBackgroundColor(getResources().getColor(R.color.textbox_background));
            editEmail.setHintTextColor(getResources().getColor(R.color.textbox_hint));
            editMobile.setTextColor(getResources().getColor(R.color.textbox_font));
            editMobile.setBackgroundColor(getResources().getColor(R.color.textbox_background));
            editMobile.setHintTextColor(getResources().getColor(R.color.textbox_hint));
            editTelephone.setTextColor(getResources().getColor(R.color.textbox_font));
            editTelephone.setBackgroundColor(getResources().getColor(R.color.textbox_background));
            editTelephone.setHintTextColor(getResources().getColor(R.color.textbox_hint));
            editNumberPlate.setTextColor(getResources().getColor(R.color.textbox_font));
            editNumberPlate.setBackgroundColor(getResources().getColor(R.color.textbox_background));
            editNumberPlate.setHintTextColor(getResources().getColor(R.color.textbox_hint));
            editCardNo.setTextColor(getResources().getColor(R.color.textbox_font));
            editCardNo.setBackgroundColor(getResources().getColor(R.color.textbox_background));
            editCardNo.setHintTextColor(getResources().getColor(R.color.textbox_hint));

            // Each needs_* flag is read only when has_mandatory_fields is "YES"; for example, with
            // needs_zip "YES" the zip hint becomes the zipcode string plus "*".
            if (getString(R.string.has_mandatory_fields).equals("YES")) {
                if (getString(R.string.needs_name1).equals("YES")) {
                    editName1.setHint(getString(R.string.name1) + "*");
                }
                if (getString(R.string.needs_name2).equals("YES")) {
                    editName2.setHint(getString(R.string.name2) + "*");
                }
                if (getString(R.string.needs_birthday).equals("YES")) {
                    editBirthday.setHint(getString(R.string.birthday) + "*");
                }
                if (getString(R.string.needs_street).equals("YES")) {
                    editStreet.setHint(getString(R.string.street) + "*");
                }
                if (getString(R.string.needs_zip).equals("YES")) {
                    editZip.setHint(getString(R.string.zipcode) + "*");
                }
                if (getString(R.string.needs_email).equals("YES")) {
                    // Email keeps the hint from the layout and only appends "*"; a missing hint
                    // becomes just "*".
                    CharSequence emailHint = editEmail.getHint();
                    editEmail.setHint((emailHint != null ? emailHint : "") + "*");
                }
                if (getString(R.string.needs_city).equals("YES")) {
                    editCity.setHint(getString(R.string.city) + "*");
                }
                if (getString(R.string.needs_mobile).equals("YES")) {
                    editMobile.setHint(getString(R.string.mobile) + "*");
                }
                if (getString(R.string.needs_telephone).equals("YES")) {
                    editTelephone.setHint(getString(R.string.telephone) + "*");
                }
                if (getString(R.string.needs_numberplate).equals("YES")) {
                    editNumberPlate.setHint(getString(R.string.numberplate) + "*");
                }
            }
        } catch (Resources.NotFoundException e) { e.printStackTrace(); }
    }

    @Override
    public void onClick(View view) {

        try {
            switch (view.getId()) {
                case R.id.button_birthday:
                    // The button opens the picker only when birthdays are allowed; setViewEnabled
                    // also disables it while the form is locked.
                    if (getString(R.string.is_birthday_allowed).equals("YES")) { showDatePickerDialog(); }
                    break;
                default: break;
            }

        }  catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        try {
            menuInflater.inflate(R.menu.menu_fragment_customerdata, menu);
            // setViewEnabled calls supportInvalidateOptionsMenu, so this reruns and the save item
            // follows every change of itemsEnabled.
            menu.findItem(R.id.action_save).setEnabled(itemsEnabled);

        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            int id = item.getItemId();

            // Save runs only when the form is editable and a salutation code is chosen; otherwise
            // the click is still consumed by returning true.
            if (id == R.id.action_save) {
                if (itemsEnabled) {
                    String salutionString = getSelectedSalution();
                    if (!salutionString.equals("")) {
                        // Saving continues inside getNeedToShowPP, either directly or after the
                        // policy dialog is accepted.
                        getNeedToShowPP();
                    }
                }
                return true;
            }
            return super.onOptionsItemSelected(item);
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    private void enterPassword() {

        try {
            EnterPasswordDialogFragment dialogFragment = new EnterPasswordDialogFragment();

            dialogFragment.setOnPasswordEnteredListener(new EnterPasswordDialogFragment.OnPasswordEnteredListener() {
                @Override
                public void onPasswordEntered(String password) {

                    if (password.isEmpty()) {

                    }
                }
            });

            dialogFragment.show(getFragmentManager(), dialogFragment.getClass().getSimpleName());
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Collects the trimmed field values, converts the birthday to the server format and posts
     * them; the result comes back as SetContactInfoResponseReceivedEvent in onEvent.
     */
    private void saveCustomerData() {

        try {
            String salution, name1, name2, birthday, street, zip, city, email, telephone, mobile, numberPlate;
            // Defaults to now, which is also the birthday sent when is_birthday_allowed is neither
            // "YES" nor "NO".
            Date date = new Date();

            salution = getSelectedSalution();
            name1 = editName1.getText().toString().trim();
            name2 = editName2.getText().toString().trim();
            String birthdayAllowed = getString(R.string.is_birthday_allowed);
            if (birthdayAllowed.equals("YES")) {
                String dateString = editBirthday.getText().toString().trim();
                // Turns the displayed form into the sent one; for example "07.03.1985" is parsed
                // here and becomes "1985-03-07" below.
                date = DateUtils.getInstance().getDate(dateString, "dd.MM.yyyy");
            }
            if (birthdayAllowed.equals("NO")) {
                date = new Date();
            }
            birthday = DateUtils.getInstance().getDateString(date, "yyyy-MM-dd");
            street = editStreet.getText().toString().trim();
            zip = editZip.getText().toString().trim();
            city = editCity.getText().toString().trim();
            email = editEmail.getText().toString().trim();
            mobile = editMobile.getText().toString().trim();
            telephone = editTelephone.getText().toString().trim();
            numberPlate = editNumberPlate.getText().toString().trim();

            // Fields go into the constructor in this order, with telephone before mobile and four
            // empty strings before the number plate.
            CardContactInfo cardContactInfo = new CardContactInfo(salution, name1, name2, birthday, street, zip, city, email, telephone, mobile, "", "", "", "", numberPlate);
            EventBus.getDefault().post(new Event.RequestSetContactInfoEvent(cardContactInfo));
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Returns the code of the selected spinner label, F, M or C, as setCustomerDataView reads it
     * back. It returns "" when nothing matches, and "C" only when an exception occurs, e.g. no
     * selected item.
     */
    private String getSelectedSalution() {

        try {
            String salution = (String)spinnerSalution.getSelectedItem();

            // Labels are compared in the order mister, misses, company, each result falling back
            // to the previous one, so for example the misses label yields "F" and any unknown
            // label yields "".
            String salutionM = salution.equals(getString(R.string.mister)) ? "M" : "";
            String salutionF = salution.equals(getString(R.string.misses)) ? "F" : salutionM;

            return salution.equals(getString(R.string.company)) ? "C" : salutionF;

        } catch (Exception e) {
            e.printStackTrace();
            return "C";
        }
    }

    private void showDatePickerDialog() {

        try {
            // Starts at today unless the field already holds a dd.MM.yyyy date, which the picker
            // then opens on.
            Calendar newCalendar = Calendar.getInstance();

            String stringFromDate = editBirthday.getEditableText().toString().trim();

            if (!stringFromDate.isEmpty()) {
                Date dateFromString = DateUtils.getInstance().getDate(stringFromDate, "dd.MM.yyyy");
                newCalendar.setTime(dateFromString);
            }

            datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                    Calendar newDate = Calendar.getInstance();
                    // Calendar and DatePicker both count months from 0, so year 1985, month 2, day
                    // 7 is written as "07.03.1985".
                    newDate.set(year, month, day);

                    editBirthday.setText(DateUtils.getInstance().getDateString(newDate.getTime(), "dd.MM.yyyy"));
                    // Clearing focus fires the focus listener, which dismisses the dialog and
                    // leaves the field ready to open it again.
                    editBirthday.clearFocus();
                }

            }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

            // the dialog itself handles the positive button so the picked date is reported
            datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), datePickerDialog);
            // Cancel closes the dialog and drops focus, so the next tap on the field opens a fresh
            // picker.
            datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    dialogInterface.dismiss();
                    editBirthday.clearFocus();
                }
            });

            datePickerDialog.setTitle(R.string.birthday);
            datePickerDialog.show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void dismissDatePickerDialog() {

        try {
            // The dialog exists only after showDatePickerDialog has run once, hence the null
            // check.
            if (datePickerDialog != null) {
                datePickerDialog.dismiss();
            }
            editBirthday.clearFocus();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Single place that locks or unlocks the form: it stores the flag, toggles each input and the
     * birthday button, and refreshes the save menu item.
     */
    private void setViewEnabled(boolean enabled) {

        try {
            itemsEnabled = enabled;
            spinnerSalution.setEnabled(enabled);
            editName1.setEnabled(enabled);
            editName2.setEnabled(enabled);
            editStreet.setEnabled(enabled);
            editBirthday.setEnabled(enabled);
            editZip.setEnabled(enabled);
            editCity.setEnabled(enabled);
            editEmail.setEnabled(enabled);
            editMobile.setEnabled(enabled);
            editTelephone.setEnabled(enabled);
            editNumberPlate.setEnabled(enabled);
            buttonBirthday.setEnabled(enabled);

            if (enabled) {
                // Removing the listener while locked stops a focus change on the field from
                // opening the picker.
                editBirthday.setOnFocusChangeListener(editBirthdayOnFocusChangeListener);
            } else {
                editBirthday.setOnFocusChangeListener(null);
            }

            getActivity().supportInvalidateOptionsMenu();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Clears every field first, so a disabled card leaves the form empty; otherwise it fills the
     * fields from the response.
     */
    private void setCustomerDataView(CardContactInfo cardContactInfo) {

        try {
            if (cardContactInfo.getCardDisabled().equals("1")) {
                // A card marked "1" forces the locked state before setViewEnabled runs below.
                itemsEnabled = false;
            }

            editName1.setText("");
            editName2.setText("");
            editStreet.setText("");
            editBirthday.setText("");
            editZip.setText("");
            editCity.setText("");
            editEmail.setText("");
            editMobile.setText("");
            editTelephone.setText("");
            editNumberPlate.setText("");

            setViewEnabled(itemsEnabled);

            if (cardContactInfo.getCardDisabled().equals("1")) {
                // For a disabled card no data is shown and the event is posted for other
                // subscribers to react to.
                EventBus.getDefault().post(new Event.CustomerCardIsDisabledEvent());
            } else {
                // Codes F, M and C select positions 1, 2 and 3; any other code leaves the current
                // selection in place.
                if (cardContactInfo.getSalution().equals("F")) {	spinnerSalution.setSelection(1);	}
                if (cardContactInfo.getSalution().equals("M")) {	spinnerSalution.setSelection(2);	}
                if (cardContactInfo.getSalution().equals("C")) {	spinnerSalution.setSelection(3);	}

                editName1.setText(cardContactInfo.getName1());
                editName2.setText(cardContactInfo.getName2());
                editStreet.setText(cardContactInfo.getStreet());
                // The server sends yyyy-MM-dd and the field shows dd.MM.yyyy, the form
                // saveCustomerData parses back.
                Date date = DateUtils.getInstance().getDate(cardContactInfo.getBirthday(), "yyyy-MM-dd");
                editBirthday.setText(DateUtils.getInstance().getDateString(date, "dd.MM.yyyy"));
                editZip.setText(cardContactInfo.getZipCode());
                editCity.setText(cardContactInfo.getCity());
                editEmail.setText(cardContactInfo.getEmail());
                editMobile.setText(cardContactInfo.getMobile());
                editTelephone.setText(cardContactInfo.getPhone());
                editNumberPlate.setText(cardContactInfo.getNumberPlate());
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Decides whether the policy must be accepted before saving, by comparing the version last
     * stored from the server with the last accepted one.
     */
    public void getNeedToShowPP() {

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());

        final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        final String thisPPText = getString(R.string.PP_hint);
        final String lastOkVersion = sharedPreferences.getString("LAST_OK_PP", "");
        final String ppVersion = sharedPreferences.getString("PP_VERSION", "");
        // For example PP_VERSION "3" and LAST_OK_PP "2" show the dialog; equal values, including
        // both empty before any policy answer, save straight away.
        boolean showPP = !ppVersion.equals(lastOkVersion);

        if (showPP) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View dialogView = layoutInflater.inflate(R.layout.dialogfragment_conditions, null);

            TextView editText = (TextView) dialogView.findViewById(R.id.edit_confirminfo);
            editText.setText(thisPPText);

            final Button buttonAccept = (Button) dialogView.findViewById(R.id.button_accept);

            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                    getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);

            // The title shows the policy menu label together with the version that would be
            // accepted.
            alertDialogBuilder.setTitle(getString(R.string.menu_policy) + ", Version: " + ppVersion);

            alertDialogBuilder.setView(dialogView);

            final android.app.AlertDialog alert = alertDialogBuilder.create();

            buttonAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Storing the shown version as accepted makes later saves skip the dialog
                    // until the server reports a different version.
                    preferencesEditor.putString("LAST_OK_PP", ppVersion);
                    preferencesEditor.apply();
                    // Saving happens only through accept; the dialog is dismissed after the save
                    // request has been posted.
                    saveCustomerData();
                    alert.dismiss();
                }
            });

            Button buttonDeny = (Button) dialogView.findViewById(R.id.button_deny);
            buttonDeny.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            alert.show();
        } else {
            saveCustomerData();
        }
    }

    /**
     * EventBus calls this for every posted event because the parameter is Object, so each branch
     * checks the type; only Resources.NotFoundException is caught.
     */
    @SuppressWarnings("unused")
    public void onEvent(Object object) {

        try {
            if (object instanceof Event.GetContactInfoResponseReceivedEvent) {
                // A null payload means no usable contact info, so the form stays locked and an
                // alert is shown.
                CardContactInfo cardContactInfo = ((Event.GetContactInfoResponseReceivedEvent)object).data;

                if (cardContactInfo != null) {
                    setCustomerDataView(cardContactInfo);
                    // Enables the form after setCustomerDataView has run, unless the card is disabled.
                    setViewEnabled(!"1".equals(cardContactInfo.getCardDisabled()));
                } else {
                    AppMsg.makeText(getActivity(), R.string.msg_could_not_load_customer_data, AppMsg.STYLE_ALERT).show();
                    setViewEnabled(false);
                }
            }

            if (object instanceof Event.GetCurrentPPResult) {
                PPInfo data = ((Event.GetCurrentPPResult) object).data;

                // Only an "OK" answer updates the preferences, so after a failed request the last
                // stored versions stay in use.
                if ((data != null) && (data.getErrorCode() != null) && (data.getErrorCode().equals("OK"))) {
                    SharedPreferences sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());

                    final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
                    preferencesEditor.putString("PP_GEN", data.getPolicyGen());
                    preferencesEditor.putString("PP_VERSION", data.getVersion());
                    // "True" marks the current version as already accepted, so no dialog appears;
                    // any other value clears LAST_OK_PP, which asks again on the next save.
                    if (data.getIsOkay().equals("True"))
                        preferencesEditor.putString("LAST_OK_PP", data.getVersion());
                    else preferencesEditor.putString("LAST_OK_PP", "");
                    preferencesEditor.apply();
                }
            }

            if (object instanceof Event.SetContactInfoResponseReceivedEvent) {
                CardInfoResult data = ((Event.SetContactInfoResponseReceivedEvent)object).data;

                // Only "OK" counts as saved, the password error code gets its own message, and
                // every other outcome, null included, shows the generic failure.
                if ((data != null) && (data.getErrorCode() != null) && (data.getErrorCode().equals("OK"))) {
                    SharedPreference.getInstance().savePreference("xxx",
                            SharedPreference.getInstance().getPreference("1.0"));
                    AppMsg.makeText(getActivity(), R.string.msg_save_customer_data_successful, AppMsg.STYLE_INFO).show();
                } else {
                    if ((data != null) && (data.getErrorCode() != null) && (data.getErrorCode().equals("ERROR_CURRENT_PASSWORD_INCORRECT"))) {
                        AppMsg.makeText(getActivity(), R.string.msg_wrong_password, AppMsg.STYLE_ALERT).show();
                    } else{
                        AppMsg.makeText(getActivity(), R.string.msg_could_not_save_customer_data, AppMsg.STYLE_ALERT).show();
                    }
                }
            }

            if (object instanceof Event.SetContactPasswordResponseReceivedEvent) {
                CardInfoResult data = ((Event.SetContactPasswordResponseReceivedEvent)object).data;

                // Any result other than "OK", including a null payload, is reported as a failed
                // password change.
                if ((data != null) && (data.getErrorCode() != null) && (data.getErrorCode().equals("OK"))) {
                    AppMsg.makeText(getActivity(), R.string.msg_changed_password_successfully, AppMsg.STYLE_INFO).show();
                } else {
                    AppMsg.makeText(getActivity(), R.string.msg_change_password_failed, AppMsg.STYLE_ALERT).show();
                }
            }
        } catch (Resources.NotFoundException e) { e.printStackTrace(); }
    }

    /**
     * Shows a message naming the given fragment and method, with one OK button that closes it.
     */
    private void showErrorBox(String fragment, String method){

        new AlertDialog.Builder(getActivity())
                .setMessage("Fehler in Fragment: " + fragment + " in Methode: " + method)
                .setPositiveButton(getString(R.string.ok),
                        dialogClickListener).show();
    }
}
