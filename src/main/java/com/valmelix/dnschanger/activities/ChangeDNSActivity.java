/*
 * Lets the user pick a preset DNS pair or type two custom IPv4 addresses, then starts or stops the
 * DNS service through ServiceManager and recolours the screen to match its state. Every change to
 * either field is written at once to PreferenceManager, as is the spinner index, and onResume
 * reads them back. Start and stop presses disable the button. The started and stopped broadcasts
 * are received only between onResume and onPause; they call updateUI to re-enable the button and
 * then start polling for an interstitial ad to show. Analytics events go to the tracker taken from
 * the application in onCreate.
 */
package com.valmelix.dnschanger.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valmelix.dnschanger.DNSChanger;
import com.valmelix.dnschanger.R;
import com.valmelix.dnschanger.preferences.PreferenceManager;
import com.valmelix.dnschanger.service.ServiceManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.ganfra.materialspinner.MaterialSpinner;

import info.hoang8f.widget.FButton;

import java.util.List;

public class ChangeDNSActivity extends AppCompatActivity {

    private LinearLayout mDNSChangerLinearLayout;
    private ActionBar actionBar;
    private Window window;
    private FButton mRateUsButton;
    private FButton mLikeFacebookButton;
    private InterstitialAd mInterstitialAd;
    private Tracker mTracker;
    private EditText mDNS1;
    private EditText mDNS2;
    private FButton mStartStopButton;
    private MaterialSpinner mSpinner;
    private TextView mStateText;
    /**
     * Runs the ad-polling runnables on the main thread. onDestroy clears its queue so that no
     * pending check outlives the activity.
     */
    private final Handler mHandler = new Handler();
    /**
     * Handles both service broadcasts the same way. updateUI reads ServiceManager.isWorking()
     * rather than the intent's action, so the intent contents are not used.
     */
    private final BroadcastReceiver UIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI();
            showAdWhenLoaded(500);
        }
    };

    /**
     * Order matters here: the layout must be set before initViews looks up views, and the views
     * must exist before the spinner, text watchers and click listeners are attached to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DNSChanger application = (DNSChanger) getApplication();
        mTracker = application.getDefaultTracker();
        setContentView(R.layout.activity_main);
        setActionBar();
        initViews();
        setSpinner();
        editTextListener();
        setClickListeners();
        loadAds();
    }

    /**
     * An interstitial can be shown once per load, so closing one requests the next straight away.
     * The first request starts here so that an ad may be ready by the first state broadcast.
     */
    private void loadAds() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("4b5d467c88b7bd63")
                .addTestDevice("04157df47a383a0c").build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Mirrors each field to PreferenceManager on every change, including changes made by setText
     * from a preset or from loadLastState, so the stored pair follows what is displayed.
     */
    private void editTextListener() {
        mDNS1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                PreferenceManager.setDNS1(mDNS1.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mDNS2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                PreferenceManager.setDNS2(mDNS2.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Fills both fields with a preset pair and sets TYPE_NULL so that no keyboard opens for them.
     * The text watchers store the pair as a side effect of setText.
     */
    private void setDNSEditText(final String dns1, final String dns2) {
        mDNS1.setText(dns1);
        mDNS2.setText(dns2);
        mDNS1.setInputType(InputType.TYPE_NULL);
        mDNS2.setInputType(InputType.TYPE_NULL);
    }

    /**
     * The spinner index is stored and later reused as the selection, so the order of ITEMS is part
     * of the saved state. For example, index 1 means Google DNS both here and in
     * PreferenceManager.
     */
    private void setSpinner() {
        String[] ITEMS = {getString(R.string.custom_dns), "Google DNS", "Open DNS", "Yandex DNS", "Level3 DNS"};
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ITEMS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // While the service runs, the selection is put back to the stored index, so the
                // preset cannot change under an active connection. Nothing is stored in this
                // branch.
                if (ServiceManager.isWorking()) {
                    mSpinner.setSelection(PreferenceManager.getSpinner());
                } else {
                    PreferenceManager.setSpinner(position);
                    switch (parent.getItemAtPosition(position).toString()) {
                        case "Google DNS":
                            setDNSEditText("8.8.8.8", "8.8.4.4");
                            break;
                        case "Open DNS":
                            setDNSEditText("208.67.222.222", "208.67.220.220");
                            break;
                        case "Yandex DNS":
                            setDNSEditText("77.88.8.8", "77.88.8.1");
                            break;
                        case "Level3 DNS":
                            setDNSEditText("209.244.0.3", "209.244.0.4");
                            break;
                        case "Comodo Secure DNS":
                            setDNSEditText("8.26.56.26", "8.20.247.20");
                            break;
                        // The custom entry at index 0 lands here. The fields keep their current
                        // text and become editable again with the phone-class keypad, undoing the
                        // TYPE_NULL set by a preset.
                        default:
                            mDNS1.setInputType(InputType.TYPE_CLASS_PHONE);
                            mDNS2.setInputType(InputType.TYPE_CLASS_PHONE);
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setClickListeners() {
        mStartStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStopButtonPressed();
            }
        });
        mRateUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarket();
            }
        });
        mLikeFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchFacebook();
            }
        });

    }

    /**
     * Tries the Facebook app link first. MATCH_DEFAULT_ONLY counts only activities that accept the
     * default category, which is what startActivity resolves to.
     */
    public final void launchFacebook() {
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
        facebookIntent.setData(Uri.parse("fb://page/000000000000000"));
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(facebookIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Fall back to the web page when no app can open the Facebook link
        if (list.size() == 0) {
            facebookIntent.setData(Uri.parse("https://dnschanger.example/home"));
        }
        startActivity(facebookIntent);
    }

    /**
     * Works as a two-phase toggle. The button is disabled on press and re-enabled only by updateUI
     * once the started or stopped broadcast arrives, which blocks a second press while the service
     * changes state.
     */
    private void startStopButtonPressed() {
        if (ServiceManager.isWorking()) {
            ServiceManager.stop();
            mStartStopButton.setEnabled(false);
            mStateText.setText(R.string.disconnecting);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("Stop button pressed")
                    .build());
        } else {
            if (isDNSValid()) {
                // Once the stored start count reads 2 and no rating is stored, a press shows the
                // rate popup instead of starting. Only a successful start raises the count and "No
                // thanks" stores nothing, so later presses keep showing the popup until "Rate now"
                // is chosen. Rating does not start the service; the next press does.
                if (PreferenceManager.getStartCount() == 2 && !PreferenceManager.getRateCompleted()) {
                    showRatePopup();
                } else {
                    ServiceManager.start();
                    mStartStopButton.setEnabled(false);
                    mStateText.setText(R.string.connecting);
                    PreferenceManager.increaseStartCount();
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Start button pressed")
                            .build());
                }
            }
        }
    }

    /**
     * The dialog is not cancelable, so the user must choose one of the two buttons. The rating is
     * stored as done even if the store link fails, because the exception is swallowed before
     * setRateCompleted runs.
     */
    private void showRatePopup() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.rate_to_use_popup_message))
                .setPositiveButton(getString(R.string.rate_now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=com.valmelix.dnschanger"));
                        try {
                            startActivity(i);
                        } catch (Exception ignored) {
                        }
                        PreferenceManager.setRateCompleted();
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Rate popup accepted")
                                .build());
                    }
                })
                .setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Rate popup canceled")
                                .build());
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void initViews() {
        mStartStopButton = findViewById(R.id.start_stop_button);
        mRateUsButton = findViewById(R.id.rate_us_button);
        mLikeFacebookButton = findViewById(R.id.like_facebook_buttons);
        mDNSChangerLinearLayout = findViewById(R.id.dnschanger_linear_layout);
        mSpinner = findViewById(R.id.spinner);
        mDNS1 = findViewById(R.id.dns1_edittext);
        mDNS2 = findViewById(R.id.dns2_edittext);
        mStateText = findViewById(R.id.state_text);
        // Only accept partial IPv4 addresses with octets up to 255
        InputFilter[] filters = new InputFilter[1];
        // Builds the text as it would read after the edit by splicing source into dest. Returning
        // an empty string drops the typed characters; returning null keeps them unchanged.
        filters[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                if (end > start) {
                    String destTxt = dest.toString();
                    String resultingTxt = destTxt.substring(0, dstart) +
                            source.subSequence(start, end) +
                            destTxt.substring(dend);
                    // Allows up to four groups of one to three digits, each after the first
                    // preceded by a dot, and permits a trailing dot. So "10.0." passes, while
                    // "1234", ".1" and "1..2" do not.
                    if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                        return "";
                    } else {
                        // split drops trailing empty strings, so "10.0." yields {"10","0"} and
                        // each element parsed is a non-empty digit run. For example, "192.256" is
                        // rejected because 256 > 255.
                        String[] splits = resultingTxt.split("\\.");
                        for (String split : splits) {
                            if (Integer.valueOf(split) > 255) {
                                return "";
                            }
                        }
                    }
                }
                return null;
            }

        };
        // The same stateless filter instance serves both fields. setFilters replaces any filters
        // the layout had set.
        mDNS1.setFilters(filters);
        mDNS2.setFilters(filters);
        window = getWindow();
    }

    /**
     * Keeps the action bar in a field, or leaves it null if the theme has none, so the state
     * colours can recolour it later. setElevation takes pixels.
     */
    private void setActionBar() {
        if (getSupportActionBar() != null) {
            actionBar = getSupportActionBar();
            actionBar.setElevation(4);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            share();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registered in onResume and removed in onPause, so state changes that happen while the screen
     * is hidden are not received. The updateUI call in onResume covers them instead.
     * unregisterReceiver throws if the receiver is not registered, and the catch blocks swallow
     * such failures.
     */
    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DNS_CHANGER_STARTED");
        intentFilter.addAction("DNS_CHANGER_STOPPED");
        try {
            registerReceiver(UIUpdateReceiver, intentFilter);
        } catch (Exception ignored) {
        }
    }

    private void unRegisterBroadcast() {
        try {
            unregisterReceiver(UIUpdateReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Derives the whole look from ServiceManager.isWorking() alone, so repeated calls are
     * harmless. Each call also re-enables a button left disabled by a press.
     */
    private void updateUI() {
        if (ServiceManager.isWorking()) {
            setUIEnabled();
        } else {
            setUIDisabled();
        }
    }

    /**
     * Gives the connected look: stop colours, the STOP label, and locked address fields so the
     * active pair cannot be edited.
     */
    private void setUIEnabled() {
        mDNSChangerLinearLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.stopLightColor));
        mRateUsButton.setButtonColor(ContextCompat.getColor(this, R.color.stopButtonColor));
        mLikeFacebookButton.setButtonColor(ContextCompat.getColor(this, R.color.stopButtonColor));
        mStartStopButton.setButtonColor(ContextCompat.getColor(this, R.color.stopButtonColor));
        mStartStopButton.setText(getString(R.string.STOP));
        mStateText.setText(R.string.connected);
        mDNS1.setEnabled(false);
        mDNS2.setEnabled(false);
        mStartStopButton.setEnabled(true);
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.stopLightColor)));
        }
        // Window.setStatusBarColor exists only from Lollipop on, so older devices keep the theme's
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.stopLightColor));
        }
    }

    private void setUIDisabled() {
        mDNSChangerLinearLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        mRateUsButton.setButtonColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        mLikeFacebookButton.setButtonColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        mStartStopButton.setButtonColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        mStartStopButton.setText(getString(R.string.START));
        mStateText.setText(R.string.not_connected);
        mStartStopButton.setEnabled(true);
        mDNS1.setEnabled(true);
        mDNS2.setEnabled(true);
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
    }

    /**
     * updateUI runs before loadLastState. The setSelection call there may trigger onItemSelected,
     * which just reapplies the same stored index while the service runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
        loadLastState();
        registerBroadcast();
        addShortcut();
        mTracker.setScreenName("CHANGE DNS ACTIVITY");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The flag is stored right after the broadcast, whether or not a launcher acted on it, so
     * later resumes skip this step.
     */
    private void addShortcut() {
        if (!PreferenceManager.getShortcutAdded()) {
            createShortcutIcon();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterBroadcast();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends the launcher INSTALL_SHORTCUT broadcast, carrying an intent that opens this activity
     * plus the app name and launcher icon.
     */
    private void createShortcutIcon() {

        Intent HomeScreenShortCut = new Intent(this, ChangeDNSActivity.class);
        HomeScreenShortCut.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, HomeScreenShortCut);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher));

        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        sendBroadcast(addIntent);

        PreferenceManager.setShortcutCompleted();

    }

    /**
     * A missing store app only suppresses the launch; the toast is shown either way.
     */
    private void openMarket() {
        Toast.makeText(this, R.string.give_us_stars, Toast.LENGTH_LONG).show();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=com.valmelix.dnschanger"));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public boolean isDNSValid() {

        // A valid address has exactly three dots and does not end with one
        int num1 = mDNS1.getText().toString().length() - mDNS1.getText().toString().replace(".", "").length();
        int num2 = mDNS2.getText().toString().length() - mDNS2.getText().toString().replace(".", "").length();
        boolean valid1 = num1 == 3 && !mDNS1.getText().toString().endsWith(".");
        boolean valid2 = num2 == 3 && !mDNS2.getText().toString().endsWith(".");

        // Only the dots are checked here. The input filter already limits the allowed
        // characters and each octet to 255, and refuses a leading or doubled dot.
        if (!valid1)
            mDNS1.setError(getString(R.string.dns_not_valid_message));

        if (!valid2)
            mDNS2.setError(getString(R.string.dns_not_valid_message));

        return valid1 && valid2;
    }

    private void share() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getString(R.string.share_text);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(sharingIntent);
    }

    /**
     * The first check waits extraDelay + 500 ms, which is 1000 ms when called from the receiver.
     * The chain ends once an ad is shown.
     */
    private void showAdWhenLoaded(final int extraDelay) {
        // Poll until the interstitial is loaded, then show it
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Not loaded yet: checks again every 500 ms, until onDestroy drops the checks.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    showAdWhenLoaded(0);
                }
            }
        }, extraDelay + 500);

    }

    /**
     * Restores the spinner index and both fields from PreferenceManager. The text watchers write
     * the same values straight back.
     */
    private void loadLastState(){
        mSpinner.setSelection(PreferenceManager.getSpinner());
        mDNS1.setText(PreferenceManager.getDNS1());
        mDNS2.setText(PreferenceManager.getDNS2());
    }
}
