/*
 * Mutable holder for one notification record, filled through setters after the no-arg constructor.
 * It carries a response type, a date, a reason and its description, pump status, tank name, an id,
 * a source and a read flag.
 */
package com.lanretro.aquasmart.model;

public class NotificationBean {
    private String mResonseType;
    /**
     * Kept as a long rather than the String that CloudDataBean uses for its date.
     */
    private long mDate;
    private String mReason;
    private String mPumpStatus;
    private String mTankName;
    /**
     * A String here, unlike CloudDataBean's int id.
     */
    private String mid;
    private String mSource;
    private String mReasonDesc;
    /**
     * Package-private with no initializer, so it starts false and classes in this package can also
     * write it directly.
     */
    boolean mIsRead;

    public boolean ismIsRead() {
        return mIsRead;
    }

    public void setmIsRead(boolean mIsRead) {
        this.mIsRead = mIsRead;
    }

    public String getmSource() {
        return mSource;
    }

    public void setmSource(String mSource) {
        this.mSource = mSource;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getmTankName() {
        return mTankName;
    }

    public void setmTankName(String mTankName) {
        this.mTankName = mTankName;
    }

    public String getmPumpStatus() {
        return mPumpStatus;
    }

    public void setmPumpStatus(String mPumpStatus) {
        this.mPumpStatus = mPumpStatus;
    }

    public String getMReason() {
        return mReason;
    }

    public void setMReason(String mReason) {
        this.mReason = mReason;
    }

    public NotificationBean() {
    }

    public long getmDate() {
        return mDate;
    }

    public void setmDate(long mDate) {
        this.mDate = mDate;
    }

    public String getmResonseType() {
        return mResonseType;
    }

    public void setmResonseType(String mResonseType) {
        this.mResonseType = mResonseType;
    }

    public String getmReasonDesc() {
        return mReasonDesc;
    }

    public void setmReasonDesc(String mReasonDesc) {
        this.mReasonDesc = mReasonDesc;
    }
}
