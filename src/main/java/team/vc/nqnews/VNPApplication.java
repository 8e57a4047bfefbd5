package team.vc.nqnews;

import android.app.Application;
import android.graphics.Typeface;

import java.net.CookieHandler;

import Networking.DownloadIssueInBackground;
import VirtualNewsPaper.VNPDatabaseCenter;
import garriRel.ContentCenter.ContentCenter;
import garriRel.Helper.UniversalGetter;
import garriRel.Networking.APIManager;
import garriRel.Networking.WebkitCookieManagerProxy;

/**
 * The app's start: sets up the library and starts the background download of the editions.
 */
public class VNPApplication extends Application {

    private static VNPApplication instance = null;

    public static VNPApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        UniversalGetter.setContext(this);
        // The app's database first: the content center opens the database through DatabaseCenter.
        VNPDatabaseCenter.getInstance();
        // APIManager's Handler needs the main thread's Looper.
        APIManager.getInstance();
        CookieHandler.setDefault(new WebkitCookieManagerProxy());
        ContentCenter.getInstance();
        new DownloadIssueInBackground().execute();
    }

    /**
     * @return the typeface of the button texts
     */
    public Typeface getFont() {
        return Typeface.DEFAULT;
    }
}
