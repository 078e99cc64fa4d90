/*
 * Decides when to prompt the user to log in to the cloud, update the app or rate the app, and
 * keeps a permanent ignore flag and a snooze deadline for each prompt in shared preferences.
 * Store, reading and mark events check the matching needs method, then schedule a delayed block
 * that checks the frozen flag and login state again when it runs before asking the delegate to
 * show the prompt. The delegate supplies login and cloud status and product lookups and is called
 * without a null check, so it must be set before any handler or check runs. Freezing does not
 * cancel scheduled blocks; it only makes them skip the delegate call.
 */
package net.jalsavo.storebase;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;

import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreProduct;

public class UserSuggestHelper {
    /**
     * Callbacks the helper depends on: two status queries, two prompt requests, and the product
     * lookup used by hasItemForInvoices.
     */
    public interface Delegate {
        boolean isLoggedInForUserSuggestHelper(UserSuggestHelper ush);
        boolean isCloudEnabledForUserSuggestHelper(UserSuggestHelper ush);
        void userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper ush, String message);
        void userSuggestHelperDidSuggestToRateApp(UserSuggestHelper ush);
        StoreProduct userSuggestHelperGetProductForIdentifier(UserSuggestHelper ush, String identifier);
    }

    private Delegate mDelegate;
    /**
     * Read inside each delayed block at the moment it runs, not when it is scheduled, so freezing
     * during the delay suppresses that prompt.
     */
    protected boolean mFreezed;
    /**
     * Start of the current reading session; set by didStartReadingBook, cleared by
     * didEndReadingBook, null when no session is open.
     */
    protected Date mReadingDate;

    //===------------------------------------------------------------------------------------------
    // 초기화 & 해제
    //===------------------------------------------------------------------------------------------

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    //===------------------------------------------------------------------------------------------
    // 기능
    //===------------------------------------------------------------------------------------------

    public void ignoreReasonToLogin(String reason) {
        // Permanent flag per reason: once set, needsToLoginForReason returns false for that reason
        // with no expiry, and nothing in this class clears it.
        final SharedPreferences.Editor mEditor = BaseKit.getDefaultPreferences().edit();
        mEditor.putBoolean(String.format("UserSuggest:IgnoreToLogin:%s", reason), true);
        mEditor.apply();
    }

    public void snoozeReasonToLogin(String reason) {
        AppSettings settings = AppSettings.getMainSettings();
        float days = settings.getFloatValueAtPath("Suggest/SnoozeDays", 7.0f);
        // The snooze length comes from settings, defaulting to 7 days; for example 7 * 24 * 3600 *
        // 1000 = 604,800,000 ms, which is added to the current time and stored as an absolute
        // deadline.
        int millis = (int)(days * 24.0f * 3600.0f * 1000.0f);
        final SharedPreferences.Editor mEditor = BaseKit.getDefaultPreferences().edit();
        mEditor.putLong(String.format("UserSuggest:DateToLogin:%s", reason), System.currentTimeMillis() + millis);
        mEditor.apply();
    }

    /**
     * Checks run in order: global promote switch, cloud status from the delegate, permanent
     * ignore, then snooze deadline; true only when all pass. Login state is not checked here, so
     * callers test it separately.
     */
    public boolean needsToLoginForReason(String reason) {
        AppSettings settings = AppSettings.getMainSettings();
        if (!settings.getBoolValueAtPath("Cloud/PromoteEnabled", true))
            return false;

        if (!isCloudEnabled())
            return false;

        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(BaseKit.getApplication());

        if (mPreferences.getBoolean(String.format("UserSuggest:IgnoreToLogin:%s", reason), false))
            return false;

        long dateToLogin = mPreferences.getLong(String.format("UserSuggest:DateToLogin:%s", reason), 0L);
        // 0 is the default and means never snoozed; once the clock passes the deadline the reason
        // becomes eligible again without the key being cleared.
        if (dateToLogin > 0L && System.currentTimeMillis() < dateToLogin)
            return false;

        return true;
    }

    public void ignoreUpdatingApp(String version) {
        final SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(BaseKit.getApplication()).edit();
        // Keyed by version, so ignoring one version does not suppress the prompt for a different
        // version string.
        mEditor.putBoolean(String.format("UserSuggest:IgnoreUpdatingApp:%s", version), true);
        mEditor.apply();
    }

    public void snoozeUpdatingApp(String version) {
        AppSettings settings = AppSettings.getMainSettings();
        float days = settings.getFloatValueAtPath("Update/SnoozeDays", 7.0f);
        int millis = (int)(days * 24.0f * 3600.0f * 1000.0f);
        final SharedPreferences.Editor mEditor = BaseKit.getDefaultPreferences().edit();
        mEditor.putLong(String.format("UserSuggest:DateToUpdateApp:%s", version), System.currentTimeMillis() + millis);
        mEditor.apply();
    }

    /**
     * Same ignore-then-snooze pattern as the login check, gated by Update/AutoPrompt, with no
     * cloud check.
     */
    public boolean needsUpdatingApp(String version) {
        AppSettings settings = AppSettings.getMainSettings();
        if (!settings.getBoolValueAtPath("Update/AutoPrompt", true))
            return false;

        SharedPreferences mPreferences = BaseKit.getDefaultPreferences();

        if (mPreferences.getBoolean(String.format("UserSuggest:IgnoreUpdatingApp:%s", version), false))
            return false;

        long dateToUpdateApp = mPreferences.getLong(String.format("UserSuggest:DateToUpdateApp:%s", version), 0L);
        if (dateToUpdateApp > 0L && System.currentTimeMillis() < dateToUpdateApp)
            return false;

        return true;
    }

    public void ignoreRatingApp() {
        final SharedPreferences.Editor mEditor = BaseKit.getDefaultPreferences().edit();
        mEditor.putBoolean("UserSuggest:IgnoreRatingApp", true);
        mEditor.apply();
    }

    public void snoozeRatingApp() {
        AppSettings settings = AppSettings.getMainSettings();
        float days = settings.getFloatValueAtPath("Rate/SnoozeDays", 7.0f);
        int millis = (int)(days * 24.0f * 3600.0f * 1000.0f);
        final SharedPreferences.Editor mEditor = BaseKit.getDefaultPreferences().edit();
        // A single global key, so one snooze covers every rating prompt.
        mEditor.putLong("UserSuggest:DateToRateApp", System.currentTimeMillis() + millis);
        mEditor.apply();
    }

    public boolean needsRatingApp() {
        AppSettings settings = AppSettings.getMainSettings();
        // Defaults to false, so the rating prompt stays off unless the setting enables it.
        if (!settings.getBoolValueAtPath("Rate/AutoPrompt", false))
            return false;

        SharedPreferences mPreferences = BaseKit.getDefaultPreferences();

        if (mPreferences.getBoolean("UserSuggest:IgnoreRatingApp", false))
            return false;

        long dateToRateApp = mPreferences.getLong("UserSuggest:DateToRateApp", 0L);
        if (dateToRateApp > 0L && System.currentTimeMillis() < dateToRateApp)
            return false;

        return true;
    }

    //===------------------------------------------------------------------------------------------
    // 이벤트 핸들러
    //===------------------------------------------------------------------------------------------

    public void didFreeze() {
        mFreezed = true;
    }

    public void didUnfreeze() {
        mFreezed = false;
    }

    public void didPurchaseProductsWithInvoices(ArrayList<PaymentInvoice> invoices) {
        // Prompts only when at least one product invoice grants items.
        if (needsToLoginForReason("Purchases") && hasItemForInvoices(invoices)) {
            // The prompt waits 3000 ms, and frozen and login state are tested again when the block
            // runs.
            BaseKit.performBlockAfterDelay(3000L, new Runnable() {
                @Override
                public void run() {
                    if ((!mFreezed) && (!isLoggedIn())) {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_019,
                                "구매한 도서를 다른 기기에서 다운로드할 수 있습니다.");
                        mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
                    }
                }
            });
            // Marked ignored right after scheduling, before the block runs, so this prompt is
            // offered once even if the delayed check then finds the helper frozen or the user
            // logged in.
            ignoreReasonToLogin("Purchases");
        }
    }

    public void didRestoreProductsWithInvoices(ArrayList<PaymentInvoice> invoices) {
        // Passes a copy of the invoice list to the item check.
        if (needsToLoginForReason("Restoring") && hasItemForInvoices(new ArrayList<PaymentInvoice>(invoices))) {
            BaseKit.performBlockAfterDelay(3000L, new Runnable() {
                @Override
                public void run() {
                    if ((!mFreezed) && (!isLoggedIn())) {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_020,
                                "구매복원한 도서를 다른 기기에서 다운로드할 수 있습니다.");
                        mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
                    }
                }
            });
            ignoreReasonToLogin("Restoring");
        }
    }

    public void didSubmitEventWithInvoices(StoreEvent event, ArrayList<PaymentInvoice> invoices) {
        if (needsToLoginForReason("Event") && hasItemForInvoices(invoices)) {
            BaseKit.performBlockAfterDelay(3000L, new Runnable() {
                @Override
                public void run() {
                    if ((!mFreezed) && (!isLoggedIn())) {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_021,
                                "이벤트로 받은 도서를 다른 기기에서 다운로드할 수 있습니다.");
                        mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
                    }
                }
            });
            ignoreReasonToLogin("Event");
        }
    }

    public void didRegisterCouponWithInvoices(ArrayList<PaymentInvoice> invoices) {
        // Shares the "Coupon" reason with didExchangeCouponWithInvoices, so ignoring it here
        // silences both.
        if (needsToLoginForReason("Coupon") && hasItemForInvoices(invoices)) {
            BaseKit.performBlockAfterDelay(3000L, new Runnable() {
                @Override
                public void run() {
                    if ((!mFreezed) && (!isLoggedIn())) {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_022,
                                "쿠폰으로 등록한 도서를 다른 기기에서 다운로드할 수 있습니다.");
                        mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
                    }
                }
            });
            ignoreReasonToLogin("Coupon");
        }
    }

    public void didExchangeCouponWithInvoices(ArrayList<PaymentInvoice> invoices) {
        // Unlike registering, the reason is marked ignored inside the block and only after the
        // message is delivered, so a frozen or logged-in state leaves the prompt eligible for the
        // next exchange.
        if (needsToLoginForReason("Coupon") && hasItemForInvoices(invoices)) {
            BaseKit.performBlockAfterDelay(3000L, new Runnable() {
                @Override
                public void run() {
                    if ((!mFreezed) && (!isLoggedIn())) {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_022,
                                "쿠폰으로 등록한 도서를 다른 기기에서 다운로드할 수 있습니다.");
                        mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
                        ignoreReasonToLogin("Coupon");
                    }
                }
            });
        }
    }

    public void didReceiveRewardForAdWithInvoices(ArrayList<PaymentInvoice> invoices) {
        // Follows the exchange pattern: "Ad" is ignored only once the message is actually
        // delivered.
        if (needsToLoginForReason("Ad") && hasItemForInvoices(invoices)) {
            BaseKit.performBlockAfterDelay(3000L, new Runnable() {
                @Override
                public void run() {
                    if ((!mFreezed) && (!isLoggedIn())) {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_023,
                                "리워드로 지급받은 도서를 다른 기기에서 다운로드할 수 있습니다.");
                        mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
                        ignoreReasonToLogin("Ad");
                    }
                }
            });
        }
    }

    /**
     * Event hooks that do nothing in this class.
     */
    public void willStartDownloadItem(MyBooksItem item) {}
    public void didFinishDownloadItem(MyBooksItem item) {}
    public void didFailToDownloadItem(MyBooksItem item) {}
    public void didEnterForeground() {}
    public void didEnterBackground() {}
    public void didMoveToLocation(PapyrusBook book, long location) {}

    public void didStartReadingBook(PapyrusBook book, long location) {
        mReadingDate = new Date();
    }

    public void didEndReadingBook(PapyrusBook book, long location) {
        long currentTime = System.currentTimeMillis();
        // Without a recorded start, the start time is 0, so the elapsed time equals the current
        // epoch time and always passes the threshold below.
        long startTime = (mReadingDate == null) ? 0L : mReadingDate.getTime();
        // Cleared before the check, so a second end call without a new start also measures from 0.
        mReadingDate = null;

        // 600000 * 2 = 1,200,000 ms, so the session must last longer than 20 minutes.
        if (currentTime - startTime > 600000 * 2) {
            // The rating prompt takes priority, and the reading login prompt is considered only
            // when no rating is due. Nothing here records that the rating prompt was shown, so it
            // stays due until ignoreRatingApp or snoozeRatingApp is called.
            if (needsRatingApp()) {
                BaseKit.performBlockAfterDelay(500L, new Runnable() {
                    @Override
                    public void run() {
                        if (!mFreezed) {
                            mDelegate.userSuggestHelperDidSuggestToRateApp(UserSuggestHelper.this);
                        }
                    }
                });
            } else if (needsToLoginForReason("Reading")) {
                BaseKit.performBlockAfterDelay(500L, new Runnable() {
                    @Override
                    public void run() {
                        if ((!mFreezed) && (!isLoggedIn())) {
                            String message = BKResources.getLocalizedString(R.string.msg_cloud_024,
                                    "방금 읽었던 부분을 다른 기기에서 이어서 읽을 수 있습니다.");
                            mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
                            ignoreReasonToLogin("Reading");
                        }
                    }
                });
            }
        }
    }

    public void didSaveMark(PapyrusBook book, PapyrusMark mark) {
        // Every saved mark repeats this check until the prompt has been delivered once; the delay
        // is shorter, 500 ms.
        if (needsToLoginForReason("Mark")) {
            BaseKit.performBlockAfterDelay(500L, new Runnable() {
                @Override
                public void run() {
                    if ((!mFreezed) && (!isLoggedIn())) {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_025,
                                "기기를 변경하거나 앱을 삭제해도 독서노트가 보관됩니다.");
                        mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
                        ignoreReasonToLogin("Mark");
                    }
                }
            });
        }
    }

    //===------------------------------------------------------------------------------------------
    // 도우미 기능
    //===------------------------------------------------------------------------------------------

    protected boolean hasItemForInvoices(ArrayList<PaymentInvoice> invoices) {
        // Returns true at the first product invoice whose product resolves and lists at least one
        // item. Other invoice types, unknown identifiers and products with null or empty item
        // lists are skipped, and an empty list returns false.
        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                StoreProduct product = mDelegate.userSuggestHelperGetProductForIdentifier(this, invoice.getIdentifier());
                ArrayList<String> items = (product != null) ? product.getItems() : null;
                if (items != null && items.size() > 0)
                    return true;
            }
        }
        return false;
    }

    protected boolean isCloudEnabled() {
        return mDelegate.isCloudEnabledForUserSuggestHelper(this);
    }

    protected boolean isLoggedIn() {
        return mDelegate.isLoggedInForUserSuggestHelper(this);
    }
}
