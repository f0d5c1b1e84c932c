package de.alvitix.codebase.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalItem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import de.alvitix.codebase.R;
import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.api.ContactPaymentInfo;
import de.alvitix.codebase.model.api.ContactPaymentResult;
import de.alvitix.codebase.prefs.SharedPreference;
import de.alvitix.codebase.utils.DeviceUtils;
import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for charging your credit card
 */
public class ChargeCardFragment extends Fragment implements View.OnClickListener {

    /**
     * Defining a request code to be used one can handle different results at the call
     * of startActivityForResult.-
     */
    private static final int PAYPAL_REQUEST_CODE = 123;
    private static final PayPalConfiguration config = new PayPalConfiguration().environment("sandbox");
    private TextView infoCharge;
    private Button payWithPayPal;
    private RadioButton chargeLevel01;
    private RadioButton chargeLevel02;
    private RadioButton chargeLevel03;
    private RadioButton chargeLevel04;
    private RadioButton chargeLevel05;
    private BigDecimal AmountSend, TaxesSend;
    private String MethodSend;
    Map<Integer, RadioButton> radioButtonIntegerMap = new HashMap<Integer, RadioButton>();
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int which) {
        }
    };

    /**
     * OnClickMethod
     * @param v View
     */
    @Override
    public void onClick(final View v) {

        try {
            if (v.getId() == R.id.button_paypal) {

                Boolean bLevelPicked = false;
                Integer ValuePicked = 0;

                // --- Check, if radiobutton has been picked
                // --- Integer-Value being connected to it will be saved for this check!
                for (int i = 0; i < radioButtonIntegerMap.size(); i++) {

                    if (radioButtonIntegerMap.get(i).isChecked()) {
                        bLevelPicked = true;
                        ValuePicked = i;
                    }
                }

                // --- If ok, then ok!
                if (bLevelPicked) {

                    // --- Check, if queue is filled, too
                    // --- Not allowed to make a second payment via PayPal!
                    if (isQueueEmpty()) {
                        // --- Calling PayPal
                        getPayment(ValuePicked);
                    }

                    // --- If queue is filled, inform user. That is not allowed!
                    if (!isQueueEmpty()) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.info);
                        builder.setMessage(getString(R.string.queue_not_empty));
                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        return;
                                    }
                                });
                        builder.show();
                    }
                }

                // --- If false, ask for a selected new value, then!
                if (!bLevelPicked) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.info);
                    builder.setMessage(getString(R.string.error_no_level_picked));
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    return;
                                }
                            });
                    builder.show();
                }
            }
        } catch (Exception e) {
            Log.d("error", "Error in OnClick " + e.getMessage());
        }
    }

    /**
     * Is Queue Empty?
     * @return boolean
     */
    private boolean isQueueEmpty() {

        try {
            // --- Checks the stored queue value
            return SharedPreference.getInstance().getPreference(".savedforlater").isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // --- Otherwise false to stop payment-process
        return false;
    }

    /**
     * OnCreate
     * @param savedInstanceState - saved Bundle
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            EventBus.getDefault().register(this);
            setRetainInstance(true);
            setHasOptionsMenu(true);
            // --- Defining PayPalConfig Object to be run on environment of PayPal
            config.clientId(getString(R.string.paypal_client_id));
            // --- Creating an Intent to call PayPal Service with our given parameters
            Intent intent = new Intent(getActivity(), PayPalService.class);
            // --- Adding the defined config to the Intent
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
            // --- Service is started with identified Intent
            getActivity().startService(intent);
        } catch (Exception e) {
            Log.d("Error", "Error in OnCreate" + e.getMessage());
        }
    }

    /**
     * OnDestroy
     */
    @Override
    public void onDestroy() {

        try {
            super.onDestroy();
            EventBus.getDefault().unregister(this);
            getActivity().stopService(new Intent(getActivity(), PayPalService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OnEvent, catching response from webServer
     * used only to confirm that PayPal-Call was successful
     * @param response - used Object
     */
    @SuppressWarnings("EventBusJavaRules")
    public void onEvent(final Object response) {

        try {
            // --- If we have successfully responded to webserver
            if (response instanceof Event.SetContactPaymentResponseReceivedEvent) {

                ContactPaymentResult data = ((Event.SetContactPaymentResponseReceivedEvent) response).data;

                // --- Show errorbox
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.info);

                // --- If data != null, and errorcode == ok,
                // --- queue can be safely emptied
                if (data != null && data.getErrorCode() != null && data.getErrorCode().equals("OK")) {

                    SharedPreference.getInstance().savePreference(".savedforlater", "");
                    // --- Inform user payment was registered
                    builder.setMessage(getString(R.string.payment_successful));
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    return;
                                }
                            });
                    builder.show();

                } else {

                    // --- If webserver isn't there for real, than errorcode won't be ok!
                    // --- Queue stays filled, inform user payment was registered
                    builder.setMessage(getString(R.string.payment_ok_no_webservice));
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    return;
                                }
                            });
                    builder.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OnCreateView
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cardcharge, container, false);
        try {
            final MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setActionBarTitles(ChargeCardFragment.class.getSimpleName(),
                    getString(R.string.fragment_chargecard_title), null);

            infoCharge = (TextView) view.findViewById(R.id.text_charginginfo);
            payWithPayPal = (Button) view.findViewById(R.id.button_paypal);
            payWithPayPal.setOnClickListener(this);

            chargeLevel01 = (RadioButton) view.findViewById(R.id.chargelevel01);
            chargeLevel02 = (RadioButton) view.findViewById(R.id.chargelevel02);
            chargeLevel03 = (RadioButton) view.findViewById(R.id.chargelevel03);
            chargeLevel04 = (RadioButton) view.findViewById(R.id.chargelevel04);
            chargeLevel05 = (RadioButton) view.findViewById(R.id.chargelevel05);

            // --- We will need a loop and in order to have it, we will put all
            // --- radioButtons in a map, where our integer values have connected with them
            radioButtonIntegerMap.put(0, chargeLevel01);
            radioButtonIntegerMap.put(1, chargeLevel02);
            radioButtonIntegerMap.put(2, chargeLevel03);
            radioButtonIntegerMap.put(3, chargeLevel04);
            radioButtonIntegerMap.put(4, chargeLevel05);
            // --- Apply the values to the RadioButton
            fillRadioButtons();
        } catch (Exception e) {
            Log.d("Error", "Error in OnCreateView" + e.getMessage());
        }
        return view;
    }

    /**
     * Loop, filling up radioButtons with informations in an array
     */
    public void fillRadioButtons() {

        try {
            String[] payArray = getResources().getStringArray(R.array.charge_array);

            for (int i = 0; i < payArray.length; i++) {
                String got = payArray[i];
                // --- Funny thing, i-values are saved in the same order as our radiobuttons
                // --- Loop itself makes sure to put the values in the array into the right radiobutton
                radioButtonIntegerMap.get(i).setText(got);
                // --- ... and finally make radioButton to be visible, too!
                radioButtonIntegerMap.get(i).setVisibility(RadioButton.VISIBLE);
            }
        } catch (Exception e) {
            Log.d("Error", "Error in fillRadioButtons" + e.getMessage());
        }
    }

    /**
     * This method gets, as value the identified number of the button being pressed
     * Has been put to gain a bit of clarity and to save some unnecessary code writing
     * @param ValuePicked is what has been picked by user to be charged to credit card
     */
    private void getPayment(final Integer ValuePicked) {

        try {

            // --- Get from button text the selected value
            Double PayValue = new Double(radioButtonIntegerMap.get(ValuePicked).getText().toString());
            // --- Start PayPal-Taxes calculation
            Double PayTaxes = new Double(0.00);

            // --- Get suitable ways of tax-calculation from resources
            String FeeMethod = getString(R.string.fee_method);
            if (FeeMethod.equals("FIXED")) {
                PayTaxes = new Double(getString(R.string.fixed_fee));
            }
            if (FeeMethod.equals("BALANCED")) {
                Double AddVal = new Double(getString(R.string.fixed_fee_paypal)) + PayValue;
                Double Percent = new Double(getString(R.string.percentage_fee_paypal));
                // --- Formula is - (Money sent + fixed fee) / percentage - Money sent
                PayTaxes = ((AddVal) / Percent) - PayValue;
            }
            if (FeeMethod.equals("NONE")) {
                PayTaxes = new Double(0.00);
            }

            // --- Amount with two decimals, like the fee
            BigDecimal bdItem = new BigDecimal(PayValue).setScale(2, RoundingMode.HALF_UP);
            // --- And correct RoundingMode - HALF_UP is mathematically correct
            BigDecimal bdTaxes = new BigDecimal(PayTaxes).setScale(2, RoundingMode.HALF_UP);

            // --- Creating PayPal-Objects to give PayPal values being paid
            PayPalItem[] items = {
                    new PayPalItem(getString(R.string.charge_article_name), 1, bdItem,
                            getString(R.string.pay_currency), "1"),
                    new PayPalItem(getString(R.string.fee_text), 1, bdTaxes,
                            getString(R.string.pay_currency), "2")
            };

            // --- How much money to pay?
            // --- First number + second number
            Double Sum = PayValue+PayTaxes;
            // --- At this thing also can be seen that even if values are returned as double
            // --- Always ensure its correct scaling by using BigDecimal with RoundingMode
            // --- For amounts of figures being payed by card - HALF_UP is correct!
            BigDecimal amount = new BigDecimal(Sum).setScale(2, RoundingMode.HALF_UP);

            // --- Finish building invoice
            PayPalPayment payment = new PayPalPayment(amount, getString(R.string.pay_currency),
                    getString(R.string.fragment_chargecard_title), PayPalPayment.PAYMENT_INTENT_SALE);

            payment.items(items);
            // --- Creating Intent, which will be used to call PayPal-Service
            Intent intent = new Intent(getActivity(), PaymentActivity.class);
            // --- Put information about PayPal-Configuration
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
            // --- Putting invoice data into Intent
            intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);

            // --- Give the values being paid by PayPal to global variables
            // --- for later webSending-use
            AmountSend = bdItem;
            TaxesSend = bdTaxes;
            MethodSend = "PayPal";

            startActivityForResult(intent, PAYPAL_REQUEST_CODE);
        } catch (Exception e) {
            Log.d("Error", "Error in getPayment" + e.getMessage());
        }
    }

    /**
     * OnActivityResult, get data from PayPal-Activity
     * @param requestCode {@link #PAYPAL_REQUEST_CODE}
     * @param resultCode RESULT_OK, RESULT_CANCELED, PaymentActivity.RESULT_EXTRAS_INVALID
     * @param data PaymentConfirmation
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(final int requestCode,final int resultCode,final Intent data) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(R.string.info);

            // --- If the result is from our PayPal SDK dialog
            if (requestCode == PAYPAL_REQUEST_CODE) {
                // --- If the result is OK
                // --- i.e. user has paid without errors
                if (resultCode == Activity.RESULT_OK) {
                    // --- Get parcelable PayPal-Confirmation Object from result
                    PaymentConfirmation confirmation = data.getParcelableExtra(
                            PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                    // --- Save preferences
                    SharedPreference.getInstance().savePreference(".savedforlater",
                            AmountSend + ";" + TaxesSend + ";" + MethodSend);
                    // --- If confirmation is not null
                    if (confirmation != null) {
                        sendToWebService();
                    }
                    // --- If user cancelled payment process
                    // --- No queue-filling!
                } else if (resultCode == Activity.RESULT_CANCELED) {

                    builder.setMessage(getString(R.string.error_payment_cancelled));
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    return;
                                }
                            });
                    builder.show();

                    // --- Added as counter to give a counter to
                    // --- PaymentActivity.RESULT_EXTRAS_INVALID!
                } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {

                    builder.setMessage(getString(R.string.unknown_error));
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    return;
                                }
                            });
                    builder.show();
                }
            }
        } catch (Exception e) {
            Log.d("Error", "Error in OnActivityResult" + e.getMessage());
        }
    }

    /**
     * Sending data to Webservice
     */
    private void sendToWebService() {

        try {

            // --- Check, if network is currently connected
            if (!DeviceUtils.isNetworkAvailable()) {
                noConnection();
            } else {

                ContactPaymentInfo payments = new ContactPaymentInfo(AmountSend.toString(),
                        TaxesSend.toString(), MethodSend);
                EventBus.getDefault().post(new Event.RequestSetContactPaymentEvent(payments));
            }
        } catch (Exception e){
            // --- Send Errorbox here
            Log.d("Error", "Error in sendToWebservice" + e.getMessage());

            // --- Show errorbox
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.info);

            // --- Inform user payment was registered, though webserver isn't available
            builder.setMessage(getString(R.string.payment_ok_no_webservice));
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                final DialogInterface dialog,
                                final int id) {
                            return;
                        }
                    });
            builder.show();
        }
    }

    /**
     * Inform, when there is no Connection for sending data to WebService
     * Data, when there is no connection, will be hold in saved Preferences until there is connection
     */
    @SuppressWarnings("deprecation")
    private void noConnection() {
        // --- Inform user there is no connection and data will be sent later
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.info);
        // --- Inform user payment was registered
        builder.setMessage(getString(R.string.payment_ok_no_webservice));
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            final DialogInterface dialog,
                            final int id) {
                        return;
                    }
                });
        builder.show();
    }

    /**
     * Displaying an Alertbox when error has occured during Callback
     * @param strFragment - Fragment an error occured in
     * @param strMethod - Method an error occured in
     */
    @SuppressWarnings("deprecation")
    private void showErrorBox(String strFragment,String strMethod) {

        // --- Output box so that someone watching demonstration can understand wherein error occurred
        new AlertDialog.Builder(getActivity()).setMessage("Fehler in Fragment: " +
                strFragment + " in Methode: " +strMethod)
                .setPositiveButton(getString(R.string.ok), dialogClickListener).show();
    }
}
