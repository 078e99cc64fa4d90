package net.jalsavo.storebase;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.NSLocale;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;

/**
 * Store screen that implements the data-source and delegate interfaces of the pane, banner,
 * showcase, card, cell and widget object views. The update methods below copy store, download,
 * points and membership state onto buttons, labels and progress views, using each view's own
 * properties ("format", "inverts-value", "hides-when-expired" and so on) to decide what is shown.
 */
public class StoreBaseView extends BKView implements
        PapyrusSbmlView.Delegate,

        PanesObjectView.DataSource,
        PanesObjectView.Delegate,
        BannerObjectView.DataSource,
        BannerObjectView.Delegate,
        ShowcaseObjectView.DataSource,
        ShowcaseObjectView.Delegate,
        CardObjectView.DataSource,
        CardObjectView.Delegate,
        CellObjectView.DataSource,
        CellObjectView.Delegate,
        WidgetObjectView.DataSource,

        StoreBaseViewExport
{
    protected ArrayList<PapyrusButton> mActionButtons;
    private StoreCatalog mCatalog;
    /**
     * Per-label dates; an entry here takes precedence over the date passed into updateDateLabel.
     */
    protected HashMap<PapyrusLabel, Date> mDatesDict;
    protected StoreFile mDownloadingFile;
    protected StoreItem mDownloadingItem;
    /**
     * When set, product and membership expiry labels stay hidden whatever their dates say.
     */
    private boolean mExpiryLabelsHidden;

    private void updateDownloadingButtonForItem(PapyrusButton button, StoreItem item) {
        MyBooksItem mbc = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        float progress = mbc.getFileProgress();
        if (mbc.getReceivedSize() > 0L) {
            // The cast truncates, so 0.456 shows "45%" and 0.999 shows "99%". Only a progress of
            // exactly 1.0 switches to the processing text. While nothing has been received yet,
            // the selected label is left as it was.
            String formattedText = String.format("%d%%", (int)(progress * 100));
            String labelText = progress == 1.0f ? BKResources.getLocalizedString(R.string.label_processing, "처리 중") : formattedText;
            button.setSelectedLabel(labelText);
        }
    }

    private void updateDownloadButtonForFile(PapyrusButton button, StoreFile file) {
        if (file.isValid()) {
            button.setSelected(false);
            button.setHidden(true);
        }
        else if (getFileStorage().isDownloadingFile(file)) {
            button.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));

            button.setSelected(true);
            // A selected button stays visible unless the button is configured to hide while
            // selected.
            button.setHidden(hidesWhenSelectedForButton(button));

            setDownloadingViewForFile(button, file);
            updateDownloadingButtonForFile(button, file);
            // Remembers which file is downloading so its progress can be refreshed later.
            mDownloadingFile = file;
        }
        else if (getFileStorage().containsFileInDownloadQueue(file)) {
            button.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));

            button.setSelected(true);
            button.setHidden(hidesWhenSelectedForButton(button));
        }
        else {
            // Restores the label from the button's "label" property, because the downloading and
            // waiting branches overwrite it.
            Object defaultLabel = button.valueForProperty("label", null);

            button.setLabel((String)defaultLabel);
            button.setSelected(false);
            button.setHidden(false);
        }
    }

    private void updateDownloadingButtonForFile(PapyrusButton button, StoreFile file) {
        float progress = file.getFileProgress();
        if (file.getReceivedSize() > 0L) {
            String formattedText = String.format("%d%%", (int)(progress * 100));
            String labelText = progress == 1.0f ? BKResources.getLocalizedString(R.string.label_processing, "처리 중") : formattedText;
            button.setSelectedLabel(labelText);
        }
    }

    private void updateReadingProgressButtonForItem(PapyrusButton button, StoreItem item) {
        MyBooksItem mbc = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        // The format comes from the button's "format" property and must take one floating-point
        // argument. With the default "%.0f%%", a reading progress of 42.6 shows "43%".
        button.setLabel(String.format((String)button.valueForProperty("format", "%.0f%%"), mbc.getReadingProgress()));
    }

    private void updateReadingDoneButtonForItem(PapyrusButton button, StoreItem item) {
        MyBooksItem mbc = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        boolean invertsValue = button.boolValueForProperty("inverts-value", false);

        // "inverts-value" flips the selection, so a done item shows unselected.
        if (mbc.isReadingDone())
            button.setSelected(!invertsValue);
        else
            button.setSelected(invertsValue);
    }

    private void updatePointsButtonForPoints(PapyrusButton button, StorePoints points) {
        PricingProduct product = getPricingProductForObjectView(button);

        // An unpurchasable or missing pricing product disables the button whatever the balance.
        if (product != null && product.canPurchase()) {
            PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);

            // Equality is enough: a total of 500 enables a product whose raw price is 500.
            if (pointsInfo != null && pointsInfo.getTotalAmount() >= product.getRawPrice())
                button.setEnabled(true);
            else
                button.setEnabled(false);
        }
        else {
            button.setEnabled(false);
        }
    }

    private void updateWishlistButtonForItem(PapyrusButton button, StoreItem item) {
        if (getWishList().containsItem(item))
            button.setEnabled(false);
        else
            button.setEnabled(true);
    }

    private void updatePriceLabelForProduct(PapyrusLabel label, StoreProduct product) {
        PricingProduct pricingProduct = getPricingProductForObjectView(label);

        // If the product cannot be purchased yet, the current text and the spinning activity
        // indicator are left untouched.
        if (pricingProduct != null && pricingProduct.canPurchase()) {
            label.setText(pricingProduct.getDefaultPrice());
            label.stopActivityIndicator();
        }
    }

    private void updateDownloadLabelForItem(PapyrusLabel label, StoreItem item) {
        if (canOpenItem(item)) {
            label.setHidden(true);
        }
        else if (isDownloadingItem(item)) {
            label.setText(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
            label.setHidden(false);

            setDownloadingViewForItem(label, item);
            updateDownloadingLabelForItem(label, item);
            mDownloadingItem = item;
        }
        else if (containsItemInDownloadQueue(item)) {
            label.setText(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
            label.setHidden(false);
        }
        else {
            label.setHidden(true);
        }
    }

    private void updateDownloadingLabelForItem(PapyrusLabel label, StoreItem item) {
        MyBooksItem mbc = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        float progress = mbc.getFileProgress();
        if (mbc.getReceivedSize() > 0L) {
            String formattedText = String.format("%d%%", (int)(progress * 100));
            String labelText = progress == 1.0f ? BKResources.getLocalizedString(R.string.label_processing, "처리 중") : formattedText;
            label.setText(labelText);
        }
    }

    private void updateDownloadLabelForFile(PapyrusLabel label, StoreFile file) {
        if (file.isValid()) {
            label.setHidden(true);
        }
        else if (getFileStorage().isDownloadingFile(file)) {
            label.setText(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
            label.setHidden(false);

            setDownloadingViewForFile(label, file);
            updateDownloadingLabelForFile(label, file);
            mDownloadingFile = file;
        }
        else if (getFileStorage().containsFileInDownloadQueue(file)) {
            label.setText(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
            label.setHidden(false);
        }
        else {
            label.setHidden(true);
        }
    }

    private void updateDownloadingLabelForFile(PapyrusLabel label, StoreFile file) {
        float progress = file.getFileProgress();
        if (file.getReceivedSize() > 0L) {
            String formattedText = String.format("%d%%", (int) (progress * 100));
            String labelText = progress == 1.0f ? BKResources.getLocalizedString(R.string.label_processing, "처리 중") : formattedText;
            label.setText(labelText);
        }
    }

    private void updateReadingProgressLabelForItem(PapyrusLabel label, StoreItem item) {
        MyBooksItem mbc = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        label.setText(String.format((String)label.valueForProperty("format", "%.0f%%"), mbc.getReadingProgress()));
    }

    private void updatePurchaseDateLabelForProduct(PapyrusLabel label, StoreProduct product) {
        PurchaseInfo purchaseInfo = getMainStore().getPurchaseInfoForProduct(product);
        String format = label.valueForProperty("format", "yyyy-MM-dd");
        NSLocale locale = label.localeForProperty("locale");
        boolean usesBestFormat = label.boolValueForProperty("uses-best-format", false);

        // A missing purchase or purchase date clears the text instead of hiding the label.
        if (purchaseInfo != null && purchaseInfo.getPurchaseDate() != null)
            label.setText(getStringFromDate(purchaseInfo.getPurchaseDate(), format, locale, usesBestFormat));
        else
            label.setText(null);
    }

    private void updateExpiredDateLabelForProduct(PapyrusLabel label, StoreProduct product) {
        PurchaseInfo purchaseInfo = getMainStore().getPurchaseInfoForProduct(product);
        String format = label.valueForProperty("format", "yyyy-MM-dd");
        NSLocale locale = label.localeForProperty("locale");
        boolean usesBestFormat = label.boolValueForProperty("uses-best-format", false);

        if (purchaseInfo != null && purchaseInfo.getExpiredDate() != null)
            label.setText(getStringFromDate(purchaseInfo.getExpiredDate(), format, locale, usesBestFormat));
        else
            label.setText(null);
    }

    private void updateExpiryLabelForProduct(PapyrusLabel label, StoreProduct product) {
        Date expiredDate = getExpiredDateForProduct(product);
        boolean hidesWhenExpired = label.boolValueForProperty("hides-when-expired", false);

        if (expiredDate != null) {
            // Strictly after: at the exact expiry instant the remaining-time text is still shown.
            if (new Date().after(expiredDate)) {
                label.setText(BKResources.getLocalizedString(R.string.label_expired, "기간 만료"));
                label.setHidden(hidesWhenExpired);
            }
            else {
                label.setText(getExpiryStringFromDate(expiredDate));
                label.setHidden(false);
            }
        }
        else {
            label.setHidden(true);
        }

        // This must stay after the branches above, because it overrides every visibility they set.
        if (mExpiryLabelsHidden) {
            label.setHidden(true);
        }
    }

    private void updatePointsLabelForPoints(PapyrusLabel label, StorePoints points) {
        PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);

        // Time-type points are formatted as a duration; all other types are formatted as a decimal
        // number.
        if (points.getType().equals("time")) {
            String format = label.valueForProperty("format", "HH:mm:ss");
            label.setText(getStringFromTime(pointsInfo.getTotalAmount(), format));
        }
        else
        {
            // If the label has no "min-fraction-digits" property, Integer.MAX_VALUE - 1 is passed
            // on unchanged.
            int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
            String format = label.formatForProperty("format", "#_");
            // Every "#_" in the format is replaced. For example, "#_ P" with a total of 1200
            // becomes the decimal text for 1200 followed by " P".
            String formattedText = format.replace("#_", getDecimalFromNumber(pointsInfo.getTotalAmount(), minFractionDigits));
            label.setText(formattedText);
        }

        label.stopActivityIndicator();
    }

    private void updatePointsLabelForProduct(PapyrusLabel label, StoreProduct product) {
        long pointsAmount = getMainStore().getAmountOfPointsForProduct(product);
        String type = product.getPointsType();

        // Unlike the points variant, a product may have no points type; null falls through to the
        // decimal branch.
        if (type != null && type.equals("time")) {
            String format = label.valueForProperty("format", "HH:mm:ss");
            label.setText(getStringFromTime(pointsAmount, format));
        }
        else {
            int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
            String format = label.formatForProperty("format", "#_");
            String formattedText = format.replace("#_", getDecimalFromNumber(pointsAmount, minFractionDigits)) ;
            label.setText(formattedText);
        }

        label.stopActivityIndicator();
    }

    private void updateRefillLabelForPoints(PapyrusLabel label, StorePoints points) {
        PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);
        Date refillDate = pointsInfo.getRefillDate();

        // A refill date in the past hides the label. With no refill date at all, the label shows
        // its static "text" property instead.
        if (refillDate != null) {
            if (new Date().after(refillDate)) {
                label.setHidden(true);
            }
            else {
                label.setText(getExpiryStringFromDate(refillDate));
                label.setHidden(false);
            }
        }
        else {
            label.setText(label.valueForProperty("text"));
            label.setHidden(false);
        }

        label.stopActivityIndicator();
    }

    private void updateSubscribeButtonForMembership(PapyrusButton button, StoreMembership membership) {
        // An active membership always shows the done text and is disabled, regardless of pricing.
        if (getMainStore().isMembershipValid(membership)) {
            button.setLabel(BKResources.getLocalizedString(R.string.label_membership_done, "가입 완료"));
            button.setEnabled(false);
            button.stopActivityIndicator();
        }
        else {
            PricingProduct pricingProduct = getPricingProductForObjectView(button);

            // Until the pricing product can be purchased, the label, enabled state and activity
            // indicator are left as they were.
            if (pricingProduct != null && pricingProduct.canPurchase()) {
                String labelText = (String)button.valueForProperty("label", null);
                // A configured "label" property wins over the store price.
                button.setLabel(labelText != null ? labelText : pricingProduct.getDefaultPrice());
                button.setEnabled(true);
                button.stopActivityIndicator();
            }
        }
    }

    private void updateSubscribeDateLabelForMembership(PapyrusLabel label, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        String format = label.valueForProperty("format", "yyyy-MM-dd");
        NSLocale locale = label.localeForProperty("locale");
        boolean usesBestFormat = label.boolValueForProperty("uses-best-format", false);

        if (subscriptionInfo != null && subscriptionInfo.getCreatedDate() != null)
            label.setText(getStringFromDate(subscriptionInfo.getCreatedDate(), format, locale, usesBestFormat));
        else
            label.setText(null);
    }

    private void updateExpiredDateLabelForMembership(PapyrusLabel label, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        String format = label.valueForProperty("format", "yyyy-MM-dd");
        NSLocale locale = label.localeForProperty("locale");
        boolean usesBestFormat = label.boolValueForProperty("uses-best-format", false);

        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null)
            label.setText(getStringFromDate(subscriptionInfo.getExpiredDate(), format, locale, usesBestFormat));
        else
            label.setText(null);
    }

    private void updateExpiryLabelForMembership(PapyrusLabel label, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        boolean hidesWhenExpired = label.boolValueForProperty("hides-when-expired", false);

        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null) {
            // Expiry here follows the subscription's own validity, not a comparison of the expiry
            // date with the current time.
            if (!subscriptionInfo.isValid()) {
                label.setText(BKResources.getLocalizedString(R.string.label_expired, "기간 만료"));
                label.setHidden(hidesWhenExpired);
            }
            else {
                label.setText(getExpiryStringFromDate(subscriptionInfo.getExpiredDate()));
                label.setHidden(false);
            }
        }
        else {
            label.setHidden(true);
        }

        // This must stay last, because it overrides every visibility set above.
        if (mExpiryLabelsHidden) {
            label.setHidden(true);
        }
    }

    private void updateMembershipNumberLabelForMembership(PapyrusLabel label, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);

        if (subscriptionInfo != null) {
            String membershipNumber = subscriptionInfo.getNumber();
            String barcodeGuard = (String)label.valueForProperty("barcode-guard", null);
            // The guard wraps both ends: a guard of "*" and the number "1234" give "*1234*".
            label.setText(barcodeGuard != null ? String.format("%s%s%s", barcodeGuard, membershipNumber, barcodeGuard) : membershipNumber);
        }
        else {
            label.setText(null);
        }
    }

    private void updateMediaButtonForURL(PapyrusButton button, Uri url) {
        String type = (String)button.valueForProperty("type");
        String media = (String)button.valueForProperty("media", "audio");

        // For "play", the button is selected while the URL is playing. For "pause", the button is
        // enabled only while the URL is playing and selected otherwise.
        if (type.equals("play")) {
            button.setEnabled(canPlayWithURLForMedia(url, media));
            button.setSelected(isPlayingURLForMedia(url, media));
        }
        else if (type.equals("pause")) {
            button.setEnabled(isPlayingURLForMedia(url, media));
            button.setSelected(!isPlayingURLForMedia(url, media));
        }
        else if (type.equals("record")) {
            button.setSelected(isRecordingURLForMedia(url, media));
        }
    }

    private void updateMediaLabelForURL(PapyrusLabel label, Uri url) {
        String type = (String)label.valueForProperty("type");
        String media = (String)label.valueForProperty("media", "audio");

        if (type.equals("play")) {

        }
        else if (type.equals("record")) {
            
        }
    }

    private void updateMediaProgressViewForURL(PapyrusProgressView progressView, Uri url) {
        String type = (String)progressView.valueForProperty("type");
        String media = (String)progressView.valueForProperty("media", "audio");

        if (type.equals("play")) {

        }
        else if (type.equals("record")) {

        }
    }

    private void updateMediaSliderForURL(PapyrusSlider slider, Uri url) {
        String type = (String)slider.valueForProperty("type");
        String media = (String)slider.valueForProperty("media", "audio");

        if (type.equals("play")) {

        }
        else if (type.equals("record")) {

        }
    }

    private void updateNoticeMarkForCatalog(PapyrusObjectView markView, StoreCatalog catalog) {
        if (getMainStore().hasNewNoticesForCatalog(catalog))
            markView.setHidden(false);
        else
            markView.setHidden(true);
    }

    private void updateInfoLabelForType(PapyrusLabel label, String type) {
        String format = label.formatForProperty("format", "#_");

        if (type.equals("user-id")) {
            CloudSession session = MainCloud.getMainCloud().getSession();

            // With no session or user info, the previous text is kept.
            if (session != null)
                label.setText(format.replace("#_", session.getUserID()));
        }
        else if (type.equals("user-email")) {
            UserInfo userInfo = MainCloud.getMainCloud().getUserInfo();

            if (userInfo != null)
                label.setText(format.replace("#_", userInfo.getEmail()));
        }
        else if (type.equals("device-id")) {
            label.setText(format.replace("#_", UIDevice.getCurrentDevice().getUniqueIdentifier()));
        }
        else if (type.equals("os-version")) {
            label.setText(format.replace("#_", UIDevice.getCurrentDevice().getSystemVersion()));
        }
        else if (type.equals("app-version")) {
            label.setText(format.replace("#_", PapyrusAppInfo.getSharedInfo().getAppVersion()));
        }
        else if (type.equals("catalog-version")) {
            label.setText(format.replace("#_", mCatalog.getVersion()));
        }
    }

    private void updateDateLabel(PapyrusLabel label, Date date) {
        String format = label.valueForProperty("format", "yyyy-MM-dd HH:mm:ss");
        NSLocale locale = label.localeForProperty("locale");
        boolean usesBestFormat = label.boolValueForProperty("uses-best-format", false);

        // A date stored for this label replaces the argument.
        Date savedDate = mDatesDict.get(label);
        if (savedDate != null)
            date = savedDate;

        // "expiry" and "ago" are keywords, not date patterns. Any other format is passed on as a
        // date pattern.
        if (format.equals("expiry")) {
            boolean hidesWhenExpired = label.boolValueForProperty("hides-when-expired", false);
            if (new Date().after(date)) {
                label.setText(BKResources.getLocalizedString(R.string.label_expired, "기간 만료"));
                label.setHidden(hidesWhenExpired);
            }
            else {
                label.setText(getExpiryStringFromDate(date));
                label.setHidden(false);
            }
        }
        else if (format.equals("ago")) {
            boolean hidesWhenInvalid = label.boolValueForProperty("hides-when-invalid", false);
            // A future date cannot be shown as elapsed time, so it gets the unknown text and
            // optionally hides.
            if (new Date().before(date)) {
                label.setText(BKResources.getLocalizedString(R.string.label_ago_invalid, "알 수 없음"));
                label.setHidden(hidesWhenInvalid);
            }
            else {
                label.setText(getAgoStringFromDate(date));
                label.setHidden(false);
            }
        }
        else {
            // This branch does not touch visibility; only the expiry and ago branches change it.
            label.setText(getStringFromDate(date, format, locale, usesBestFormat));
        }
    }

    private void updateTimeLabel(PapyrusLabel label, double value) {
        String format = label.valueForProperty("format", "HH:mm:ss");
        // The value is in seconds and is scaled to milliseconds: 90.5 becomes 90500.
        label.setText(getStringFromTime((long)(value * 1000), format));
    }

    private void updateTimeProgressView(PapyrusProgressView progressView, double value, double maxValue) {
        double progress = value;

        // Inverted views show the remaining time instead of the elapsed time.
        if (progressView.boolValueForProperty("inverts-value", false))
            progress = Math.max(maxValue - value, 0);

        // This only ever hides the view. Nothing here shows it again once the value drops back
        // below the maximum.
        if (value >= maxValue && progressView.boolValueForProperty("hides-when-expired", false)) {
            progressView.setHidden(true);
        }

        // The range always starts at 0, so the value and the maximum must be on the same scale.
        progressView.setMinValue(0.0f);
        progressView.setMaxValue((float)maxValue);
        progressView.setProgress((float)progress);
    }

    private void updateActionButtons() {
        for (PapyrusButton button : mActionButtons) {
            String type = (String)button.valueForProperty("type");

            // Only "bgm" buttons are refreshed here; every other action button type is left
            // unchanged.
            if (type.equals("bgm")) {
                button.setSelected(isPlayingBGM());
            }
        }
    }
}
