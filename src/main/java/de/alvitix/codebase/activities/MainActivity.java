/*
 * Hosts a left-side menu drawer whose content area shows one fragment at a time, and acts as the
 * hub that turns EventBus request events into SOAP calls against the endpoint stored in
 * preferences. Each request method builds a parameter table and an envelope, registers one of the
 * observer fields and executes. The observer then checks the returned error code, lets the two
 * card-state codes redirect to the disabled or already-in-use screens, and posts a response event
 * back on the bus for the fragments. Shared state includes the current fragment tag, a single
 * pending fragment transaction, a repeating sales-refresh timer and the Google location client,
 * whose positions are posted as sticky events. onCreate registers with the bus before it posts its
 * startup requests, and onDestroy unregisters.
 */
package de.alvitix.codebase.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alexgilleran.icesoap.exception.SOAPException;
import com.alexgilleran.icesoap.observer.SOAP11ListObserver;
import com.alexgilleran.icesoap.observer.SOAP11Observer;
import com.alexgilleran.icesoap.request.Request;
import com.alexgilleran.icesoap.request.RequestFactory;
import com.alexgilleran.icesoap.request.SOAP11ListRequest;
import com.alexgilleran.icesoap.request.SOAP11Request;
import com.alexgilleran.icesoap.request.impl.RequestFactoryImpl;
import com.alexgilleran.icesoap.soapfault.SOAP11Fault;
import com.devspark.appmsg.AppMsg;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import de.alvitix.codebase.R;
import de.alvitix.codebase.asynctasks.AdvancedProgressDialog;
import de.alvitix.codebase.asynctasks.TaskFragment;
import de.alvitix.codebase.fragments.CardAlreadyInUseFragment;
import de.alvitix.codebase.fragments.CardDisabledFragment;
import de.alvitix.codebase.fragments.ChargeCardFragment;
import de.alvitix.codebase.fragments.CustomerDataFragment;
import de.alvitix.codebase.fragments.CustomerVisitsFragment;
import de.alvitix.codebase.fragments.EmployeeOverviewFragment;
import de.alvitix.codebase.fragments.FacilitiesFragment;
import de.alvitix.codebase.fragments.ImprintFragment;
import de.alvitix.codebase.fragments.NewsFragment;
import de.alvitix.codebase.fragments.PPFragment;
import de.alvitix.codebase.fragments.SalesOverviewFragment;
import de.alvitix.codebase.fragments.SettingsFragment;
import de.alvitix.codebase.fragments.SurveyDataFragment;
import de.alvitix.codebase.fragments.TOSFragment;
import de.alvitix.codebase.fragments.VirtualCardFragment;
import de.alvitix.codebase.logging.L;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.MenuDrawerItem;
import de.alvitix.codebase.model.api.BaseEnvelope;
import de.alvitix.codebase.model.api.CardBalanceInfo;
import de.alvitix.codebase.model.api.CardContactInfo;
import de.alvitix.codebase.model.api.CardHistoryInfo;
import de.alvitix.codebase.model.api.CardInfoResult;
import de.alvitix.codebase.model.api.ContactPaymentInfo;
import de.alvitix.codebase.model.api.ContactPaymentResult;
import de.alvitix.codebase.model.api.DefaultResult;
import de.alvitix.codebase.model.api.EmployeeInfo;
import de.alvitix.codebase.model.api.PPInfo;
import de.alvitix.codebase.model.api.RegisterCardInfo;
import de.alvitix.codebase.model.api.RequestPasswordInfo;
import de.alvitix.codebase.model.api.ReregisterInfo;
import de.alvitix.codebase.model.api.SalesOverviewInfo;
import de.alvitix.codebase.model.api.SiteInfo;
import de.alvitix.codebase.model.api.SiteInfoNews;
import de.alvitix.codebase.model.api.SurveyData;
import de.alvitix.codebase.model.api.TOSInfo;
import de.alvitix.codebase.model.api.UpToDateCheck;
import de.alvitix.codebase.persistence.SqlManager;
import de.alvitix.codebase.prefs.SharedPreference;
import de.alvitix.codebase.sync.CustomSOAPRequester;
import de.alvitix.codebase.utils.DateUtils;
import de.alvitix.codebase.utils.DeviceUtils;
import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.simonvt.menudrawer.MenuDrawer;

import org.lcsky.SVProgressHUD;

/**
 * Besides the drawer screen, it implements the task fragment callbacks that drive the spinner
 * dialog and deliver the QR code bitmap. It also implements the Google API client connection
 * callbacks and the fused location listener that feed the location events.
 */
public class MainActivity extends BaseActivity implements TaskFragment.TaskCallbacks,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Bundle key under which onSaveInstanceState stores currentFragmentTag. onCreate reads it back
     * when savedInstanceState is not null.
     */
    private static final String STATE_CURRENT_FRAGMENT = "de.alvitix.codebase.MainActivity";

    /**
     * Request code for launching RegisterActivity. onActivityResult switches to the virtual card
     * screen only when this code returns with RESULT_OK.
     */
    public static final int REQUEST_CODE_REGISTER = 1;

    /**
     * Tag of the screen now shown, always a fragment class's simple name as passed to
     * switchFragment. It is null until the first switch or restore. switchFragment uses it to skip
     * a switch to the same screen, and setActionBarTitles uses it to accept titles only from that
     * screen.
     */
    private String currentFragmentTag;
    /**
     * Repeats requestSalesOverview while a sales-related screen is active. isSalesOverviewActive
     * cancels and replaces it, so at most one schedule is live through this field.
     */
    private Timer timer;
    /**
     * Set in onCreate before any fragment work. getFragment, ensureTransaction and the task
     * fragment lookup all depend on it being set first.
     */
    private FragmentManager fragmentManager;
    /**
     * Batch of attach and detach operations shared by attachFragment and detachFragment.
     * ensureTransaction creates it lazily, and commitTransactions commits it and sets it back to
     * null so the next batch starts fresh.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * Headless fragment registered under the tag "task". It runs the QR code bitmap task and
     * reports back through onPreExecute and onPostExecute.
     */
    private TaskFragment mTaskFragment;
    /**
     * Non-cancelable dialog whose only content is a spinner. onPreExecute shows it, onCreate also
     * shows it when a task is still running, and onPostExecute and onDestroy dismiss it.
     */
    private AdvancedProgressDialog dialog;

    /**
     * Built only when Play services report SUCCESS and stays null otherwise. The null checks in
     * onStart and onStop then skip connect and disconnect.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Created by createLocationRequest and used by startLocationUpdates when no last known
     * location exists.
     */
    private LocationRequest mLocationRequest;

    /**
     * Makes only the first RequestSetPushTokenEvent per activity instance reach the server. As an
     * instance field it starts false again after the activity is recreated.
     */
    private boolean wasSentThisSession = false;
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 100;

    /**
     * Supplies the drawer library's window drag mode for the drawer set up around this activity.
     */
    @Override
    protected int getDragMode() {
        return MenuDrawer.MENU_DRAG_WINDOW;
    }

        /**
         * Receives the GetContactBalance reply. A response event is posted only when the error
         * code is exactly "OK". Other codes are logged, and the action bar indicator is switched
         * off on every path that does not return early.
         */
        private SOAP11Observer<CardBalanceInfo> soapObserverGetContactBalance = new SOAP11Observer<CardBalanceInfo>() {

        @Override
        public void onCompletion(final Request<CardBalanceInfo, SOAP11Fault> request) {
            final CardBalanceInfo data = request.getResult();
            // globalErrorCodeHandled has already posted the disabled or in-use event, which
            // onEvent turns into a screen switch. Returning here keeps the error reply from
            // reaching the balance subscribers.
            if (data != null && data.getErrorCode() != null && globalErrorCodeHandled(data.getErrorCode())) return;
            if (data != null && data.getErrorCode() != null && data.getErrorCode().equals("OK")) {
                EventBus.getDefault().post(new Event.GetContactBalanceResponseReceivedEvent(data));
            } else {
                // A null result or a non-OK code posts no event at all, so balance subscribers get
                // no response for failures.
                if (data != null) L.e(data.getErrorCode());
            }
            setActionBarLoadingAnimation(false);
        }

        @Override
        public void onException(final Request<CardBalanceInfo, SOAP11Fault> request, final SOAPException exception) {
            L.e(exception);
            setActionBarLoadingAnimation(false);
        }
    };

    /**
     * Cancellation of the task fragment's task needs no handling here.
     */
    @Override
    public void onCancelled() {
    }

    /**
     * Progress percentages are not shown. The spinner dialog has no percentage display.
     */
    @Override
    public void onProgressUpdate(int percent) {
    }

    /**
     * First step of a two-step site info refresh. It asks the server when the site info last
     * changed, and posts RequestGetSiteInfoEvent when a download is needed. onEvent routes that
     * event to requestGetSiteInfo.
     */
    private SOAP11Observer<UpToDateCheck> soapObserverGetSiteInfoUpToDate = new SOAP11Observer<UpToDateCheck>() {

        @Override
        public void onCompletion(final Request<UpToDateCheck, SOAP11Fault> request) {
            final UpToDateCheck data = request.getResult();
            // A missing or unparsable stored request time or server date triggers a full site info
            // download. Otherwise the download happens only when the server's last update is later
            // than the stored time. Both times use the pattern yyyy-MM-dd HH:mm:ss.
            if (data != null && "OK".equals(data.getErrorCode())) {

                Date serverDate = DateUtils.getInstance().getDate(data.getLastUpdate(), "yyyy-MM-dd HH:mm:ss");
                Date appDate = DateUtils.getInstance().getDate(SharedPreference.getInstance().getPreference(".lastsiteinforequestdate"), "yyyy-MM-dd HH:mm:ss");

                // Worked case: with a stored time T and a server time one second later, after() is
                // true and a download is requested. Equal times give false, so nothing is
                // requested.
                if (appDate == null || serverDate == null || serverDate.after(appDate)) {
                    EventBus.getDefault().post(new Event.RequestGetSiteInfoEvent());
                }
            } else if (data == null){
                L.e("upToDateCheck is null");
            }
        }

        @Override
        public void onException(final Request<UpToDateCheck, SOAP11Fault> request, final SOAPException exception) {
            L.e(exception);
        }
    };

    /**
     * Receives the full GetSiteInfo list and rebuilds the local SiteInfo table from it. Individual
     * items are ignored until the list is complete.
     */
    private SOAP11ListObserver<SiteInfo> soapObserverGetSiteInfo = new SOAP11ListObserver<SiteInfo>() {
        @Override
        public void onNewItem(Request<List<SiteInfo>, SOAP11Fault> request, SiteInfo item) {
            // do nothing on purpose
        }

        @Override
        public void onCompletion(Request<List<SiteInfo>, SOAP11Fault> request) {
            final List<SiteInfo> data = request.getResult();
            boolean dataOk = false;

            if (data == null) {
                L.e("data is null");
            } else {

                // The table is cleared before the loop. A non-null list whose entries all have
                // empty ids therefore leaves the table empty, posts no event, but still records
                // the request time below.
                SqlManager.getInstance().deleteAllSiteInfo();
                for (SiteInfo dataEntry : data) {
                    // An entry is stored only with a non-empty id. dataOk turns true with the
                    // first stored entry, so a single good entry is enough for the event to be
                    // posted.
                    if (!dataEntry.getId().equals("")) {
                        SqlManager.getInstance().saveSiteInfo(dataEntry);
                        dataOk = true;
                    }
                }

                // Records the device's current time in the same pattern the up-to-date check
                // parses. The next check compares the server's last update against this value, so
                // a later server change triggers another download.
                SharedPreference.getInstance().savePreference(".lastsiteinforequestdate", DateUtils.getInstance().getDateString(new Date(), "yyyy-MM-dd HH:mm:ss"));
            }

            if (dataOk) {
                // The event carries the full received list, including entries skipped for empty
                // ids, not just what was stored.
                EventBus.getDefault().post(new Event.GetSiteInfoResponseReceivedEvent(data));
            }
        }

        @Override
        public void onException(Request<List<SiteInfo>, SOAP11Fault> request, SOAPException e) {
            L.e(e);
        }
    };

    /**
     * Same decision as the site info check, but for news. RequestGetSiteNewsEvent leads onEvent to
     * clear the stored news and call requestGetSiteNews.
     */
    private SOAP11Observer<UpToDateCheck> soapObserverGetSiteNewsUpToDate = new SOAP11Observer<UpToDateCheck>() {
        @Override
        public void onCompletion(final Request<UpToDateCheck, SOAP11Fault> request) {
            final UpToDateCheck data = request.getResult();
            if (data != null && "OK".equals(data.getErrorCode())) {

                Date serverDate = DateUtils.getInstance().getDate(data.getLastUpdate(), "yyyy-MM-dd HH:mm:ss");
                // This compares against the time stored after the last news download.
                Date appDate = DateUtils.getInstance().getDate(SharedPreference.getInstance().getPreference(".lastsitenewsrequestdate"), "yyyy-MM-dd HH:mm:ss");

                if (appDate == null || serverDate == null || serverDate.after(appDate)) {
                    EventBus.getDefault().post(new Event.RequestGetSiteNewsEvent());
                } else {
                    L.d("DONT Request SiteInfo");
                }
            } else if (data == null){
                L.e("upToDateCheck is null");
            }
        }

        @Override
        public void onException(final Request<UpToDateCheck, SOAP11Fault> request, final SOAPException exception) {
            L.e(exception);
        }
    };




