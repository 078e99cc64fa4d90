package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKHash;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSData;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.payment.ProductInvoice;

public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {
    protected StoreAgent mAgent;
    protected boolean mAdultVerified;
    protected ArrayList<ProductInvoice> mProcessingPurchases;
    protected HashMap<String, SubscriptionInfo> mSubscriptionList;
    protected HashMap<String, SubscriptionInfo> mSubscriptionCache;
    protected HashMap<String, PointsInfo> mPointsList;
    protected HashMap<String, PointsInfo> mPointsCache;
    protected ArrayList<PointsUsage> mDeferredPoints;
    protected HashMap<String, PointsInfo> mScheduledPoints;
    protected HashMap<String, StoreEvent> mEventRecords;
    protected HashMap<String, ArrayList<String>> mEventTickets;

    protected ArrayList<String> mDeviceList;

    private String mBasePath;
    private String mStoragePath;

    private String getSignatureForPurchaseList(HashMap<String, Object> root, String uid, String type) {
        ArrayList<String> keys = NSArray.getSortedArray(root.keySet());
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            HashMap<String, Object> item = NSDictionary.getDictionaryForKey(root, key);
            String receipt = NSDictionary.getStringForKey(item, "receipt");
            Date expiredDate = NSDictionary.getDateForKey(item, "expiredDate");
            boolean usesPoints = NSDictionary.getBoolForKey(item, "usesPoints");
            sb.append(receipt);
            if (expiredDate != null) {
                sb.append(String.valueOf(expiredDate.getTime()));
            }
            if (usesPoints) {
                sb.append("__USES_POINTS__");
            }
        }
        sb.append(uid);
        if (type != null) {
            sb.append(type);
        }
        return NSString.md5String(sb.toString());
    }

    private void loadProcessingPurchases() {
        HashMap<String, Object> root = NSDictionary.getDictionaryWithContentsOfFile(getPathForProcessingPurchases());
        HashMap<String, Object> purchases = NSDictionary.getSafeDictionaryForKey(root, "purchases");

        mProcessingPurchases = new ArrayList<ProductInvoice>(purchases.size());

        String targetSignature = NSDictionary.getStringForKey(root, "signature");
        if (targetSignature == null) {
            return;
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (mDeviceList != null && mDeviceList.contains(uid)) {
            uid = getFingerprintForDeviceList(mDeviceList);
            type = null;
        }

        String signature = getSignatureForPurchaseList(purchases, uid, type);
        if (!signature.equals(targetSignature)) {
            return;
        }

        for (String identifier : purchases.keySet()) {
            HashMap<String, Object> item = NSDictionary.getDictionaryForKey(purchases, identifier);

            String receipt = NSDictionary.getStringForKey(item, "receipt");
            String purchaseType = NSDictionary.getStringForKey(item, "type");
            String receiptType = NSDictionary.getStringForKey(item, "store");
            String source = NSDictionary.getStringForKey(item, "source", "local");
            Date purchaseDate = NSDictionary.getDateForKey(item, "purchaseDate");
            Date expiredDate = NSDictionary.getDateForKey(item, "expiredDate");
            boolean usesPoints = NSDictionary.getBoolForKey(item, "usesPoints");

            PurchaseInfo productInfo = new PurchaseInfo(receipt, purchaseType, receiptType, source);

            if (purchaseDate != null) {
                productInfo.setPurchaseDate(purchaseDate);
            }
            if (expiredDate != null) {
                productInfo.setExpiredDate(expiredDate);
            }
            if (usesPoints) {
                productInfo.setUsesPoints(usesPoints);
            }

            ProductInvoice purchase = new ProductInvoice(identifier, productInfo);
            mProcessingPurchases.add(purchase);
        }
    }

    private void saveProcessingPurchases() {
        HashMap<String, Object> root = new HashMap<String, Object>();

        HashMap<String, Object> purchases = new HashMap<String, Object>(mProcessingPurchases.size());

        for (ProductInvoice purchase : mProcessingPurchases) {
            PurchaseInfo productInfo = purchase.getPurchaseInfo();

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("receipt", productInfo.getReceipt());
            item.put("type", productInfo.getType());
            item.put("store", productInfo.getStore());
            item.put("source", productInfo.getSource());

            if (productInfo.getPurchaseDate() != null) {
                item.put("purchaseDate", productInfo.getPurchaseDate());
            }
            if (productInfo.getExpiredDate() != null) {
                item.put("expiredDate", productInfo.getExpiredDate());
            }
            if (productInfo.usesPoints()) {
                item.put("usesPoints", true);
            }

            purchases.put(purchase.getIdentifier(), item);
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (mDeviceList != null) {
            if (!mDeviceList.contains(uid)) {
                mDeviceList.add(uid);
                saveDeviceList();
            }
            uid = getFingerprintForDeviceList(mDeviceList);
            type = null;
        }

        String signature = getSignatureForPurchaseList(purchases, uid, type);
        root.put("signature", signature);
        root.put("purchases", purchases);
        NSDictionary.writeToFile(root, getPathForProcessingPurchases(), true);

        purchases.clear();
        root.clear();
    }

    private String getPathForProcessingPurchases() {
        String filename = "processing-purchases.xml";
        return NSString.getStringByAppendingPathComponent(mBasePath, filename);
    }

    private void loadSubscriptionList() {
        HashMap<String, Object> root = NSDictionary.getDictionaryWithContentsOfFile(getPathForSubscriptionList());
        HashMap<String, Object> subscriptions = NSDictionary.getSafeDictionaryForKey(root, "subscriptions");

        mSubscriptionList = new HashMap<String, SubscriptionInfo>(subscriptions.size());
        mSubscriptionCache = new HashMap<String, SubscriptionInfo>();

        String targetSignature = NSDictionary.getStringForKey(root, "signature");
        if (targetSignature == null) {
            return;
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (mDeviceList != null && mDeviceList.contains(uid)) {
            uid = getFingerprintForDeviceList(mDeviceList);
            type = null;
        }

        String signature = getSignatureForSubscriptionList(subscriptions, uid, type);
        if (!signature.equals(targetSignature)) {
            return;
        }

        for (String bundleIdentifier : subscriptions.keySet()) {
            HashMap<String, Object> item = NSDictionary.getDictionaryForKey(subscriptions, bundleIdentifier);

            Date createdDate = NSDictionary.getDateForKey(item, "createdDate");
            Date expiredDate = NSDictionary.getDateForKey(item, "expiredDate");
            String productIdentifier = NSDictionary.getStringForKey(item, "product", "");
            String servicesNumber = NSDictionary.getStringForKey(item, "number");

            SubscriptionInfo subscription = new SubscriptionInfo(bundleIdentifier);
            subscription.setCreatedDate(createdDate);
            subscription.setExpiredDate(expiredDate);
            subscription.setProduct(productIdentifier);
            subscription.setNumber(servicesNumber);

            mSubscriptionList.put(bundleIdentifier, subscription);
        }
    }

    public void saveSubscriptionList() {
        HashMap<String, Object> root = new HashMap<String, Object>();

        HashMap<String, Object> subscriptions = new HashMap<String, Object>(mSubscriptionList.size());

        for (String bundleIdentifier : mSubscriptionList.keySet()) {
            SubscriptionInfo subscription = mSubscriptionList.get(bundleIdentifier);

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("createdDate", subscription.getCreatedDate());
            item.put("product", subscription.getProduct());
            if (subscription.getExpiredDate() != null) {
                item.put("expiredDate", subscription.getExpiredDate());
            }
            if (subscription.getNumber() != null) {
                item.put("number", subscription.getNumber());
            }

            subscriptions.put(bundleIdentifier, item);
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (mDeviceList != null) {
            if (!mDeviceList.contains(uid)) {
                mDeviceList.add(uid);
                saveDeviceList();
            }
            uid = getFingerprintForDeviceList(mDeviceList);
            type = null;
        }

        String signature = getSignatureForSubscriptionList(subscriptions, uid, type);
        root.put("signature", signature);
        root.put("subscriptions", subscriptions);
        NSDictionary.writeToFile(root, getPathForSubscriptionList(), true);
    }

    private String getPathForSubscriptionList() {
        String filename = "subscriptions.xml";
        return NSString.getStringByAppendingPathComponent(mBasePath, filename);
    }

    private String getSignatureForSubscriptionList(HashMap<String, Object> root, String uid, String type) {
        ArrayList<String> keys = NSArray.getSortedArray(root.keySet());
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            HashMap<String, Object> item = NSDictionary.getDictionaryForKey(root, key);
            Date expiredDate = NSDictionary.getDateForKey(item, "expiredDate");
            sb.append(key);
            if (expiredDate != null) {
                sb.append(String.valueOf(expiredDate.getTime()));
            }
        }
        sb.append(uid);
        if (type != null) {
            sb.append(type);
        }
        return NSString.md5String(sb.toString());
    }

    private void processDeferredPoints() {
        synchronized (mDeferredPoints) {
            for (PointsUsage usage : mDeferredPoints) {
                StorePoints points = getPointsForIdentifier(usage.getIdentifier());
                consumePoints(points, usage.getAmount());
            }

            mDeferredPoints.clear();
        }
    }

    private void processScheduledPoints() {
        synchronized (mScheduledPoints) {
            HashMap<String, PointsInfo> schedulesPoints = new HashMap<String, PointsInfo>();

            Date today = new Date();

            for (PointsInfo info : mScheduledPoints.values()) {
                if (today.after(info.getRefillDate())) {
                    mAgent.inquirePointsForIdentifier(info.getIdentifier());
                } else {
                    schedulesPoints.put(info.getIdentifier(), info);
                }
            }

            NSDictionary.setDictionary(mScheduledPoints, schedulesPoints);
        }
    }

    private void loadPointsList() {
        HashMap<String, Object> root = NSDictionary.getDictionaryWithContentsOfFile(getPathForPointsList());
        HashMap<String, Object> points = NSDictionary.getSafeDictionaryForKey(root, "points");

        mPointsList = new HashMap<String, PointsInfo>(points.size());
        mPointsCache = new HashMap<String, PointsInfo>();

        mDeferredPoints = new ArrayList<PointsUsage>();
        mScheduledPoints = new HashMap<String, PointsInfo>();

        String targetSignature = NSDictionary.getStringForKey(root, "signature");
        if (targetSignature == null) {
            return;
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (mDeviceList != null && mDeviceList.contains(uid)) {
            uid = getFingerprintForDeviceList(mDeviceList);
            type = null;
        }

        String signature = getSignatureForPointsList(points, uid, type);
        if (!signature.equals(targetSignature)) {
            return;
        }

        for (String identifier : points.keySet()) {
            HashMap<String, Object> item = NSDictionary.getDictionaryForKey(points, identifier);

            boolean activated = NSDictionary.getBoolForKey(item, "activated");
            Number totalAmount = NSDictionary.getNumberForKey(item, "totalAmount");
            Number amountUsed = NSDictionary.getNumberForKey(item, "amountUsed");
            String productIdentifier = NSDictionary.getStringForKey(item, "product");
            Date refillDate = NSDictionary.getDateForKey(item, "refillDate");

            PointsInfo info = new PointsInfo(identifier);
            info.setActivated(activated);
            info.setTotalAmount(totalAmount.longValue());
            info.setAmountUsed(amountUsed.longValue());
            info.setProduct(productIdentifier);
            info.setRefillDate(refillDate);

            mPointsList.put(identifier, info);

            if (info.getAmountUsed() > 0) {
                PointsUsage usage = new PointsUsage(identifier);
                usage.setAmount(info.getAmountUsed());
                mDeferredPoints.add(usage);
            }
        }
    }

    public void savePointsList() {
        HashMap<String, Object> root = new HashMap<String, Object>();

        HashMap<String, Object> points = new HashMap<String, Object>(mPointsList.size());

        for (String identifier : mPointsList.keySet()) {
            PointsInfo info = mPointsList.get(identifier);

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("activated", info.isActivated());
            item.put("totalAmount", info.getTotalAmount());
            item.put("amountUsed", info.getAmountUsed());

            if (info.getProduct() != null) {
                item.put("product", info.getProduct());
            }
            if (info.getRefillDate() != null) {
                item.put("refillDate", info.getRefillDate());
            }

            points.put(identifier, item);
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (mDeviceList != null) {
            if (!mDeviceList.contains(uid)) {
                mDeviceList.add(uid);
                saveDeviceList();
            }
            uid = getFingerprintForDeviceList(mDeviceList);
            type = null;
        }

        String signature = getSignatureForPointsList(points, uid, type);
        root.put("signature", signature);
        root.put("points", points);
        NSDictionary.writeToFile(root, getPathForPointsList(), true);
    }

    private String getPathForPointsList() {
        String filename = "points.xml";
        return NSString.getStringByAppendingPathComponent(mBasePath, filename);
    }

    private String getSignatureForPointsList(HashMap<String, Object> root, String uid, String type) {
        ArrayList<String> keys = NSArray.getSortedArray(root.keySet());
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            HashMap<String, Object> item = (HashMap<String, Object>) root.get(key);
            Number totalAmount = NSDictionary.getNumberForKey(item, "totalAmount");
            Number amountUsed = NSDictionary.getNumberForKey(item, "amountUsed");
            sb.append(key);
            sb.append(String.format("%d", totalAmount.longValue()));
            sb.append(String.format("%d", amountUsed.longValue()));
        }
        sb.append(uid);
        if (type != null) {
            sb.append(type);
        }
        return NSString.md5String(sb.toString());
    }

    private void loadEventRecords() {
        HashMap<String, Object> root = NSDictionary.getDictionaryWithContentsOfFile(getPathForEventRecords());
        ArrayList<String> events = NSDictionary.getSafeArrayForKey(root, "events");

        mEventRecords = new HashMap<String, StoreEvent>(events.size());

        String targetSignature = NSDictionary.getStringForKey(root, "signature");
        if (targetSignature == null) {
            return;
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (mDeviceList != null && mDeviceList.contains(uid)) {
            uid = getFingerprintForDeviceList(mDeviceList);
            type = null;
        }

        String signature = getSignatureForEventRecords(events, uid, type);
        if (!signature.equals(targetSignature)) {
            return;
        }

        for (String identifier : events) {
            StoreEvent event = getEventForIdentifier(identifier);
            if (event != null) {
                mEventRecords.put(identifier, event);
            }
        }
    }

    private void saveEventRecords() {
        HashMap<String, Object> root = new HashMap<String, Object>();
        ArrayList<String> events = new ArrayList<String>(mEventRecords.size());

        for (String event : mEventRecords.keySet()) {
            events.add(event);
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (mDeviceList != null) {
            if (!mDeviceList.contains(uid)) {
                mDeviceList.add(uid);
                saveDeviceList();
            }
            uid = getFingerprintForDeviceList(mDeviceList);
            type = null;
        }

        String signature = getSignatureForEventRecords(events, uid, type);
        root.put("signature", signature);
        root.put("events", events);
        NSDictionary.writeToFile(root, getPathForEventRecords(), true);

        events.clear();
        root.clear();
    }

    private String getPathForEventRecords() {
        String filename = "events.xml";
        return NSString.getStringByAppendingPathComponent(mBasePath, filename);
    }

    private String getSignatureForEventRecords(ArrayList<String> events, String uid, String type) {
        ArrayList<String> identifiers = NSArray.getSortedArray(events);

        StringBuilder sb = new StringBuilder();
        for (String identifier : identifiers) {
            sb.append(identifier);
        }
        sb.append(uid);
        if (type != null) {
            sb.append(type);
        }

        return NSString.md5String(sb.toString());
    }

    private void loadEventTickets() {
        HashMap<String, Object> root = NSDictionary.getDictionaryWithContentsOfFile(getPathForEventTickets());
        HashMap<String, ArrayList<String>> tickets = new HashMap<String, ArrayList<String>>();

        for (String eventIdentifier : root.keySet()) {
            ArrayList<String> tokens = (ArrayList<String>) root.get(eventIdentifier);
            tickets.put(eventIdentifier, tokens);
        }

        mEventTickets = tickets;
    }

    private void saveEventTickets() {
        HashMap<String, Object> root = new HashMap<String, Object>(mEventTickets);
        NSDictionary.writeToFile(root, getPathForEventTickets(), true);
    }

    private String getPathForEventTickets() {
        String filename = "tickets.xml";
        return NSString.getStringByAppendingPathComponent(mBasePath, filename);
    }

    private void loadAdultStatus() {
        SharedPreferences userDefaults = getUserDefaults();

        String targetSignature = userDefaults.getString("MainStore:AdultSignature", null);

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();
        String currentSignature = getAdultSignature(uid, type);

        if (mStoragePath != null || currentSignature.equals(targetSignature)) {
            mAdultVerified = true;
        } else {
            mAdultVerified = false;
        }
    }

    public void saveAdultStatus() {
        SharedPreferences.Editor editor = getUserDefaults().edit();

        if (mAdultVerified) {
            String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
            String type = UIDevice.getCurrentDevice().getType();

            String signature = getAdultSignature(uid, type);

            editor.putString("MainStore:AdultSignature", signature);
        } else {
            editor.remove("MainStore:AdultSignature");
        }

        editor.apply();
    }

    private String getAdultSignature(String uid, String type) {
        StringBuilder sb = new StringBuilder();
        sb.append("ADULT-");
        sb.append(uid);
        if (type != null) {
            sb.append(type);
        }
        return NSString.md5String(sb.toString());
    }

    private String getFingerprintForDeviceList(ArrayList<String> devices) {
        BKHash hash = new BKHash(BKHash.BKHashAlgorithm.MD5);

        for (String device : devices) {
            hash.updateString(device);
        }

        byte[] fingerprint = hash.digest();
        return NSData.base64String(fingerprint);
    }
}
