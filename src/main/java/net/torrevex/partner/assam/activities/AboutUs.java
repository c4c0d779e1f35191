/*
 * Shows an about screen: it inflates the layout, applies the application's regular typeface to
 * seven text views, fills in the installed package's version and the support mail string, and
 * turns on the toolbar's up button. Leaving by the back key or by the up button both finish the
 * activity after setting a result. The two paths set the result codes in opposite order, so the
 * caller receives a different code depending on which one was used.
 */
package net.torrevex.partner.assam.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.util.DebugLog;

/**
 * The class AboutUs handles display of the version details
 * and screen behaviour.
 */
public class AboutUs extends CashewnutActivity {

    private static String TAG = AboutUs.class.getSimpleName();

    TextView versionText,
            mailText,
            appNameText,
            commentText,
            versionLabel,
            emailText,
            websiteText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // Stamps the inherited interaction time with the moment this screen is created.
        lastUserInteractionTime = System.currentTimeMillis();
        versionText = (TextView) findViewById(R.id.torrevex_version);
        mailText = (TextView) findViewById(R.id.mail_id);
        appNameText = (TextView) findViewById(R.id.et_app_name);
        commentText = (TextView) findViewById(R.id.Comment);
        versionLabel = (TextView) findViewById(R.id.torrevex_version_lbl);
        emailText = (TextView) findViewById(R.id.email);
        websiteText = (TextView) findViewById(R.id.website);

        versionText.setTypeface(CashewnutApplication.getRegularTypeface());
        mailText.setTypeface(CashewnutApplication.getRegularTypeface());
        appNameText.setTypeface(CashewnutApplication.getRegularTypeface());
        commentText.setTypeface(CashewnutApplication.getRegularTypeface());
        versionLabel.setTypeface(CashewnutApplication.getRegularTypeface());
        emailText.setTypeface(CashewnutApplication.getRegularTypeface());
        websiteText.setTypeface(CashewnutApplication.getRegularTypeface());


        // Get the version name and code and get it displayed on screen

        try {
            // Reads this app's own package with no flags and shows the name followed by the code
            // in brackets, so versionName 2.3 with versionCode 41 displays as 2.3(41). A lookup
            // failure is only logged, and the version view keeps its layout text.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionname = info.versionName;
            int versioncode = info.versionCode;
            versionText.setText(versionname + "(" + versioncode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.log(TAG + e.getMessage());
        }

        mailText.setText(R.string.support_mail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Method to handle the event when the back button is pressed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            try {
                setResult(RESULT_OK);
                // setResult keeps only the last value, so the back key delivers result code 106,
                // not RESULT_OK.
                setResult(106);
                finish();
            } catch (Exception e) {
                DebugLog.log(TAG + e.getMessage());
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Here RESULT_OK is set last and replaces 106, so the up button returns RESULT_OK
                // to the caller.
                setResult(106);
                setResult(RESULT_OK);
                finish();
                break;
        }
        // Reports every item as handled, including ids other than home, after the superclass has
        // seen it first.
        return true;
    }
}
