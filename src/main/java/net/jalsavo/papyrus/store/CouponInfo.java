/*
 * Value holder for one coupon. Code, title, product and status are fixed at construction and can
 * only be read. The created, expired and exchanged dates are set afterwards and stay null until
 * then.
 */
package net.jalsavo.papyrus.store;

import androidx.annotation.NonNull;

import java.util.Date;

public class CouponInfo {

    //
    // private
    //

    private String mCode;
    private String mTitle;
    private String mProduct;
    private String mStatus;
    private Date mCreatedDate;
    private Date mExpiredDate;
    /**
     * The date setters store the given Date object itself, not a copy, so mutating it afterwards
     * changes what the getter returns.
     */
    private Date mExchangedDate;

    //
    // properties
    //

    @NonNull
    public String getCode() {
        return this.mCode;
    }
    @NonNull
    public String getTitle() {
        return this.mTitle;
    }

    @NonNull
    public String getProduct() {
        return this.mProduct;
    }
    @NonNull
    public String getStatus() {
        return this.mStatus;
    }

    public void setCreatedDate(Date createdDate) {
        this.mCreatedDate = createdDate;
    }
    public Date getCreatedDate() {
        return this.mCreatedDate;
    }

    public void setExpiredDate(Date expiredDate) {
        this.mExpiredDate = expiredDate;
    }
    public Date getExpiredDate() {
        return this.mExpiredDate;
    }

    public void setExchangedDate(Date exchangedDate) {
        this.mExchangedDate = exchangedDate;
    }
    public Date getExchangedDate() {
        return this.mExchangedDate;
    }

    //
    // constructor
    //

    public CouponInfo(@NonNull String code, @NonNull String title, @NonNull String product, @NonNull String status) {
        super();
        // The NonNull annotations are not enforced here; a null argument is stored and returned as
        // it is.
        this.mCode = code;
        this.mTitle = title;
        this.mProduct = product;
        this.mStatus = status;
    }
}
