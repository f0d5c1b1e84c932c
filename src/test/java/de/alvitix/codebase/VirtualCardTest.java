/*
 * Robolectric tests of the virtual card screen against the card service. They cover a fresh card's
 * balance, points, time and QR code, reloading after top-ups through the refresh button and the
 * menu action, and the notice for missing mandatory contact data. A last test covers a QR code
 * whose drawing finishes after the activity was recreated. setUp leaves main launched with a card
 * and card holding the view of the shown VirtualCardFragment, which the text helper reads from.
 */
package de.alvitix.codebase;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.asynctasks.AdvancedProgressDialog;
import de.alvitix.codebase.fragments.VirtualCardFragment;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.api.CardInfoResult;
import de.alvitix.codebase.model.api.ContactPaymentResult;
import de.alvitix.codebase.utils.DeviceUtils;
import de.alvitix.codebase.utils.DicoUtils;
import de.alvitix.codebase.prefs.SharedPreference;
import de.greenrobot.event.EventBus;

import static de.alvitix.codebase.AppHost.call;
import static de.alvitix.codebase.AppHost.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The virtual card with balance, points, date, card number, QR code, refresh and the missing-data notice. */
@RunWith(RobolectricTestRunner.class)
public class VirtualCardTest {

    private MainActivity main;
    private View card;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        main = (MainActivity) AppHost.launchWithCard();
        // It also waits for the fragment's view, since card is read from getView, which is null
        // until the view exists.
        AppHost.waitFor(() -> AppHost.shownFragment(main) instanceof VirtualCardFragment
                && AppHost.shownFragment(main).getView() != null);
        card = AppHost.shownFragment(main).getView();
    }

    private String text(int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Tops up the card by calling SetContactPayment directly at the service, bypassing the app.
     * The service takes amounts above 0 and up to 500 and stamps the payment with the current
     * time, so the next balance request already counts it.
     */
    private static void pay(String amount) throws Exception {
        assertEquals("OK", call(ContactPaymentResult.class, "SetContactPayment", "CardNo", pref(SharedPreference.PREFERENCE_CARD_NO),
                "DeviceID", DeviceUtils.getDeviceId(), "Amount", amount, "TaxAmount", "0.00", "Method", "PayPal").getErrorCode());
    }

    /**
     * Formats with the default locale: two decimals, then a space and the euro sign, so 25.5
     * becomes "25.50 €" or "25,50 €" depending on that locale.
     */
    private static String euro(double value) {
        return String.format("%.2f", value) + " €";
    }

    @Test
    public void showsBalancePointsDateCardNumberAndQrCodeOfTheCard() throws Exception {
        String cardNo = pref(SharedPreference.PREFERENCE_CARD_NO);
        // The points are filled in once the balance answer has arrived. A new card has no payments
        // or purchases, so its balance is 0 and its points are 0.
        AppHost.waitFor(() -> text(R.id.text_value_points_main).length() > 0);
        assertEquals(cardNo.toUpperCase(), text(R.id.text_value_cardno_main));
        assertEquals(euro(0), text(R.id.text_value_balance));
        assertEquals("0", text(R.id.text_value_points_main));
        String date = text(R.id.text_date);
        String from = main.getString(R.string.balance_from) + " ";
        assertTrue(date, date.startsWith(from));
        // The shown time must lie within ten minutes, 600000 ms, of the clock; for a card with no
        // activity, the service sends the card's creation time as BalanceDate.
        Date shown = new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.GERMAN).parse(date.substring(from.length()));
        assertTrue(date, Math.abs(shown.getTime() - System.currentTimeMillis()) < 10 * 60 * 1000L);

        ImageView image = (ImageView) card.findViewById(R.id.image);
        AppHost.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertTrue(qr.getWidth() >= 200 && qr.getHeight() >= 200);
        // The ARGB pixels are fed to the ZXing reader, so the test checks what the code encodes
        // and not only that an image exists.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // day of year, card number, year's tens digit, HHmm, year's units digit
        assertTrue(content, content.matches("\\d{3}" + cardNo + "\\d{6}"));
    }

    @Test
    public void refreshButtonAndMenuActionLoadTheNewBalance() throws Exception {
        // Starting from the known zero balance means each wait below can only succeed after a
        // reload: 0 + 25.50 = 25.50 through the button, then 25.50 + 10.00 = 35.50 through the
        // menu item.
        AppHost.waitFor(() -> text(R.id.text_value_balance).equals(euro(0)));
        pay("25.50");
        card.findViewById(R.id.button_refresh).performClick();
        AppHost.waitFor(() -> text(R.id.text_value_balance).equals(euro(25.5)));

        pay("10.00");
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        AppHost.waitFor(() -> text(R.id.text_value_balance).equals(euro(35.5)));
    }

    @Test
    public void missingMandatoryContactDataIsNamedAndHidesTheQrCode() throws Exception {
        // A new card has every contact field empty, so salutation, first name, last name and email
        // are listed in that order after the intro text, joined by ", ".
        View notice = card.findViewById(R.id.missingdatainfo);
        AppHost.waitFor(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.contact_data_missing_info) + main.getString(R.string.salution) + ", "
                + main.getString(R.string.name1) + ", " + main.getString(R.string.name2) + ", "
                + main.getString(R.string.email), text(R.id.missingdatainfo));
        assertEquals(View.INVISIBLE, card.findViewById(R.id.image).getVisibility());
        // Calling onResume directly checks that resuming the fragment does not bring the QR code
        // back while data is still missing.
        AppHost.shownFragment(main).onResume(); // back on the screen, the QR code stays hidden
        assertEquals(View.INVISIBLE, card.findViewById(R.id.image).getVisibility());

        // Once the mandatory fields are stored, the next GetContactInfoNEW answer clears the notice.
        assertEquals("OK", call(CardInfoResult.class, "SetContactInfoNEW", "CardNo", pref(SharedPreference.PREFERENCE_CARD_NO),
                "DeviceID", DeviceUtils.getDeviceId(), "Salutation", "M", "Name1", "Max", "Name2", "Muster",
                "Email", "max.muster@example.de").getErrorCode());
        // Posting this request makes the app ask the service again; the answer now holds the four
        // fields, so the notice goes invisible and the QR code is shown.
        EventBus.getDefault().post(new Event.RequestGetContactInfoEvent());
        AppHost.waitFor(() -> notice.getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, card.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void aScreenMadeAgainWhileTheQrCodeIsDrawnIsToldItsEnd() {
        List<Runnable> background = new ArrayList<>();
        // The background work of AsyncTasks is collected in the list instead of run, so the QR
        // code is still being drawn when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        EventBus.getDefault().post(new Event.RequestQrCodeBitmapEvent(DicoUtils.getQrCodeInformation()));
        main.recreate();
        // Runs the queued main-thread work, so the recreated activity and its fragment come up and
        // show their progress dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            progress = shown instanceof AdvancedProgressDialog ? shown : progress; // the new screen's is the last
        }
        assertTrue(progress.isShowing()); // the new screen waits for the QR code still being drawn
        // A copy is iterated because a task run here may hand more work to the executor, which
        // would add to background during the loop.
        for (Runnable task : new ArrayList<>(background)) {
            task.run();
        }
        // Lets the finished tasks deliver their results on the main thread; after that, the new
        // screen's dialog must be closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
    }
}
