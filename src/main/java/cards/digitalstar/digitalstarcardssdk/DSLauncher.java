/*
 * Wraps the Android package and intent calls used to detect, launch, install and deep-link into
 * the companion app. A lazily created singleton holds the Context that init stores, and every
 * static method reads it. init must therefore run first, or the first m_context access throws
 * NullPointerException.
 */
package cards.digitalstar.digitalstarcardssdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

class DSLauncher
{
    private static DSLauncher m_instance;

    private Context m_context;

    private DSLauncher()
    {

    }

    public static synchronized DSLauncher getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new DSLauncher();
        }

        return m_instance;
    }

    public static void init(Context context)
    {
        getInstance().m_context = context;
    }

    public static boolean isDSCardsInstalled(String packageName)
    {
        final PackageManager packageManager = getInstance().m_context.getPackageManager();
        boolean packageInstalled = false;
        try
        {
            // getPackageInfo throws NameNotFoundException for an absent package, which is the only
            // way false is returned.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            packageInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            packageInstalled = false;
        }

        return packageInstalled;
    }

    public static void openPackage(String packageName)
    {
        final Intent launchIntent = getInstance().m_context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package with no launcher activity yields null, and then nothing happens.
        if (launchIntent != null)
        {
            getInstance().m_context.startActivity(launchIntent);
        }
    }

    public static void installPackage(String packageName)
    {
        try
        {
            // The market: URI needs a store app. Without one, ActivityNotFoundException falls
            // through to the web store URL, whose own failure is not caught.
            Uri packageUri = Uri.parse(DSConstants.MARKET_URL + packageName);
            Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, packageUri);
            getInstance().m_context.startActivity(googlePlayIntent);
        } catch (ActivityNotFoundException e)
        {
            Uri packageUri = Uri.parse(DSConstants.GOOGLE_PLAY_URL + packageName);
            Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, packageUri);
            getInstance().m_context.startActivity(googlePlayIntent);
        }
    }

    public static void openURL(String url)
    {
        Uri uri;

        try
        {
        	uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets the intent start from a non-Activity Context. A missing handler is
            // silently ignored, so callers cannot tell whether anything opened.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getInstance().m_context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
        }
    }

}
