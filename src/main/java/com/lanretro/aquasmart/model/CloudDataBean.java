/*
 * Mutable holder for one stored log row: date, packet text, type, reason, numeric id and status
 * result, each set through setters after the no-arg constructor. AlarmReceiver gets a list of
 * these from SQLiteHelper and copies type, packets, date, status result and reason into the upload
 * JSON, while the id is not sent.
 */
package com.lanretro.aquasmart.model;

public class CloudDataBean {
    private String mDate;
    private String mPackets;
    private String mType;
    private String mReason;
    private int mid;
    private String status_result;

    public String getStatus_result() {
        return status_result;
    }

    public void setStatus_result(String status_result) {
        this.status_result = status_result;
    }

    public String getmReason() {
        return mReason;
    }

    public void setmReason(String mReason) {
        this.mReason = mReason;
    }

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public CloudDataBean() {
    }



    public String getmPackets() {
        return mPackets;
    }

    public void setmPackets(String mPackets) {
        this.mPackets = mPackets;
    }

    public String getmType() {
        return mType;
    }

    public void setmType(String mType) {
        this.mType = mType;
    }

    public String getmDate() {
        return mDate;
    }

    public void setmDate(String mDate) {
        this.mDate = mDate;
    }
}