/**
 * Receives the GetContactInfoNEW reply. Apart from the two card-state codes, the response event is
 * posted even for null data or a non-OK code, so subscribers must check the result and its code
 * themselves.
 */
private SOAP11Observer<CardContactInfo> soapObserverGetContactInfo = new SOAP11Observer<CardContactInfo>() {
        @Override
        public void onCompletion(final Request<CardContactInfo, SOAP11Fault> request) {
            final CardContactInfo data = request.getResult();
            if (data == null) {
                L.e("data is null");
            }
             // On a card-state code the return skips stopRefreshAnimation here. The disabled and
             // in-use handlers in onEvent call stopRefreshAnimation themselves, so the HUD started
             // for this request still closes.
             if (data != null && data.getErrorCode() != null && globalErrorCodeHandled(data.getErrorCode())) return;
                EventBus.getDefault().post(new Event.GetContactInfoResponseReceivedEvent(data));
            // Closes the HUD that onEvent opened with startRefreshAnimation before sending this
            // request.
            stopRefreshAnimation();
        }

        @Override
        public void onException(final Request<CardContactInfo, SOAP11Fault> request,
                                final SOAPException exception) {
            L.e(exception);
            // A null payload tells subscribers that the call failed, so they can leave their
            // waiting state.
            EventBus.getDefault().post(new Event.GetContactInfoResponseReceivedEvent(null));
            stopRefreshAnimation();
        }
    };

  /**
   * Receives the SetContactInfoNEW reply. onEvent switched the action bar indicator on before
   * sending, and both paths here switch it off again.
   */
  private SOAP11Observer<CardInfoResult> soapObserverSetContactInfo = new SOAP11Observer<CardInfoResult>() {
        @Override
        public void onCompletion(final Request<CardInfoResult, SOAP11Fault> request) {
            final CardInfoResult data = request.getResult();
            if (data == null) {
                L.e("data is null");
            }
             if (data != null && data.getErrorCode() != null && globalErrorCodeHandled(data.getErrorCode())) return;
            // Posted for any non-card-state outcome, including null data, so the editing screen
            // decides between success and failure from the payload.
            EventBus.getDefault().post(new Event.SetContactInfoResponseReceivedEvent(data));

            setActionBarLoadingAnimation(false);
        }

        @Override
        public void onException(final Request<CardInfoResult, SOAP11Fault> request,
                                final SOAPException exception) {
            L.e(exception);
            EventBus.getDefault().post(new Event.SetContactInfoResponseReceivedEvent(null));
            setActionBarLoadingAnimation(false);
        }
    };


   /**
    * Receives the SetContactPasswordRequest reply, typed as RequestPasswordInfo like the request
    * data itself. Any outcome except the card-state codes is forwarded, with null on exception.
    */
   private SOAP11Observer<RequestPasswordInfo> soapObserverRequestPasswordInfo = new SOAP11Observer<RequestPasswordInfo>() {
        @Override
        public void onCompletion(final Request<RequestPasswordInfo, SOAP11Fault> request) {
            final RequestPasswordInfo data = request.getResult();
            if (data == null) {
                L.e("data is null");
            }
          if (data != null && data.getErrorCode() != null && globalErrorCodeHandled(data.getErrorCode())) return;
            EventBus.getDefault().post(new Event.RequestPasswordInfoResponseReceivedEvent(data));

            setActionBarLoadingAnimation(false);
        }

        @Override
        public void onException(final Request<RequestPasswordInfo, SOAP11Fault> request, final SOAPException exception) {
            L.e(exception);
            EventBus.getDefault().post(new Event.RequestPasswordInfoResponseReceivedEvent(null));
            setActionBarLoadingAnimation(false);
        }
    };

    /**
     * Receives the GetReregisterApp reply and forwards it, or null on exception, then closes the
     * HUD.
     */
    private SOAP11Observer<ReregisterInfo> soapObserverReregisterAppInfo = new SOAP11Observer<ReregisterInfo>() {
        @Override
        public void onCompletion(final Request<ReregisterInfo, SOAP11Fault> request) {
            final ReregisterInfo data = request.getResult();
            if (data == null) {
                L.e("data is null");
            }

            if (data != null && data.getErrorCode() != null && globalErrorCodeHandled(data.getErrorCode())) return;
            EventBus.getDefault().post(new Event.GetReregisterAppResponseReceivedEvent(data));

            stopRefreshAnimation();
        }

        @Override
        public void onException(final Request<ReregisterInfo, SOAP11Fault> request,
                                final SOAPException exception) {
            L.e(exception);
            EventBus.getDefault().post(new Event.GetReregisterAppResponseReceivedEvent(null));
            stopRefreshAnimation();
        }
    };

    /**
     * Receives the complete GetSiteNews list and rebuilds the local news table from the valid
     * entries.
     */
    private SOAP11ListObserver<SiteInfoNews> soapObserverGetSiteNews = new SOAP11ListObserver<SiteInfoNews>() {

        @Override
        public void onNewItem(Request<List<SiteInfoNews>, SOAP11Fault> request, SiteInfoNews item) {
            // we don't care. We just need the complete list
        }

        @Override
        public void onCompletion(Request<List<SiteInfoNews>, SOAP11Fault> request) {
            final List<SiteInfoNews> data = request.getResult();
            boolean dataOK = false;
            if (data == null) {
                L.e("data is null");
            } else {
                // onEvent already cleared the news before sending. Clearing again here makes the
                // table hold exactly this response's valid entries.
                SqlManager.getInstance().deleteAllSiteInfoNews();
                for (SiteInfoNews dataEntry : data) {
                    // All four fields must be non-empty. An entry missing any one is not stored,
                    // but it still stays in the list that the event carries.
                    if (!dataEntry.getImageUrl().equals("") && !dataEntry.getText().equals("") && !dataEntry.getDateFrom().equals("") && !dataEntry.getDateTo().equals("")) {
                        SqlManager.getInstance().saveSiteInfoNews(dataEntry);
                        dataOK = true;
                    }
                }
                // Stored even when no entry was valid, so the next up-to-date check compares
                // against this download time.
                SharedPreference.getInstance().savePreference(".lastsitenewsrequestdate", DateUtils.getInstance().getDateString(new Date(), "yyyy-MM-dd HH:mm:ss"));
            }

            if (dataOK) {
                EventBus.getDefault().post(new Event.GetSiteNewsResponseReceivedEvent(data));
            }

            // notifyDataSetChanged makes views bound to this adapter redraw after the news table
            // changed.
            adapter.notifyDataSetChanged();
        }

        @Override
            public void onException(final Request<List<SiteInfoNews>, SOAP11Fault> request,
                                    final SOAPException exception){
                L.e(exception);
            }
        };




        /**
         * Receives the EmployeeOverview list. Only the first entry's error code is checked for the
         * card-state codes, and the whole list, or null, is then posted.
         */
        private SOAP11ListObserver<EmployeeInfo> soapObserverGetEmployeeOverview = new SOAP11ListObserver<EmployeeInfo>() {

            @Override
            public void onNewItem(Request<List<EmployeeInfo>, SOAP11Fault> request, EmployeeInfo item) {
                // we don't care. We just need the complete list
            }

            @Override
            public void onCompletion(Request<List<EmployeeInfo>, SOAP11Fault> request) {
                final List<EmployeeInfo> data = request.getResult();
                if (data == null) {
                    L.e("data is null");
                } else {
                    // The service status is read from the first entry only; later entries are not
                    // checked.
                    EmployeeInfo info = data.get(0);
                    if (info != null && info.getErrorCode() != null && globalErrorCodeHandled(info.getErrorCode())) return;
                }

                EventBus.getDefault().post(new Event.GetEmployeeOverviewResponseReceivedEvent(data));
                setActionBarLoadingAnimation(false);

                // notifyDataSetChanged makes views bound to this adapter redraw.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onException(final Request<List<EmployeeInfo>, SOAP11Fault> request,
                                    final SOAPException exception) {
                L.e(exception);
            }
        };


        /**
         * Receives the GetSurveyData list, screens the first entry for card-state codes and posts
         * the list, or null when the reply was null.
         */
        private SOAP11ListObserver<SurveyData> soapObserverGetSurveyData = new SOAP11ListObserver<SurveyData>() {

            @Override
            public void onNewItem(Request<List<SurveyData>, SOAP11Fault> request, SurveyData item) {
                // we don't care. We just need the complete list
            }

            @Override
            public void onCompletion(Request<List<SurveyData>, SOAP11Fault> request) {
                final List<SurveyData> data = request.getResult();
                if (data == null) {
                    L.e("data is null");
                } else {
                   SurveyData info = data.get(0);
                    if (info != null && info.getErrorCode() != null && globalErrorCodeHandled(info.getErrorCode())) return;
                }

                // Posted for null too, so the survey screen can tell that no questions arrived.
                EventBus.getDefault().post(new Event.GetSurveyDataResponseReceivedEvent(data));
                setActionBarLoadingAnimation(false);

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onException(final Request<List<SurveyData>, SOAP11Fault> request,
                                    final SOAPException exception) {
                L.e(exception);
            }
        };

    /**
     * Turns the SetSurveyResults reply into a SurveyResultsSend event. onEvent compares that
     * event's string with "OK".
     */
    private SOAP11ListObserver<DefaultResult> soapObserverSetSurveyData = new SOAP11ListObserver<DefaultResult>() {

        @Override
        public void onNewItem(Request<List<DefaultResult>, SOAP11Fault> request, DefaultResult item) {
            // we don't care. We just need the complete list
        }

        @Override
        public void onCompletion(Request<List<DefaultResult>, SOAP11Fault> request) {
            final List<DefaultResult> data = request.getResult();
            String dataResult = "";
            if (data == null) {
                L.e("data is null");
                dataResult = "ERROR";
            } else {
                DefaultResult info = data.get(0);
                // dataResult stays "" unless the first entry reports "OK". It becomes "ERROR" when
                // the list is null. onEvent shows success only for "OK", so every other outcome
                // shows the failure message, after the card state codes had their screens.
                if (info != null && info.getErrorCode() != null && globalErrorCodeHandled(info.getErrorCode())) return;
                if (info != null && info.getErrorCode() != null && info.getErrorCode().equals("OK"))  {
                    dataResult = info.getErrorCode();
                }
            }

            // onEvent reacts to this event by showing the success message and returning to the
            // virtual card screen, or by showing the failure message.
            EventBus.getDefault().post(new Event.SurveyResultsSend(dataResult));
            setActionBarLoadingAnimation(false);

            adapter.notifyDataSetChanged();
        }

        @Override
        public void onException(final Request<List<DefaultResult>, SOAP11Fault> request,
                                final SOAPException exception) {
            L.e(exception);
        }
    };

/**
 * Receives the SalesOverview list, both for the immediate request from onEvent and for each timer
 * tick. A null reply or an exception posts null so the screen can show that nothing arrived.
 */
private SOAP11ListObserver<SalesOverviewInfo> soapObserverGetSalesOverview = new SOAP11ListObserver<SalesOverviewInfo>() {

        @Override
        public void onNewItem(Request<List<SalesOverviewInfo>, SOAP11Fault> request, SalesOverviewInfo item) {
            // we don't care. We just need the complete list
        }

        @Override
        public void onCompletion(Request<List<SalesOverviewInfo>, SOAP11Fault> request) {
            final List<SalesOverviewInfo> data = request.getResult();
            if (data == null) {
                L.e("data is null");
            } else {
                SalesOverviewInfo info = data.get(0);
                if (info != null && info.getErrorCode() != null && globalErrorCodeHandled(info.getErrorCode())) return;
            }

            // The list is posted whatever the first entry's code is, as long as it is not a
            // card-state code.
            EventBus.getDefault().post(new Event.GetSalesOverviewResponseReceivedEvent(data));
            setActionBarLoadingAnimation(false);

        }

        @Override
        public void onException(final Request<List<SalesOverviewInfo>, SOAP11Fault> request,
                                final SOAPException exception) {
            L.e(exception);
            EventBus.getDefault().post(new Event.GetSalesOverviewResponseReceivedEvent(null));
            setActionBarLoadingAnimation(false);
        }
    };


    /**
     * Receives the SetContactPayment reply. Except for the card-state codes, every outcome is
     * forwarded, with null on exception.
     */
    private SOAP11Observer<ContactPaymentResult> soapObserverSetContactPayment = new SOAP11Observer<ContactPaymentResult>() {
        @Override
        public void onCompletion(final Request<ContactPaymentResult, SOAP11Fault> request) {
            final ContactPaymentResult data = request.getResult();
            if (data == null) {
                L.e("data is null");
            }
            if (data != null && data.getErrorCode() != null && globalErrorCodeHandled(data.getErrorCode())) return;

            EventBus.getDefault().post(new Event.SetContactPaymentResponseReceivedEvent(data));

            setActionBarLoadingAnimation(false);
        }

        @Override
        public void onException(final Request<ContactPaymentResult, SOAP11Fault> request,
                                final SOAPException exception) {
            L.e(exception);
            EventBus.getDefault().post(new Event.SetContactPaymentResponseReceivedEvent(null));
            setActionBarLoadingAnimation(false);
        }
    };


    /**
     * Receives the SetRegisterCard reply and forwards it, or null on exception. The registration
     * screen reads the outcome from the payload.
     */
    private SOAP11Observer<RegisterCardInfo> soapObserverRegisterCard = new SOAP11Observer<RegisterCardInfo>() {
        @Override
        public void onCompletion(final Request<RegisterCardInfo, SOAP11Fault> request) {
            final RegisterCardInfo data = request.getResult();
            if (data == null) {
                L.e("data is null");
            }

            if (data != null && data.getErrorCode() != null && globalErrorCodeHandled(data.getErrorCode())) return;

            EventBus.getDefault().post(new Event.GetRegisterCardReceivedEvent(data));

            setActionBarLoadingAnimation(false);
        }

        @Override
        public void onException(final Request<RegisterCardInfo, SOAP11Fault> request,
                                final SOAPException exception) {
            L.e(exception);
            EventBus.getDefault().post(new Event.GetRegisterCardReceivedEvent(null));
            setActionBarLoadingAnimation(false);
        }
    };


/**
 * Receives the GetContactHistory list and posts it sorted, or posts null when the reply was null
 * or failed.
 */
private SOAP11ListObserver<CardHistoryInfo> soapObserverGetContactHistory = new SOAP11ListObserver<CardHistoryInfo>() {

        @Override
        public void onNewItem(Request<List<CardHistoryInfo>, SOAP11Fault> request, CardHistoryInfo item) {
            // we don't care. We just need the complete list
        }

        @Override
        public void onCompletion(Request<List<CardHistoryInfo>, SOAP11Fault> request) {
            final List<CardHistoryInfo> data = request.getResult();
            if (data == null) {
                L.e("data is null");
            } else {
                CardHistoryInfo info = data.get(0);
                if (info != null && info.getErrorCode() != null && globalErrorCodeHandled(info.getErrorCode())) return;
                // Collections.sort orders the list in place using CardHistoryInfo's own compareTo,
                // after the card-state check. Subscribers receive it already ordered.
                Collections.sort(data);
            }

            EventBus.getDefault().post(new Event.GetContactHistoryResponseReceivedEvent(data));
            setActionBarLoadingAnimation(false);
        }

        @Override
        public void onException(final Request<List<CardHistoryInfo>, SOAP11Fault> request,
                                final SOAPException exception) {
            L.e(exception);
            EventBus.getDefault().post(new Event.GetContactHistoryResponseReceivedEvent(null));
            setActionBarLoadingAnimation(false);
        }
    };

    /**
     * Receives the getNewestPP list and posts one PPInfo wrapped in GetCurrentPPResult. An
     * exception posts null instead.
     */
    private SOAP11ListObserver<PPInfo> soapObserverGetNewestPP = new SOAP11ListObserver<PPInfo>() {

        @Override
        public void onNewItem(Request<List<PPInfo>, SOAP11Fault> request, PPInfo item) {
            // we don't care. We just need the complete list
        }

        @Override
        public void onCompletion(Request<List<PPInfo>, SOAP11Fault> request) {
            // Any exception during completion is swallowed. Subscribers receive only the first
            // entry of the list, or null without one.
            try {
                final List<PPInfo> data = request.getResult();
                if (data == null) {
                    L.e("data is null");
                } else {
                    PPInfo info = data.get(0);
                    // A card-state code returns before the post and before the indicator is
                    // switched off.
                    if (info != null && info.getErrorCode() != null && globalErrorCodeHandled(info.getErrorCode()))
                        return;
                }

                // get(0) is evaluated only for a non-null list, so a null reply becomes a null
                // payload instead of reaching get.
                EventBus.getDefault().post(new Event.GetCurrentPPResult(data == null ? null : data.get(0)));

                setActionBarLoadingAnimation(false);
            } catch(Exception ex){}
        }

        @Override
        public void onException(final Request<List<PPInfo>, SOAP11Fault> request,
                                final SOAPException exception) {
            L.e(exception);
            EventBus.getDefault().post(new Event.GetCurrentPPResult(null));
            setActionBarLoadingAnimation(false);
        }
    };


    /**
     * Receives the getNewestTOS list and caches the terms text and version in the default
     * SharedPreferences. getNeedToShowTOS reads them later. Unlike the other observers, this one
     * does not check the card-state codes.
     */
    private SOAP11ListObserver<TOSInfo> soapObserverGetTOSData = new SOAP11ListObserver<TOSInfo>() {

        @Override
        public void onNewItem(Request<List<TOSInfo>, SOAP11Fault> request, TOSInfo item) {
            // we don't care. We just need the complete list
        }

        @Override
        public void onCompletion(Request<List<TOSInfo>, SOAP11Fault> request) {
            final List<TOSInfo> data = request.getResult();

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            // This first apply has no pending edits. The keys are written by the apply inside the
            // version check below.
            sharedPrefEditor.apply();


            if (data == null) {
                L.e("data is null");
            } else {
                String cardno = SharedPreference.getInstance().getPreference(".cardno");
                TOSInfo info = data.get(0);
                if (info != null && info.getErrorCode() != null) {
                    String savedTOSVersion = SharedPreference.getInstance().getPreference("1.0");
                    // The code only has to contain "OK" here, while other observers compare it
                    // with equals. The text and version are stored only when the received version
                    // differs from the value read just above.
                    if (info.getErrorCode().contains("OK") && !info.getVersion().equals(savedTOSVersion)) {
                        sharedPrefEditor.putString("CURRENT_TOS",info.getTos());
                        sharedPrefEditor.putString("CURRENT_TOS_VERSION",info.getVersion());
                        sharedPrefEditor.apply();
                    }
                }

                // The first entry is posted whether or not it was cached, so the terms screen
                // always receives a non-null reply's first entry.
                EventBus.getDefault().post(new Event.GetCurrentTOSResult(data.get(0)));
            }


            adapter.notifyDataSetChanged();
        }

        @Override
        public void onException(final Request<List<TOSInfo>, SOAP11Fault> request,
                                final SOAPException exception) {
            L.e(exception);
        }
    };


    /**
     * Receives the SetContactSendOverview reply and shows the outcome directly as an AppMsg
     * instead of posting an event. Success needs the code to be exactly "OK"; null data and every
     * other code show the failure message.
     */
    private SOAP11Observer<CardInfoResult> soapObserverSetContactSendOverview = new SOAP11Observer<CardInfoResult>() {
        @Override
        public void onCompletion(final Request<CardInfoResult, SOAP11Fault> request) {
            final CardInfoResult data = request.getResult();
            boolean result = false;
            if (data == null) {
                L.e("data is null");
            } else {
                // A card-state code returns before any message, so only the card state screen
                // appears and the indicator stays as it was.
                if (data.getErrorCode() != null && globalErrorCodeHandled(data.getErrorCode())) return;
                result = (data.getErrorCode() != null && data.getErrorCode().equals("OK"));
            }

            if (result) {
                // req successful
                AppMsg.makeText(MainActivity.this, R.string.msg_request_account_overview_successful, AppMsg.STYLE_INFO).show();
            } else {
                // req failed
                AppMsg.makeText(MainActivity.this, R.string.msg_request_account_overview_failed, AppMsg.STYLE_ALERT).show();
            }

            setActionBarLoadingAnimation(false);
        }

        @Override
        public void onException(final Request<CardInfoResult, SOAP11Fault> request,
                                final SOAPException exception) {
            // An exception shows the same failure message as a non-OK reply.
            L.e(exception);

            // req failed
            AppMsg.makeText(MainActivity.this, R.string.msg_request_account_overview_failed, AppMsg.STYLE_ALERT).show();
            setActionBarLoadingAnimation(false);
        }
    };



    /**
     * Receives the SetContactPassword reply and forwards it unchecked apart from the card-state
     * codes. Null data is forwarded too. onEvent opened the HUD before sending, and both paths
     * close it.
     */
    private SOAP11Observer<CardInfoResult> soapObserverSetContactPassword = new SOAP11Observer<CardInfoResult>() {
        @Override
        public void onCompletion(final Request<CardInfoResult, SOAP11Fault> request) {
            final CardInfoResult data = request.getResult();

            if (data != null && data.getErrorCode() != null && globalErrorCodeHandled(data.getErrorCode())) return;
            EventBus.getDefault().post(new Event.SetContactPasswordResponseReceivedEvent(data));

            stopRefreshAnimation();
        }

        @Override
        public void onException(final Request<CardInfoResult, SOAP11Fault> request,
                                final SOAPException exception) {
            L.e(exception);
            EventBus.getDefault().post(new Event.SetContactPasswordResponseReceivedEvent(null));
            stopRefreshAnimation();
        }
    };

    /**
     * Sets up the toolbar and layout, then registers on the bus. It prepares the spinner dialog
     * and task fragment, posts the startup requests, picks the first screen, configures the drawer
     * and builds the location client, in that order.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            FrameLayout fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
            fragmentContainer.setBackgroundColor(getResources().getColor(R.color.fragment_background));
            toolbar.setTitleTextColor(getResources().getColor(R.color.actionbar_text_color));

            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                // The up affordance shows the drawer icon. onOptionsItemSelected handles
                // android.R.id.home by toggling the drawer.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_drawer);
            }

            String endpoint = SharedPreference.getInstance().getPreference(".wsendpoint");
            Log.d("Stupid Webservice", endpoint);

            // Must come before the startup posts below, because this activity's own onEvent is
            // what handles those request events.
            EventBus.getDefault().register(this);

            // Setup progress dialog and task fragment for async task
            dialog = new AdvancedProgressDialog(this);
            // Non-cancelable so the user cannot dismiss the spinner while the QR code task runs.
            dialog.setCancelable(false);
            dialog.setTitle("");

            ProgressBar pbar = new ProgressBar(this);

            dialog.addContentView(pbar, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            fragmentManager = getSupportFragmentManager();
            // Looking the task fragment up by tag first avoids adding a second copy when the
            // fragment manager already holds one after recreation. If that existing fragment
            // reports a running task, the dialog is shown again so the spinner covers it.
            mTaskFragment = (TaskFragment) fragmentManager.findFragmentByTag("task");
            if (mTaskFragment == null) {
                mTaskFragment = new TaskFragment();
                fragmentManager.beginTransaction().add(mTaskFragment, "task").commit();
            } else if (mTaskFragment.taskIsRunning() && dialog != null) {
                    dialog.show();
            }

            // Startup requests: the news up-to-date check, then the terms request. The TOS event
            // carries the site id, while requestGetNewestTOS reads .wsguid from preferences again.
            EventBus.getDefault().post(new Event.RequestGetSiteNewsUpToDateEvent());

            EventBus.getDefault().post(new Event.RequestGetCurrentTOS(SharedPreference.getInstance().getPreference(".wsguid")));

            // A stored card number that is empty, or equal to its own key, counts as unregistered.
            // The facilities screen is placed behind the registration activity, and
            // onActivityResult moves on to the virtual card after a successful registration.
            if (SharedPreference.getInstance().getPreference(".cardno").isEmpty() || SharedPreference.getInstance().getPreference(".cardno").equals(".cardno")) {
                switchFragment(FacilitiesFragment.class.getSimpleName());
                startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_CODE_REGISTER);
            } else {

                if (savedInstanceState != null) {
                    // On recreation only the tag is restored and no switch happens here. The
                    // restored tag marks which screen is current for later switches and for
                    // onStart's TOS check.
                    currentFragmentTag = savedInstanceState.getString(STATE_CURRENT_FRAGMENT);
                } else {
                    // The disabled flag is checked first, so when both flags are "1" the disabled
                    // screen is chosen here.
                    if (SharedPreference.getInstance().getPreference(".carddisabled").equals("1")) {
                        switchFragment(CardDisabledFragment.class.getSimpleName());
                    } else
                    if (SharedPreference.getInstance().getPreference(".cardalreadyinuse").equals("1")) {
                        switchFragment(CardAlreadyInUseFragment.class.getSimpleName());
                    } else {
                        switchFragment(VirtualCardFragment.class.getSimpleName());
                    }
                }
            }

            menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
            menuDrawer.setSlideDrawable(R.mipmap.ic_drawer);
            menuDrawer.setDrawerIndicatorEnabled(true);
            // Closing the drawer commits any transaction still pending. commitTransactions does
            // nothing when there is none or it is empty, so this has no effect after
            // switchFragment already committed.
            menuDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {

                @Override
                public void onDrawerSlide(float openRatio, int offsetPixels) {
                    // Nothing to do on slide
                }

                @Override
                public void onDrawerStateChange(int oldState, int newState) {
                    if (newState == MenuDrawer.STATE_CLOSED) {
                        commitTransactions();
                    }
                }
            });

            // The client is only built here. onStart, which runs after onCreate, connects it.
            setupLocationClient();

        } catch (Exception ex) {
        }
    }

    /**
     * Shows the terms dialog when the version cached by the TOS observer differs from the version
     * the user last accepted. Example: cached version "2" and accepted "1" show the dialog, and
     * Accept stores "2" so the next call shows nothing. When both keys are still empty they are
     * equal and no dialog appears.
     */
    public void getNeedToShowTOS() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        final String showTOS = sharedPref.getString("CURRENT_TOS","");
        final String showTOSVersion = sharedPref.getString("CURRENT_TOS_VERSION","");

        String savedTOS = sharedPref.getString("TOS_OK_VERSION",""); // need the saved TOS versionnr.

        if (!showTOSVersion.equals(savedTOS)) {
            // Show alert if the user not has confirm the current TOS
            View dialogView = LayoutInflater.from(getFragment(currentFragmentTag).getActivity()).inflate(R.layout.dialogfragment_conditions, null);

            TextView textConfirmInfo = (TextView)dialogView.findViewById(R.id.edit_confirminfo);
            textConfirmInfo.setText(showTOS);

            Button btnAccept = (Button) dialogView.findViewById(R.id.button_accept);

            AlertDialog.Builder builder = new AlertDialog.Builder(getFragment(currentFragmentTag).getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert);
            // The title combines the localized menu label with the cached version string.
            builder.setTitle(getString(R.string.menu_tos) + ", Version: " + showTOSVersion);
            builder.setView(dialogView);

            final AlertDialog alert = builder.create();

            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Accept records the displayed version as accepted. apply writes in the
                    // background, so the dialog closes without waiting for the write.
                    sharedPrefEditor.putString("TOS_OK_VERSION", showTOSVersion);
                    sharedPrefEditor.apply();
                    alert.dismiss();
                }
            });

            Button btnDeny = (Button) dialogView.findViewById(R.id.button_deny);
            btnDeny.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deny closes this activity and every activity below it in the same task with
                    // finishAffinity, so the app cannot be used without accepting.
                    finishAffinity();
                }
            });

            alert.show();

        }
    }


    /**
     * Each start re-subscribes to the push topic named in resources, unsubscribing first. The
     * outcome is only logged. It then connects the location client and checks the terms, but only
     * while the virtual card screen is current.
     */
    @Override
    public void onStart() {
        try {
            super.onStart();

            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.topicName));
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topicName)).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (!task.isSuccessful()) {
                        Log.d("Topic", "Topic subscription unsuccessful");
                    } else {
                        Log.d("Topic", "Topic subscription successful");
                    }
                }
            });

            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            }

            // The TOS check compares against whatever version the TOS observer cached by now. It
            // runs only when the virtual card screen is current.
            if (currentFragmentTag.equals(VirtualCardFragment.class.getSimpleName())) {
                getNeedToShowTOS();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Disconnects the location client, matching the connect in onStart.
     */
    @Override
    public void onStop() {
        try {
            super.onStop();

            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The dismiss has its own try, so a failing dismiss still lets the unregister below run.
     * Otherwise this destroyed activity would keep receiving bus events.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    // just in case
                    L.e(ex);
                }
            }
            EventBus.getDefault().unregister(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            // Stores only the tag. The fragments themselves are kept by the fragment manager's own
            // saved state.
            outState.putString(STATE_CURRENT_FRAGMENT, currentFragmentTag);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Routes a drawer tap. Without a card number, positions 0, 2 and 3 and the charge card item
     * open registration instead. The SEND_FEEDBACK and RECOMMEND_APP tags open the mail composer,
     * and any other tag names the fragment to show.
     */
    @Override
    protected void onMenuItemClicked(int position, MenuDrawerItem item) {
        try {
            String cardNr = SharedPreference.getInstance().getPreference(".cardno");
            if (cardNr.isEmpty()) {
                if (position == 0 || position == 2 || position == 3 || item.getTag().equals(ChargeCardFragment.class.getSimpleName())) {
                    startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_CODE_REGISTER);
                    menuDrawer.closeMenu();
                    return;
                }
            }


            if (item.getTag().equals("SEND_FEEDBACK")) {
                menuDrawer.closeMenu();
                // The third format argument is the literal "NULL" when no card number is stored,
                // otherwise the card number itself.
                String subject = new String();
                if (cardNr.isEmpty())
                    subject = String.format(getString(R.string.feedback_email_subject), DeviceUtils.getAppName(), DeviceUtils.getAppVersionName(), "NULL");
                if (!cardNr.isEmpty())
                    subject = String.format(getString(R.string.feedback_email_subject), DeviceUtils.getAppName(), DeviceUtils.getAppVersionName(), cardNr);

                DeviceUtils.startMailComposer(this, getString(R.string.ws_support_email), subject, "");

            } else {
                if (item.getTag().equals("RECOMMEND_APP")) {
                    menuDrawer.closeMenu();

                    String subject = String.format(getString(R.string.recommend_email_subject), DeviceUtils.getAppName());

                    String locations = SqlManager.getInstance().getFacilityLocationsText(this);

                    // The plural wording is chosen when the facility text contains the localized
                    // "and" between spaces, such as "A and B". A single name such as "A" gets the
                    // singular wording.
                    String locationsFormat = (locations.contains(" " + getString(R.string.and) + " ")) ? getString(R.string.recommend_email_locations_multiple) : getString(R.string.recommend_email_locations_single);
                    String anfuegeTxt = String.format(locationsFormat, locations);

                    // The body is the localized text with provider, Play store link and iOS link
                    // filled in, followed by the locations sentence and the closing line.
                    String body = String.format(getString(R.string.recommend_email_body), getString(R.string.ws_provider), DeviceUtils.getGooglePlayUrl(), getString(R.string.iosLink)) +
                            anfuegeTxt +
                            getString(R.string.recommend_email_locations_complimentary_close);

                    DeviceUtils.startMailComposer(this, "", subject, body);

                } else {

                    // switchFragment commits at once. The commit that the drawer triggers when it
                    // closes then finds nothing pending.
                    switchFragment(item.getTag());
                    menuDrawer.closeMenu();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected net.simonvt.menudrawer.Position getDrawerPosition() {
        return net.simonvt.menudrawer.Position.LEFT;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Only the home button is handled here, by toggling the drawer. Every other item goes
            // to the superclass.
            switch (item.getItemId()) {
                case android.R.id.home:
                    menuDrawer.toggleMenu();
                    return true;
            }

            return super.onOptionsItemSelected(item);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only when the code above threw; the item is then reported as not handled.
        return false;
    }

    @Override
    public void onBackPressed() {
        try {
            // If the menu is active, close it when back pressed
            // Else call super()
            int drawerState = menuDrawer.getDrawerState();
            if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
                menuDrawer.closeMenu();
                return;
            } else {
                super.onBackPressed();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the fragment whose tag is current may set the titles. A request from any other tag, for
     * example a detached fragment finishing late, is logged and ignored.
     */
    public void setActionBarTitles(String fragmentTag, String title, String subtitle) {
        try {
            if (fragmentTag.equals(currentFragmentTag) && getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
                getSupportActionBar().setSubtitle(subtitle);
            } else {
                L.d("fragmentTag tried to change title. Not cool!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when the target tag is already current. Otherwise it detaches the current
     * fragment, attaches the target into the drawer's content container, commits, and records the
     * new tag. Detaching rather than removing keeps the old fragment in the manager, so
     * getFragment finds it by tag next time instead of building a new one.
     */
    public void switchFragment(String fragmentTag) {
        try {

            String cardNr = SharedPreference.getInstance().getPreference(".cardno");

            if (currentFragmentTag != null && fragmentTag != null && currentFragmentTag.equals(fragmentTag)) {
                return;
            }



            if (currentFragmentTag != null) detachFragment(getFragment(currentFragmentTag));
            attachFragment(menuDrawer.getContentContainer().getId(), getFragment(fragmentTag), fragmentTag);
            commitTransactions();
            // The tag changes only after the commit. If anything above throws, the catch logs it
            // and the tag still names the previous screen.
            currentFragmentTag = fragmentTag;
        } catch (Exception ex) {
            Log.d("switchFragment", ex.getMessage());
        }
    }

    /**
     * Returns the same transaction on every call until commitTransactions sets the field back to
     * null. The fade transition is set once, when the transaction begins.
     */
    protected FragmentTransaction ensureTransaction() {
        try {
            if (fragmentTransaction == null) {
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            }
            return fragmentTransaction;
        } catch (Exception ex) {
            Log.d("ensureTransaction", ex.getMessage());
            return null;
        }
    }

    /**
     * Returns the fragment already registered under the tag, or creates one matching the tag. A
     * tag that matches no branch yields null. The card flags are applied only on creation, so an
     * existing fragment found by tag is returned unchanged.
     */
    private Fragment getFragment(String fragmentTag) {
        try {
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);

            String cardDisabled = SharedPreference.getInstance().getPreference(".carddisabled");
            String cardAlreadyInUse = SharedPreference.getInstance().getPreference(".cardalreadyinuse");

            // For the virtual card, customer data, survey and visits tags, a set flag replaces the
            // new fragment. The in-use check runs last, so with both flags "1" the already-in-use
            // screen is used, the reverse of onCreate's order. The replacement is then registered
            // under the requested tag.
            if (fragment == null) {
                if (fragmentTag.equals(CardDisabledFragment.class.getSimpleName())) {
                    fragment = new CardDisabledFragment();
                    menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                }
                if (fragmentTag.equals(CardAlreadyInUseFragment.class.getSimpleName())) {
                    fragment = new CardAlreadyInUseFragment();
                    menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                }
                if (fragmentTag.equals(VirtualCardFragment.class.getSimpleName())) {
                    fragment = new VirtualCardFragment();
                    menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                    if (cardDisabled.equals("1"))
                        fragment = new CardDisabledFragment();

                    if (cardAlreadyInUse.equals("1"))
                        fragment = new CardAlreadyInUseFragment();
                }
                if (fragmentTag.equals(NewsFragment.class.getSimpleName())) {
                    fragment = new NewsFragment();
                    menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                }
                if (fragmentTag.equals(ChargeCardFragment.class.getSimpleName())) {
                    fragment = new ChargeCardFragment();
                    menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                }
                if (fragmentTag.equals(CustomerDataFragment.class.getSimpleName())) {
                    fragment = new CustomerDataFragment();
                    menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                    if (cardDisabled.equals("1"))
                        fragment = new CardDisabledFragment();

                    if (cardAlreadyInUse.equals("1"))
                        fragment = new CardAlreadyInUseFragment();
                }
                if (fragmentTag.equals(SurveyDataFragment.class.getSimpleName())) {
                        fragment = new SurveyDataFragment();
                    menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                    if (cardDisabled.equals("1"))
                        fragment = new CardDisabledFragment();

                    if (cardAlreadyInUse.equals("1"))
                        fragment = new CardAlreadyInUseFragment();
                }
                if (fragmentTag.equals(CustomerVisitsFragment.class.getSimpleName())) {
                    fragment = new CustomerVisitsFragment();
                    menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                    if (cardDisabled.equals("1"))
                        fragment = new CardDisabledFragment();

                    if (cardAlreadyInUse.equals("1"))
                        fragment = new CardAlreadyInUseFragment();
                }
                if (fragmentTag.equals(FacilitiesFragment.class.getSimpleName())) {
                    fragment = new FacilitiesFragment();
                    menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                }
                if (fragmentTag.equals(ImprintFragment.class.getSimpleName())) {
                    fragment = new ImprintFragment();
                    menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                }
                if (fragmentTag.equals(SettingsFragment.class.getSimpleName())) {
                    fragment = new SettingsFragment();
                    menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                }
                if (fragmentTag.equals(TOSFragment.class.getSimpleName())) {
                    fragment = new TOSFragment();
                    menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                }
                if (fragmentTag.equals(PPFragment.class.getSimpleName())) {
                    fragment = new PPFragment();
                    menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                }
                if (fragmentTag.equals(EmployeeOverviewFragment.class.getSimpleName())) {
                    fragment = new EmployeeOverviewFragment();
                    menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                }


                // The AllowedToSee resource must read exactly "true". Otherwise the sales tag
                // falls through and yields null.
                if (getString(R.string.AllowedToSee).equals("true")) {
                    if (fragmentTag.equals(SalesOverviewFragment.class.getSimpleName())) {
                        fragment = new SalesOverviewFragment();
                        menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                    }
                }

            }

            return fragment;
        } catch (Exception ex) {
            Log.d("getFragment", ex.getMessage());
            return null;
        }
    }

    public void isSalesOverviewActive(final Boolean active) {
        try {
            // When active, the first refresh runs after 1000 ms and then every 60000 ms (60 s).
            // The runs happen on the Timer's own background thread, not the main thread. One timer
            // runs at most: a new request replaces it, and it stops once another screen is shown.
            if (active) {
                if (timer != null) timer.cancel();
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                      requestSalesOverview();
                    }
                }, 1000, 1000*60); //Every 60 seconds
            } else if (timer != null && !SalesOverviewFragment.class.getSimpleName().equals(currentFragmentTag)
                    && !EmployeeOverviewFragment.class.getSimpleName().equals(currentFragmentTag)) {
                timer.cancel();
            }
        } catch (Exception ex) {

        }
    }




    /**
     * A detached fragment is reattached. A fragment not yet added replaces the container's content
     * under the tag. A fragment already added and attached needs nothing. The work is queued in
     * the shared transaction and committed later by commitTransactions.
     */
    protected void attachFragment(int layout, Fragment f, String tag) {
        if (f != null) {
            try {
                if (f.isDetached()) {
                    ensureTransaction();
                    fragmentTransaction.attach(f);
                } else if (!f.isAdded()) {
                    ensureTransaction();
                    fragmentTransaction.replace(layout, f, tag);
                }
            } catch (Exception ex) {
                Log.d("attachFragment", ex.getMessage());
            }
        }
    }

    protected void detachFragment(Fragment f) {
        try {
            // Skipped for a null or already detached fragment, so switching away twice queues only
            // one detach.
            if (f != null && !f.isDetached()) {
                ensureTransaction();
                fragmentTransaction.detach(f);
            }
        } catch (Exception ex) {
            Log.d("detachFragment", ex.getMessage());
        }
    }

    protected void commitTransactions() {
        try {
            // Commits only a transaction that holds operations, then clears the field so the next
            // ensureTransaction begins a new one.
            if (fragmentTransaction != null && !fragmentTransaction.isEmpty()) {
                fragmentTransaction.commit();
                fragmentTransaction = null;
            }
        } catch (Exception ex) {
            Log.d("commitTransaction", ex.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            // Any other result, such as a cancelled registration, leaves the screen that was shown
            // before registration started.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case REQUEST_CODE_REGISTER:
                        switchFragment(VirtualCardFragment.class.getSimpleName());
                        break;
                }
            }
        } catch (Exception ex) {
            Log.d("onActivityResult", ex.getMessage());
        }
    }

    // #######################################
    // TaskFragment
    // #######################################

    @Override
    public void onPreExecute() {
        // Shows the spinner dialog as the task fragment starts its task.
        try {
            if (dialog != null) dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPostExecute(int taskId, Object result) {
        try {
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    // Just in case...
                    L.e(ex);
                }
            }
            // Only the QR code task produces a result here. Results of other ids are dropped once
            // the dialog has closed.
            if (taskId == TaskFragment.GET_QRCODE_BITMAP_TASK) {
                // The cast relies on the QR code task handing back a Bitmap. The bus delivers it
                // to whichever screen requested the code.
                Bitmap bitmap = (Bitmap) result;
                EventBus.getDefault().post(new Event.QrCodeBitmapCreatedEvent(bitmap));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Toggles the action bar's indeterminate progress. Request paths in onEvent turn it on, and
     * the observers turn it off.
     */
    private void setActionBarLoadingAnimation(boolean enable) {
        setSupportProgressBarIndeterminateVisibility(enable);
    }



    private void startRefreshAnimation(int msgID) {
        // Shows the SVProgressHUD over this activity with the given message. onEvent passes
        // R.string.empty_string.
        SVProgressHUD.showInView(this,getString(msgID),true);
    }

    private void stopRefreshAnimation() {
        // Closes the HUD opened by startRefreshAnimation; observers and the disabled or in-use
        // handlers call it.
        SVProgressHUD.dismiss(this);
    }

    // #######################################
    // GPS
    // #######################################

    private void createLocationRequest() {
        // Called only from setupLocationClient before the client is built, so the request exists
        // by the time onConnected may start updates.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Builds the client at most once, guarded by the null check, and registers this activity for
     * connection callbacks and failures.
     */
    private synchronized void setupLocationClient() {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                if (mGoogleApiClient == null) {
                    createLocationRequest();

                    mGoogleApiClient = new GoogleApiClient.Builder(this)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                }

        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // getLastLocation throws SecurityException when location permission is not granted.
            // That case is caught below with no further action.
            Location mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
            // The sticky post keeps the latest location on the bus, so a screen that registers
            // later still receives it. Without a last location, updates are requested instead.
            if (mCurrentLocation != null) {
                // Post the location event
                EventBus.getDefault().postSticky(new Event.UserLocationReceivedEvent(mCurrentLocation));
            } else {
                startLocationUpdates();
            }
        } catch (SecurityException e) {

        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        L.d("onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        L.d("onConnectionFailed");
    }

    @Override
    public void onLocationChanged(Location mCurrentLocation) {
        // Each non-null update replaces the earlier sticky location event of the same type. A null
        // location stops the updates.
        if (mCurrentLocation != null) {
            // Post the location event
            EventBus.getDefault().postSticky(new Event.UserLocationReceivedEvent(mCurrentLocation));
        } else {
            stopLocationUpdates();
        }
    }

    /**
     * Uses the 2000 ms and 1000 ms intervals set in createLocationRequest. SecurityException from
     * missing permission is caught with no action.
     */
    protected void startLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        } catch (SecurityException e) {

        }
    }

    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    // #######################################
    // EventBus
    // #######################################

    // Called when the following objects are posted to the EventBus
    public void onEvent(Object obj) {
        // Every object posted on the bus reaches this onEvent(Object), including the response
        // events this activity posts itself, which match no check below. Several independent
        // checks can match one event. Network-bound requests post NoNetworkAvailableEvent and
        // return early, which skips isSalesOverviewActive at the end.
        try {
            boolean isSalesOverview = false;

            // The flag is persisted so onCreate and getFragment choose the disabled screen later
            // too. CardIsRegistered sets both flags back to "0".
            if (obj instanceof Event.CustomerCardIsDisabledEvent) {
                stopRefreshAnimation();
                SharedPreference.getInstance().savePreference(".carddisabled", "1");
                switchFragment(CardDisabledFragment.class.getSimpleName());
            }

            if (obj instanceof Event.CustomerCardIsAlreadyInUseEvent) {
                stopRefreshAnimation();
                SharedPreference.getInstance().savePreference(".cardalreadyinuse", "1");
                switchFragment(CardAlreadyInUseFragment.class.getSimpleName());
            }

            if (obj instanceof Event.CardIsRegistered) {
                SharedPreference.getInstance().savePreference(".carddisabled", "0");
                SharedPreference.getInstance().savePreference(".cardalreadyinuse", "0");
            }

            // Clears the stored customer data, shows the facilities screen, and opens
            // registration, the same path onCreate takes for an unregistered card.
            if (obj instanceof Event.ResetCustomerDataEvent) {
                SharedPreference.getInstance().resetCustomerData();
                switchFragment(FacilitiesFragment.class.getSimpleName());
                startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_CODE_REGISTER);
            }

            if (obj instanceof Event.NoNetworkAvailableEvent) {
                AppMsg.makeText(this, R.string.no_network_available, AppMsg.STYLE_ALERT).show();
            }

            if (obj instanceof Event.SurveyResultsSend) {
                if (((Event.SurveyResultsSend) obj).results.equals("OK")) {
                    AppMsg.makeText(this, R.string.survey_send_success, AppMsg.STYLE_INFO).show();
                    switchFragment(VirtualCardFragment.class.getSimpleName());
                } else {
                    AppMsg.makeText(this, R.string.survey_send_failure, AppMsg.STYLE_ALERT).show();
                }
            }

            if (obj instanceof Event.RequestQrCodeBitmapEvent) {
                String cardNr = ((Event.RequestQrCodeBitmapEvent) obj).information;
                // The task fragment runs the bitmap task. onPreExecute shows the dialog, and
                // onPostExecute posts the bitmap back.
                mTaskFragment.startGetQrCodeBitmapTask(cardNr);
            }

            if (obj instanceof Event.RequestGetSurveyDataEvent) {
                if (!DeviceUtils.isNetworkAvailable()) {
                    EventBus.getDefault().post(new Event.NoNetworkAvailableEvent());
                    return;
                }
                requestGetSurveyData();
            }

            if (obj instanceof Event.RequestSetSurveyDataEvent) {
                if (!DeviceUtils.isNetworkAvailable()) {
                    EventBus.getDefault().post(new Event.NoNetworkAvailableEvent());
                    return;
                }
                String survey = ((Event.RequestSetSurveyDataEvent) obj).survey;
                String question = ((Event.RequestSetSurveyDataEvent) obj).question;
                String rating = ((Event.RequestSetSurveyDataEvent) obj).rating;

                requestSetSurveyData(survey, question, rating);
            }

            // The site info, news and registration requests are sent without a network check; a
            // failure reaches the observers' onException.
            if (obj instanceof Event.RequestGetSiteInfoUpToDateEvent) {
                requestGetSiteInfoUpToDate();
            }

            if (obj instanceof Event.RequestGetSiteNewsUpToDateEvent) {
                requestGetSiteNewsUpToDate();
            }

            if (obj instanceof Event.RequestRegisterCard) {
                String siteID = ((Event.RequestRegisterCard) obj).siteID;
                requestRegisterCard(siteID);
            }


            if (obj instanceof Event.RequestGetCurrentPP) {
                String site = ((Event.RequestGetCurrentPP) obj).site;
                requestGetNewestPP(site);
            }

            if (obj instanceof Event.RequestGetSiteInfoEvent) {
                requestGetSiteInfo();
            }


            if (obj instanceof Event.RequestGetReregisterApp) {
                String card = ((Event.RequestGetReregisterApp) obj).cardNo;
                String password = ((Event.RequestGetReregisterApp) obj).password;

                requestGetReregisterApp(card,password);
            }

            if (obj instanceof Event.RequestSetPushTokenEvent) {
                // Sends the token only the first time in this activity instance; later events are
                // ignored.
                if (!wasSentThisSession) {
                    wasSentThisSession = true;
                    String pushToken = ((Event.RequestSetPushTokenEvent) obj).pushToken;
                    requestSetPushTokenInfo(pushToken);
                }
            }

            if (obj instanceof Event.RequestGetContactBalanceEvent) {
                if (!DeviceUtils.isNetworkAvailable()) {
                    EventBus.getDefault().post(new Event.NoNetworkAvailableEvent());
                    return;
                }
                // The indicator goes on before the request, and the balance observer switches it
                // off.
                setActionBarLoadingAnimation(true);
                requestGetContactBalance();

            }


            if (obj instanceof Event.RequestGetContactInfoEvent) {
                if (!DeviceUtils.isNetworkAvailable()) {
                    EventBus.getDefault().post(new Event.NoNetworkAvailableEvent());
                    return;
                }
                // Opens the HUD that the contact info observer closes, or that the card-state
                // handlers close.
                startRefreshAnimation(R.string.empty_string);
                requestGetContactInfo();
            }

            if (obj instanceof Event.RequestSetContactInfoEvent) {
                if (!DeviceUtils.isNetworkAvailable()) {
                    EventBus.getDefault().post(new Event.NoNetworkAvailableEvent());
                    return;
                }

                CardContactInfo contactInfoToSend = ((Event.RequestSetContactInfoEvent) obj).data;
                setActionBarLoadingAnimation(true);
                requestSetContactInfo(contactInfoToSend);
            }



            if (obj instanceof Event.RequestGetCurrentTOS) {
                requestGetNewestTOS();
            }

            if (obj instanceof Event.RequestGetSiteNewsEvent) {

                // Stored news is cleared before the download, and the news observer clears it once
                // more when the reply arrives.
                SqlManager.getInstance().deleteAllSiteInfoNews();
                requestGetSiteNews();

            }

            if (obj instanceof Event.RequestGetSalesOverviewEvent) {
                if (!DeviceUtils.isNetworkAvailable()) {
                    EventBus.getDefault().post(new Event.NoNetworkAvailableEvent());
                    return;
                }
                setActionBarLoadingAnimation(true);
                requestSalesOverview();

                // Marks the timer as wanted. The first request goes out now, and
                // isSalesOverviewActive(true) schedules the next one after 1000 ms, so the
                // overview is fetched twice within the first second.
                isSalesOverview = true;

            }

            if (obj instanceof Event.RequestGetEmployeeOverviewEvent) {
                if (!DeviceUtils.isNetworkAvailable()) {
                    EventBus.getDefault().post(new Event.NoNetworkAvailableEvent());
                    return;
                }
                setActionBarLoadingAnimation(true);
                requestGetEmployeeOverview();

                // The employee screen also keeps the timer running, but the timer always calls
                // requestSalesOverview, not the employee request.
                isSalesOverview = true;

            }

            if (obj instanceof Event.RequestSetContactPaymentEvent) {
                if (!DeviceUtils.isNetworkAvailable()) {
                    EventBus.getDefault().post(new Event.NoNetworkAvailableEvent());
                    return;
                }

                ContactPaymentInfo contactPaymentInfoToSend = ((Event.RequestSetContactPaymentEvent) obj).data;
                setActionBarLoadingAnimation(true);
                requestSetContactPayment(contactPaymentInfoToSend);

                // A payment also starts the sales timer, so sales refreshes begin after a payment.
                isSalesOverview = true;
            }

            if (obj instanceof Event.RequestGetContactHistoryEvent) {
                if (!DeviceUtils.isNetworkAvailable()) {
                    EventBus.getDefault().post(new Event.NoNetworkAvailableEvent());
                    return;
                }
                setActionBarLoadingAnimation(true);
                requestGetContactHistory();
            }

            if (obj instanceof Event.RequestSetContactSendOverviewEvent) {
                if (!DeviceUtils.isNetworkAvailable()) {
                    EventBus.getDefault().post(new Event.NoNetworkAvailableEvent());
                    return;
                }
                setActionBarLoadingAnimation(true);
                requestSetContactSendOverview();
            }

            if (obj instanceof Event.RequestPasswordReset) {
                if (!DeviceUtils.isNetworkAvailable()) {
                    EventBus.getDefault().post(new Event.NoNetworkAvailableEvent());
                    return;
                }
             RequestPasswordInfo requestPasswordInfo = ((Event.RequestPasswordReset) obj).data;
             requestRequestPasswordInfo(requestPasswordInfo);
            }

            if (obj instanceof Event.RequestSetContactPasswordEvent) {
                if (!DeviceUtils.isNetworkAvailable()) {
                    EventBus.getDefault().post(new Event.NoNetworkAvailableEvent());
                    return;
                }
                startRefreshAnimation(R.string.empty_string);
                String oldPassword = ((Event.RequestSetContactPasswordEvent) obj).oldPassword;
                String newPassword = ((Event.RequestSetContactPasswordEvent) obj).newPassword;
                requestSetContactPassword(oldPassword, newPassword);
            }

            // Runs for every event that reaches this point. Most pass false, which cancels the
            // timer only under the screen rule in isSalesOverviewActive.
            isSalesOverviewActive(isSalesOverview);
        } catch (Exception ex) {
            // a request that could not be made stops its loading indicators
            L.e(ex);
            stopRefreshAnimation();
            setActionBarLoadingAnimation(false);
        }
    }

    /**
     * Posts the card disabled or card in use event and returns true for those two codes. Any other
     * code returns false and posts nothing. Callers check for a null code first, because equals is
     * called on it.
     */
    private boolean globalErrorCodeHandled(final String errorCode) {
        boolean isHandled = false;
        if (errorCode.equals("ERROR_CARD_DISABLED")) {
            EventBus.getDefault().post(new Event.CustomerCardIsDisabledEvent());
            isHandled = true;
        }
        if (errorCode.equals("ERROR_CARD_ALREADY_IN_USE")) {
            EventBus.getDefault().post(new Event.CustomerCardIsAlreadyInUseEvent());
            isHandled = true;
        }
        return isHandled;
    }

    // #######################################
    // WS
    // #######################################

    private void requestGetContactBalance() {
        // Each request method follows the same pattern. It builds a parameter Hashtable and an
        // envelope named after the operation, creates a new factory with a CustomSOAPRequester,
        // uses the endpoint from preferences and sets the SOAP action to the namespace plus the
        // operation name. The observer is registered before execute, so no reply is missed.
        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("CardNo", SharedPreference.getInstance().getPreference(".cardno"));
        parameters.put("DeviceID", DeviceUtils.getDeviceId());

        final BaseEnvelope envelope = new BaseEnvelope("GetContactBalance", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11Request<CardBalanceInfo> request = requestFactory.buildRequest(
                SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "GetContactBalance", CardBalanceInfo.class);

        request.registerObserver(soapObserverGetContactBalance);
        request.execute();
    }


    private void requestGetSiteInfoUpToDate() {
        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        // Only the site id is sent; no card number is needed for the up-to-date check.
        parameters.put("ID", SharedPreference.getInstance().getPreference(".wsguid"));

        final BaseEnvelope envelope = new BaseEnvelope("GetSiteInfoUpToDate", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11Request<UpToDateCheck> request = requestFactory.buildRequest(
                SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "GetSiteInfoUpToDate", UpToDateCheck.class);

        request.registerObserver(soapObserverGetSiteInfoUpToDate);
        request.execute();
    }

    private void requestGetSiteInfo() {

        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        // Asks for the full site info list for the site id. The list observer rebuilds the local
        // table from it.
        parameters.put("ID", SharedPreference.getInstance().getPreference(".wsguid"));


        final BaseEnvelope envelope = new BaseEnvelope("GetSiteInfo", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11ListRequest<SiteInfo> request = requestFactory.buildListRequest(
                SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "GetSiteInfo", SiteInfo.class);

        request.registerObserver(soapObserverGetSiteInfo);
        request.execute();
    }

    private void requestGetSiteNewsUpToDate() {
        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        // Only the site id is sent; the reply is the news last-update time.
        parameters.put("ID", SharedPreference.getInstance().getPreference(".wsguid"));


        final BaseEnvelope envelope = new BaseEnvelope("GetSiteNewsUpToDate", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11Request<UpToDateCheck> request = requestFactory.buildRequest(
                SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "GetSiteNewsUpToDate", UpToDateCheck.class);

        request.registerObserver(soapObserverGetSiteNewsUpToDate);
        request.execute();
    }

    private void requestGetContactInfo() {
        final Hashtable<String, String> parameters = new Hashtable<String, String>();

        parameters.put("CardNo", SharedPreference.getInstance().getPreference(".cardno"));
        parameters.put("DeviceID", DeviceUtils.getDeviceId());

        // The same operation name appears in the envelope and in the SOAP action, so both must
        // change together.
        final BaseEnvelope envelope = new BaseEnvelope("GetContactInfoNEW", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11Request<CardContactInfo> request = requestFactory.buildRequest(
                   SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "GetContactInfoNEW", CardContactInfo.class);

        request.registerObserver(soapObserverGetContactInfo);
        request.execute();
    }

    private void requestSetContactInfo(CardContactInfo contactInfoToSend) {
        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        // Hashtable rejects null values with a NullPointerException, so every getter here must
        // return non-null. onEvent's catch then stops the indicators.
        parameters.put("CardNo", SharedPreference.getInstance().getPreference(".cardno"));
        parameters.put("DeviceID", DeviceUtils.getDeviceId());
        parameters.put("Salutation", contactInfoToSend.getSalution());
        parameters.put("Name1", contactInfoToSend.getName1());
        parameters.put("Name2", contactInfoToSend.getName2());
        parameters.put("BirthDay", contactInfoToSend.getBirthday());
        parameters.put("Street", contactInfoToSend.getStreet());
        parameters.put("ZIP", contactInfoToSend.getZipCode());
        parameters.put("City", contactInfoToSend.getCity());
        parameters.put("Email", contactInfoToSend.getEmail());
        parameters.put("Mobile", contactInfoToSend.getMobile());
        parameters.put("Phone", contactInfoToSend.getPhone());
        parameters.put("NumberPlate", contactInfoToSend.getNumberPlate());


        final BaseEnvelope envelope = new BaseEnvelope("SetContactInfoNEW", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11Request<CardInfoResult> request = requestFactory.buildRequest(
                 SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "SetContactInfoNEW", CardInfoResult.class);

        request.registerObserver(soapObserverSetContactInfo);
        request.execute();
    }

    private void requestSetPushTokenInfo(String pushToken) {
        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("CardNo", SharedPreference.getInstance().getPreference(".cardno"));
        parameters.put("DeviceID", DeviceUtils.getDeviceId());
        parameters.put("PushToken", pushToken);

        final BaseEnvelope envelope = new BaseEnvelope("SetPushToken", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11Request<DefaultResult> request = requestFactory.buildRequest(
                SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "SetPushToken", DefaultResult.class);

        // No observer is registered, so the reply is never read.
        request.execute(); // we do not need a response
    }


    private void requestRequestPasswordInfo(RequestPasswordInfo requestPasswordInfo) {
        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("CardNo", SharedPreference.getInstance().getPreference(".cardno"));
        parameters.put("DeviceID", DeviceUtils.getDeviceId());
        parameters.put("Connection", requestPasswordInfo.getConnection());
        parameters.put("ConnectionType", requestPasswordInfo.getConnectionType());

        final BaseEnvelope envelope = new BaseEnvelope("SetContactPasswordRequest", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        // The reply is parsed into the same RequestPasswordInfo type that carried the request.
        final SOAP11Request<RequestPasswordInfo> request = requestFactory.buildRequest(
                SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "SetContactPasswordRequest", RequestPasswordInfo.class);

        request.registerObserver(soapObserverRequestPasswordInfo);
        request.execute();
    }

    private void requestGetReregisterApp(String cardNo, String password) {
        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        // The card number and password come from the event, not from preferences, under lower-case
        // parameter names.
        parameters.put("cardNumber", cardNo);
        parameters.put("password", password);

        final BaseEnvelope envelope = new BaseEnvelope("GetReregisterApp", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11Request<ReregisterInfo> request = requestFactory.buildRequest(
                SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "GetReregisterApp", ReregisterInfo.class);

        request.registerObserver(soapObserverReregisterAppInfo);
        request.execute();
    }


    private void requestGetSiteNews() {
        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("ID", SharedPreference.getInstance().getPreference(".wsguid"));

        final BaseEnvelope envelope = new BaseEnvelope("GetSiteNews", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11ListRequest<SiteInfoNews> request = requestFactory.buildListRequest(
                 SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "GetSiteNews", SiteInfoNews.class);

        request.registerObserver(soapObserverGetSiteNews);
        request.execute();
    }

    private void requestGetEmployeeOverview() {
        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("CardNo", SharedPreference.getInstance().getPreference(".cardno"));
        parameters.put("DeviceID", DeviceUtils.getDeviceId());


        final BaseEnvelope envelope = new BaseEnvelope("EmployeeOverview", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11ListRequest<EmployeeInfo> request = requestFactory.buildListRequest(
                 SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "EmployeeOverview", EmployeeInfo.class);

        request.registerObserver(soapObserverGetEmployeeOverview);
        request.execute();
    }

    private void requestGetSurveyData() {
        final Hashtable<String, String> parameters = new Hashtable<String, String>();

        final String cardNo = SharedPreference.getInstance().getPreference(".cardno");
        final String paramSite = SharedPreference.getInstance().getPreference(".wsguid");

        parameters.put("Site", paramSite);
        parameters.put("CardNo", cardNo);
        parameters.put("DeviceID", DeviceUtils.getDeviceId());


        final BaseEnvelope envelope = new BaseEnvelope("GetSurveyData", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11ListRequest<SurveyData> request = requestFactory.buildListRequest(
                 SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "GetSurveyData", SurveyData.class);

        request.registerObserver(soapObserverGetSurveyData);
        request.execute();
    }

    private void requestSetSurveyData(String survey, String question, String rating) {
        final Hashtable<String, String> parameters = new Hashtable<String, String>();

        final String cardNo = SharedPreference.getInstance().getPreference(".cardno");
        final String paramSite = SharedPreference.getInstance().getPreference(".wsguid");

        parameters.put("Survey", survey);
        parameters.put("Site", paramSite);
        parameters.put("Question", question);
        parameters.put("Rating", rating);
        parameters.put("CardNo", cardNo);
        parameters.put("DeviceID", DeviceUtils.getDeviceId());



        final BaseEnvelope envelope = new BaseEnvelope("SetSurveyResults", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11ListRequest<DefaultResult> request = requestFactory.buildListRequest(
                 SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "SetSurveyResults", DefaultResult.class);

        request.registerObserver(soapObserverSetSurveyData);
        request.execute();
    }

    private void requestSetContactPayment(ContactPaymentInfo paymentInfo) {

        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("CardNo", SharedPreference.getInstance().getPreference(".cardno"));
        parameters.put("DeviceID", DeviceUtils.getDeviceId());
        parameters.put("Amount", paymentInfo.getAmount());
        parameters.put("TaxAmount", paymentInfo.getTaxAmount());
        parameters.put("Method", paymentInfo.getMethod());

        final BaseEnvelope envelope = new BaseEnvelope("SetContactPayment", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11Request<ContactPaymentResult> request = requestFactory.buildRequest(
                SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "SetContactPayment", ContactPaymentResult.class);
        request.registerObserver(soapObserverSetContactPayment);
        request.execute();
    }

    private void requestRegisterCard(String siteID) {
        try {
            final Hashtable<String, String> parameters = new Hashtable<String, String>();
            // Sends only the site id and device id, with no card number. Exceptions are logged
            // here instead of reaching onEvent.
            parameters.put("SiteID", siteID);
            parameters.put("DeviceID", DeviceUtils.getDeviceId());
            final BaseEnvelope envelope = new BaseEnvelope("SetRegisterCard", parameters);

            final RequestFactory requestFactory = new RequestFactoryImpl();
            requestFactory.setSOAPRequester(new CustomSOAPRequester());

            final SOAP11Request<RegisterCardInfo> request = requestFactory.buildRequest(
                    SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "SetRegisterCard", RegisterCardInfo.class);
            request.registerObserver(soapObserverRegisterCard);
            request.execute();
        } catch (Exception ex) {
            Log.d("requestRegisterCard", ex.getMessage());
        }
    }

    private void requestSalesOverview() {
        // Also runs on the Timer's thread. The catch matters there: an exception escaping
        // TimerTask.run ends the Timer thread and stops all later refreshes.
        try {
            final Hashtable<String, String> parameters = new Hashtable<String, String>();
            parameters.put("CardNo", SharedPreference.getInstance().getPreference(".cardno"));
            parameters.put("DeviceID", DeviceUtils.getDeviceId());
            final BaseEnvelope envelope = new BaseEnvelope("SalesOverview", parameters);

            final RequestFactory requestFactory = new RequestFactoryImpl();
            requestFactory.setSOAPRequester(new CustomSOAPRequester());

            final SOAP11ListRequest<SalesOverviewInfo> request = requestFactory.buildListRequest(
                    SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "SalesOverview", SalesOverviewInfo.class);
            request.registerObserver(soapObserverGetSalesOverview);
            request.execute();
        } catch (Exception ex) {
            Log.d("requestSalesOverview", ex.getMessage());
        }
    }

    private void requestGetContactHistory() {

        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        // Card number and device id identify the account; the observer sorts the returned history.
        parameters.put("CardNo", SharedPreference.getInstance().getPreference(".cardno"));
        parameters.put("DeviceID", DeviceUtils.getDeviceId());

        final BaseEnvelope envelope = new BaseEnvelope("GetContactHistory", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11ListRequest<CardHistoryInfo> request = requestFactory.buildListRequest(
                SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "GetContactHistory", CardHistoryInfo.class);

        request.registerObserver(soapObserverGetContactHistory);
        request.execute();
    }

    private void requestGetNewestPP(String site) {
        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("CardNo", SharedPreference.getInstance().getPreference(".cardno"));
        parameters.put("Site", site);
        // The site comes from the event, unlike the terms request, which reads the site id from
        // preferences.
        final BaseEnvelope envelope = new BaseEnvelope("getNewestPP", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11ListRequest<PPInfo> request = requestFactory.buildListRequest(
                SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "getNewestPP", PPInfo.class);

        request.registerObserver(soapObserverGetNewestPP);
        request.execute();
    }

    private void requestGetNewestTOS() {
        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        // The site id is read from preferences here, not from the event that triggered the
        // request.
        parameters.put("Site", SharedPreference.getInstance().getPreference(".wsguid" ));

        final BaseEnvelope envelope = new BaseEnvelope("getNewestTOS", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11ListRequest<TOSInfo> request = requestFactory.buildListRequest(
                SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "getNewestTOS", TOSInfo.class);

        request.registerObserver(soapObserverGetTOSData);
        request.execute();
    }

    private void requestSetContactSendOverview() {

        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        // The reply leads to an AppMsg in the observer, not to a bus event.
        parameters.put("CardNo", SharedPreference.getInstance().getPreference(".cardno"));
        parameters.put("DeviceID", DeviceUtils.getDeviceId());

        final BaseEnvelope envelope = new BaseEnvelope("SetContactSendOverview", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11Request<CardInfoResult> request = requestFactory.buildRequest(
                SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "SetContactSendOverview", CardInfoResult.class);

        request.registerObserver(soapObserverSetContactSendOverview);
        request.execute();
    }

    private void requestSetContactPassword(String oldPassword, String newPassword) {
        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        // Both passwords go to the server as plain parameters next to the card number and device
        // id. The HUD opened in onEvent is closed by the observer.
        parameters.put("CardNo", SharedPreference.getInstance().getPreference(".cardno"));
        parameters.put("DeviceID", DeviceUtils.getDeviceId());
        parameters.put("OldPassword", oldPassword);
        parameters.put("NewPassword", newPassword);

        final BaseEnvelope envelope = new BaseEnvelope("SetContactPassword", parameters);

        final RequestFactory requestFactory = new RequestFactoryImpl();
        requestFactory.setSOAPRequester(new CustomSOAPRequester());

        final SOAP11Request<CardInfoResult> request = requestFactory.buildRequest(
                SharedPreference.getInstance().getPreference(".wsendpoint"), envelope, getString(R.string.ws_namespace) + "SetContactPassword", CardInfoResult.class);

        request.registerObserver(soapObserverSetContactPassword);
        request.execute();
    }

}
