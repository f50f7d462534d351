/*
 * A popup screen whose buttons close it, open help pages in the browser or open the in-app prices
 * screen. clickHandler maps each button id to one action. The about, FAQ and terms pages all go
 * through showUrl, which reads the stored "SipyUser" value from DB and builds the browser intent
 * from it.
 */
package com.GG.CheapCalls.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.GG.IntCalls.R;
import com.GG.IntCalls.Utils.DB;

public class AboutHelpPopupActivity extends CheapCallsActivity {

    protected static final String TAG = "AboutHelpPopupActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_help_popup);
    }

    /**
     * Gets the clicked view and picks the action by its id; an id that none of the five cases
     * handles does nothing.
     */
    public void clickHandler(View but)
    {
        switch (but.getId())
        {
            case R.id.btnX:
                // Closes only this popup, so the user returns to the activity that started it.
                finish();
                break;
            case R.id.btnAbout:
                this.aboutClicked();
                break;
            case R.id.btnFAQ:
                this.faqClicked();
                break;
            case R.id.btnPrice:
                this.pricesClicked();
                break;
            case R.id.btnTerms:
                this.termsClicked();
                break;
        }
        return;
    }

    protected void aboutClicked()
    {

        showUrl("http://www.phoneapp.example/app_help/about.php");

        return;
    }

    protected void faqClicked()
    {
        showUrl("http://www.phoneapp.example/app_help/faq.php");

        return;
    }

    protected void termsClicked()
    {
        showUrl("http://www.phoneapp.example/terms_app.html");

        return;
    }

    protected void showUrl(String url)
    {
        // A DB instance is opened just for this read and is closed before the intent starts.
        DB db = new DB(this.getApplicationContext());

        String user = db.getString("SipyUser", "");

        db.close();

        // Opens the page in the browser with the language and the SIP user id appended
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + "?lang=English" + "&userid=" + user));

        startActivity(browserIntent);

    }

    protected void pricesClicked()
    {
        // Prices open in PricesActivity inside the app, not in the browser like the other pages.
        Intent newIntent = new Intent().setClass(getApplicationContext(), PricesActivity.class);
        startActivity(newIntent);
    }

}
