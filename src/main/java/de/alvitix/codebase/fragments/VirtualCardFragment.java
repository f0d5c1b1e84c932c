/*
 * Shows a loyalty card screen: a QR code, the card number from preferences, the account balance
 * with its date and points, and a notice listing contact fields that are still empty. The fragment
 * reaches the rest of the app only through the default EventBus: it posts request events for the
 * push token, QR bitmap, balance and contact info, and onEvent receives the answers and updates
 * the views. Registration in onCreate is paired with unregistering in onDestroy, and because the
 * instance is retained, onCreateView rebuilds the views without repeating that pairing. While
 * resumed, the window is forced to full brightness, and onPause gives control back to the user
 * setting.
 */
package de.alvitix.codebase.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import de.alvitix.codebase.R;
import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.logging.L;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.api.CardBalanceInfo;
import de.alvitix.codebase.model.api.CardContactInfo;
import de.alvitix.codebase.prefs.SharedPreference;
import de.alvitix.codebase.utils.DateUtils;
import de.alvitix.codebase.utils.DicoUtils;
import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class VirtualCardFragment extends Fragment {

    /**
     * Comma-separated names of required contact fields that are empty, rebuilt from scratch on
     * every contact info response in onEvent.
     */
    private String missingText;

    private TextView textDate;
    private TextView textBalance;
    private TextView textCardNo;
    private TextView missingDataInfo;
    private TextView textPointsLabel;
    private TextView textPointsValue;
    private ImageButton buttonRefresh;
    private ImageView image;
    /**
     * Balance text and date read from preferences in onCreate and put into the views by
     * onCreateView; onEvent writes newer values only to the views, so a recreated view shows these
     * cached strings until the next response arrives.
     */
    private String accountBalance;
    private String accountBalanceDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Registered here rather than in onCreateView, so the retained instance receives each
            // response once; the matching unregister is in onDestroy.
            EventBus.getDefault().register(this);

            // Retaining the instance keeps fields such as the cached balance across configuration
            // changes, so onCreate and onDestroy run once while onCreateView runs for every new
            // view.
            setRetainInstance(true);
            setHasOptionsMenu(true);

            // An absent or empty balance shows the na string with an empty date; the stored date
            // is read only when a balance exists.
            accountBalance = SharedPreference.getInstance().getPreference(".balance");
            if (accountBalance == null || accountBalance.isEmpty()) {
                accountBalance = getString(R.string.na);
                accountBalanceDate = "";
            } else {
                accountBalanceDate = SharedPreference.getInstance().getPreference(".balancedate");
            }

            // When no token is available yet, no push token request is posted here.
            String token = FirebaseInstanceId.getInstance().getToken();
            if (token != null) {
                EventBus.getDefault().post(new Event.RequestSetPushTokenEvent(token));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        try {
            super.onResume();

            // onResume follows onCreateView, which assigns image. It stays hidden while the notice
            // of missing mandatory fields shows.
            image.setVisibility(missingDataInfo.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            // Both requests are answered asynchronously through onEvent, which sets the QR bitmap
            // and the balance views.
            EventBus.getDefault().post(new Event.RequestQrCodeBitmapEvent(DicoUtils.getQrCodeInformation()));
            EventBus.getDefault().post(new Event.RequestGetContactBalanceEvent());

            // 1.0f asks the window for full brightness, overriding the user setting while the
            // fragment is resumed.
            setBrightness(1.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // A negative screenBrightness makes the window use the user's own brightness again.
            setBrightness(-1f);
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

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_virtualcard, container, false); // Inflate the layout for this fragment
        try {
            ((MainActivity) getActivity()).setActionBarTitles(VirtualCardFragment.class.getSimpleName(), getString(R.string.fragment_virtualcard_title), null);

            textDate = (TextView) rootView.findViewById(R.id.text_date);
            // Shows the cached values from onCreate first; the balance request posted in onResume
            // replaces them.
            textDate.setText(accountBalanceDate);
            textBalance = (TextView) rootView.findViewById(R.id.text_value_balance);
            TextView textBalanceLabel = (TextView) rootView.findViewById(R.id.text_label_balance);
            textBalance.setText(accountBalance);
            missingDataInfo = (TextView) rootView.findViewById(R.id.missingdatainfo);
            textPointsLabel = (TextView) rootView.findViewById(R.id.text_label_points_main);
            textPointsValue = (TextView) rootView.findViewById(R.id.text_value_points_main);
            textCardNo = (TextView) rootView.findViewById(R.id.text_value_cardno_main);
            TextView textCardNoLabel = (TextView) rootView.findViewById(R.id.text_label_cardno_main);
            // The stored card number must be non-null, since toUpperCase on null would throw out
            // of onCreateView.
            String cardNo = SharedPreference.getInstance().getPreference(".cardno").toUpperCase();
            textCardNo.setText(cardNo);

            buttonRefresh = (ImageButton) rootView.findViewById(R.id.button_refresh);
            // This button refreshes only the balance, while the menu refresh action also requests
            // a new QR bitmap.
            buttonRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new Event.RequestGetContactBalanceEvent());
                }
            });

            image = (ImageView) rootView.findViewById(R.id.image);

            textDate.setTextColor(getResources().getColor(R.color.fragment_font));
            textBalanceLabel.setTextColor(getResources().getColor(R.color.fragment_font));
            textBalance.setTextColor(getResources().getColor(R.color.fragment_font));

            textCardNoLabel.setTextColor(getResources().getColor(R.color.fragment_font));
            textCardNo.setTextColor(getResources().getColor(R.color.fragment_font));
            missingDataInfo.setTextColor(getResources().getColor(R.color.fragment_font));
            textPointsValue.setTextColor(getResources().getColor(R.color.fragment_font));
            textPointsLabel.setTextColor(getResources().getColor(R.color.fragment_font));

            // The resource flag is compared case-sensitively with YES; only then is contact info
            // requested, and its response drives the missing-data notice and the QR image
            // visibility.
            if (getString(R.string.has_mandatory_fields).equals("YES")) {
                EventBus.getDefault().post(new Event.RequestGetContactInfoEvent());
            }

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.menu_fragment_virtualcard, menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Returning true marks the refresh item as handled; other items go to the default
            // handling, and an exception reports the item as not handled.
            if (item.getItemId() == R.id.action_refresh) {
                EventBus.getDefault().post(new Event.RequestQrCodeBitmapEvent(DicoUtils.getQrCodeInformation()));
                EventBus.getDefault().post(new Event.RequestGetContactBalanceEvent());
                return true;
            }
            return super.onOptionsItemSelected(item);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Changes the host activity's window attributes; with no attached activity, getActivity
     * returns null and the resulting exception is printed and ignored.
     */
    private void setBrightness(float value) {
        try {
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.screenBrightness = value;
            getActivity().getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isOnline() {
        try {
            Socket socket = new Socket();
            InetSocketAddress address = new InetSocketAddress("8.8.8.8", 53);
            try {
                socket.connect(address, 1500);
            } catch (IOException e) {
                e.printStackTrace();
                socket.close();
                return false;
            }
            socket.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    /**
     * EventBus delivers every posted event here because the parameter type is Object, so each
     * branch filters with instanceof; an exception in any branch is printed and ends handling of
     * that event. The L.d call writes nothing, since L keeps only error level.
     */
    public void onEvent(Object event) {
        try {
            L.d("onEvent " + event.getClass().getName());

            if (event instanceof Event.QrCodeBitmapCreatedEvent) {
                Bitmap qrcodebitmap = ((Event.QrCodeBitmapCreatedEvent) event).bitmap;
                image.setImageBitmap(qrcodebitmap);
            }

            if (event instanceof Event.GetContactBalanceResponseReceivedEvent) {
                CardBalanceInfo info = ((Event.GetContactBalanceResponseReceivedEvent) event).data;
                // A missing balance or date clears the date and shows na, leaving points as they
                // were.
                if (info == null || info.getBalance() == null || info.getBalanceDate() == null) {
                    textDate.setText("");
                    textBalance.setText(R.string.na);
                } else {
                    try {
                        // Example: balance "12.5" parses to 12.5 and is shown as 12.50 followed by
                        // the euro string; String.format uses the default locale, so a German
                        // locale prints 12,50. A non-numeric balance clears date and balance text
                        // but keeps points.
                        Double balance = Double.parseDouble(info.getBalance());
                        textDate.setText(getString(R.string.balance_from) + " "
                                + DateUtils.getInstance().getDateString(info.getBalanceDate(), "dd.MM.yy HH:mm:ss"));
                        textBalance.setText(String.format("%.2f", balance) + getString(R.string.euro));
                        textPointsValue.setText(info.getPoints());

                    } catch (NumberFormatException e) {
                        textDate.setText("");
                        textBalance.setText("");
                    }
                }
            }

            if (event instanceof Event.GetContactInfoResponseReceivedEvent) {
                CardContactInfo info = ((Event.GetContactInfoResponseReceivedEvent) event).data;
                // Each check below appends a field name plus ", " when its needs_ flag is YES and
                // the value is empty; the getters must return non-null, otherwise the outer catch
                // ends handling and leaves the views unchanged.
                if (info != null) {
                    missingText = "";

                    if (getString(R.string.needs_salutation).equals("YES") && info.getSalution().equals(""))
                    {
                        missingText += getString(R.string.salution);
                        missingText += ", ";
                    }
                    if (getString(R.string.needs_name1).equals("YES") && info.getName1().equals(""))
                    {
                        missingText += getString(R.string.name1);
                        missingText += ", ";
                    }
                    if (getString(R.string.needs_name2).equals("YES") && info.getName2().equals(""))
                    {
                        missingText += getString(R.string.name2);
                        missingText += ", ";
                    }
                    if (getString(R.string.needs_birthday).equals("YES") && info.getBirthday().equals(""))
                    {
                        missingText += getString(R.string.birthday);
                        missingText += ", ";
                    }
                    if (getString(R.string.needs_street).equals("YES") && info.getStreet().equals(""))
                    {
                        missingText += getString(R.string.street);
                        missingText += ", ";
                    }
                    if (getString(R.string.needs_zip).equals("YES") && info.getZipCode().equals(""))
                    {
                        missingText += getString(R.string.zipcode);
                        missingText += ", ";
                    }
                    if (getString(R.string.needs_email).equals("YES") && info.getEmail().equals(""))
                    {
                        missingText += getString(R.string.email);
                        missingText += ", ";
                    }

                    if (getString(R.string.needs_city).equals("YES") && info.getCity().equals(""))
                    {
                        missingText += getString(R.string.city);
                        missingText += ", ";
                    }
                    if (getString(R.string.needs_mobile).equals("YES") && info.getMobile().equals(""))
                    {
                        missingText += getString(R.string.mobile);
                        missingText += ", ";
                    }
                    if (getString(R.string.needs_telephone).equals("YES") && info.getPhone().equals(""))
                    {
                        missingText += getString(R.string.telephone);
                        missingText += ", ";
                    }

                    if (getString(R.string.needs_numberplate).equals("YES") && info.getNumberPlate().equals(""))
                    {
                        missingText += getString(R.string.numberplate);
                        missingText += ", ";
                    }


                } else {
                    // Without contact data nothing counts as missing: the QR image is shown, a new
                    // bitmap is requested, and the empty missingText hides the notice below.
                    missingText = "";
                    image.setVisibility(View.VISIBLE);
                    EventBus.getDefault().post(new Event.RequestQrCodeBitmapEvent(DicoUtils.getQrCodeInformation()));
                }

                // Example: with only name1 and city required and empty, missingText is "<name1>,
                // <city>, " and becomes "<name1>, <city>", appended after the
                // contact_data_missing_info text.
                if (!missingText.equals(""))
                {
                    // drop the trailing ", "
                    missingText =  missingText.substring(0, missingText.length()-2);

                    // The QR image stays hidden while fields are missing; onResume reads the
                    // notice visibility to keep this state.
                    image.setVisibility(View.INVISIBLE);
                    missingDataInfo.setVisibility(View.VISIBLE);
                    String missingDataText = getString(R.string.contact_data_missing_info);
                    missingDataInfo.setText(missingDataText + missingText);
                }
                else
                {
                    image.setVisibility(View.VISIBLE);
                    missingDataInfo.setVisibility(View.INVISIBLE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showErrorBox(String fragment, String method) {
        new AlertDialog.Builder(getActivity())
                .setMessage("Fehler in Fragment: "+ fragment + " in Methode: "+ method)
                .setPositiveButton(getString(R.string.ok), dialogClickListener)
                .show();
    }
}
