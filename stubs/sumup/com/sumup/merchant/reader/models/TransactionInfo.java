// Stand-in for the SumUp card-reader SDK (com.sumup.merchant.reader), which no registry serves.
// Only the members the app calls: a Parcelable with getStatus() and toString().
package com.sumup.merchant.reader.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries only status, amount and currency, all as strings, while the SDK's TransactionInfo also
 * holds the transaction code, payment type, card details and more.
 */
public class TransactionInfo implements Parcelable {
    private final String status;
    private final String amount;
    private final String currency;

    public TransactionInfo(String status, String amount, String currency) {
        this.status = status;
        this.amount = amount;
        this.currency = currency;
    }

    private TransactionInfo(Parcel in) {
        status = in.readString();
        amount = in.readString();
        currency = in.readString();
    }

    /**
     * "SUCCESSFUL", "PENDING", "FAILED" or "CANCELLED".
     */
    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "TransactionInfo{status=" + status + ", amount=" + amount + ", currency=" + currency + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(amount);
        dest.writeString(currency);
    }

    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            return new TransactionInfo(in);
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };
}
