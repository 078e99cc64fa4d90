/*
 * Process-wide device information: identifiers, build details and screen orientation. The unique
 * identifier and the device token are cached in static fields and persisted through KeychainItem
 * under fixed keys. A new unique identifier is derived from the advertising id, or from a random
 * UUID, with hyphens stripped and letters lowercased. For orientation, the Surface rotation and
 * Configuration orientation are mapped to a UIInterfaceOrientation. setInterfaceOrientation asks
 * the topmost view controller before requesting a screen orientation, and didChangeRotation
 * refreshes the stored value from the device.
 */
package net.jalsavo.papyrus.basekit;

import static net.jalsavo.papyrus.basekit.UIApplication.UIInterfaceOrientation.*;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

public class UIDevice
{
    /**
     * Lazily creates one instance on first use and returns the same one afterwards.
     */
    public static UIDevice getCurrentDevice()
    {
        if (sCurrentDevice == null)
            sCurrentDevice = new UIDevice();
        return sCurrentDevice;
    }

    public String getUniqueIdentifier()
    {
        final String kUniqueIdentifier = "Device:uniqueIdentifier";

        // The lookup order is memory cache, then keychain, then a newly generated id; the
        // generated id is saved, so later launches read the same value back.
        if (sUniqueIdentifier == null)
        {
            sUniqueIdentifier = KeychainItem.getPasswordForIdentifier(null, kUniqueIdentifier);
            if (sUniqueIdentifier == null)
            {
                // A 36-character UUID-style string with four hyphens becomes 32 lowercase
                // characters.
                String uniqueIdentifier = getDeviceUUID().toLowerCase().replace("-", "");
                KeychainItem.setPasswordForIdentifier(null, kUniqueIdentifier, uniqueIdentifier);
                sUniqueIdentifier = uniqueIdentifier;
            }
        }

        return sUniqueIdentifier;
    }

    public String getType()
    {
        return BaseKit.getDeviceType();
    }

    public String getModel()
    {
        return Build.MODEL;
    }

    public String getManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public String getName()
    {
        return Build.MODEL + "(" + Build.MANUFACTURER + ")";
    }

    public String getSystemVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public void setDeviceToken(String token)
    {
        final String kDeviceToken = "Device:deviceToken";
        // The token is written to the keychain only when it differs from the cached value, and
        // equals is called on it, so token must be non-null.
        if (!token.equals(sDeviceToken))
            KeychainItem.setPasswordForIdentifier(null, kDeviceToken, token);
        sDeviceToken = token;
    }

    public String getDeviceToken()
    {
        // A null read is not cached as a value, so the keychain is queried again on the next call.
        if (sDeviceToken == null)
            sDeviceToken = KeychainItem.getPasswordForIdentifier(null, "Device:deviceToken");
        return sDeviceToken;
    }

    public void setInterfaceOrientation(UIApplication.UIInterfaceOrientation orientation)
    {
        UIViewController vc = UIViewController.getTopmostViewController();
        // If the controller also accepts the orthogonal orientation (LandscapeLeft for a portrait
        // request, Portrait otherwise), the activity may rotate freely with the full sensor;
        // otherwise it is locked to the requested orientation. Either way the requested value is
        // stored.
        if (vc.shouldAutorotateToInterfaceOrientation(getOrthogonalOrientation(orientation)))
            vc.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        else
            vc.setRequestedOrientation(getScreenOrientation(orientation));
        mInterfaceOrientation = orientation;
    }

    public UIApplication.UIInterfaceOrientation getInterfaceOrientation()
    {
        return mInterfaceOrientation;
    }

    public UIApplication.UIInterfaceOrientation getDeviceOrientation()
    {
        // An Unknown reading falls back to the last stored orientation.
        UIApplication.UIInterfaceOrientation orientation = getDeviceOrientation(BaseKit.getRotation(),
                BaseKit.getOrientation());
        if (orientation == UIApplication.UIInterfaceOrientation.Unknown)
            orientation = mInterfaceOrientation;
        return orientation;
    }

    public void didChangeRotation()
    {
        // Meant to run after a rotation, so getInterfaceOrientation follows the device rather than
        // the last request.
        mInterfaceOrientation = getDeviceOrientation();
    }

    /**
     * For example, ROTATION_90 with a landscape configuration gives LandscapeLeft, while
     * ROTATION_90 with a portrait configuration gives PortraitUpsideDown. Any rotation other than
     * the four Surface constants gives Unknown.
     */
    protected UIApplication.UIInterfaceOrientation getDeviceOrientation(int rotation, int orientation)
    {
        if (rotation == Surface.ROTATION_0)
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                return LandscapeLeft;
            return Portrait;
        }
        else if (rotation == Surface.ROTATION_180)
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                return LandscapeRight;
            return PortraitUpsideDown;
        }
        else if (rotation == Surface.ROTATION_90)
        {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                return PortraitUpsideDown;
            return LandscapeLeft;
        }
        else if (rotation == Surface.ROTATION_270)
        {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                return Portrait;
            return LandscapeRight;
        }
        return Unknown;
    }

    protected int getScreenOrientation(UIApplication.UIInterfaceOrientation orientation)
    {
        if (orientation == Portrait)
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else if (orientation == PortraitUpsideDown)
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        else if (orientation == LandscapeLeft)
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else if (orientation == LandscapeRight)
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        // Unknown, or any value not matched above, leaves rotation to the sensor.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
    }

    protected UIApplication.UIInterfaceOrientation getOrthogonalOrientation(UIApplication.UIInterfaceOrientation orientation)
    {
        if (UIApplication.UIInterfaceOrientation.isPortrait(orientation))
            return LandscapeLeft;
        return Portrait;
    }

    // private
    private static UIDevice sCurrentDevice = null;
    private static String sUniqueIdentifier = null;
    private static String sDeviceToken = null;
    /**
     * This initializer runs while the field itself is still null, so an Unknown reading at
     * construction leaves it null.
     */
    private UIApplication.UIInterfaceOrientation mInterfaceOrientation = getDeviceOrientation();

    /**
     * Private, so getCurrentDevice is the only way to get an instance.
     */
    private UIDevice()
    {
    }

    /**
     * Prefers the advertising id. Any exception or null or all-zero result, including calling this on the main
     * thread, where the client throws, falls through to a fresh random UUID on every call.
     */
    private String getDeviceUUID()
    {
        try
        {
            AdvertisingIdClient.Info advertisingClientInfo = AdvertisingIdClient.getAdvertisingIdInfo(BaseKit.getApplication());
            String advertisingId = advertisingClientInfo != null ? advertisingClientInfo.getId() : null;
            if (advertisingId != null && !advertisingId.replace("0", "").replace("-", "").isEmpty())
                return advertisingId;
        }
        catch (Exception e)
        {
            /* Fall-through to default */
        }
        return UUID.randomUUID().toString();
    }
}
