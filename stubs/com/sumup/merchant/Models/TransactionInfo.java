// Stand-in for the SumUp merchant SDK (not served by any reachable registry): TransactionInfo,
// the details of a card payment that SumUpAPI puts into the result intent as "tx-info".
package com.sumup.merchant.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a transaction code and the card's type and last four digits; writeToParcel writes these
 * three strings in the order createFromParcel reads them, so both must change together.
 */
public class TransactionInfo implements Parcelable {

    private final String transactionCode;
    private final Card card;

    public TransactionInfo(String transactionCode, String cardType, String last4Digits) {
        this.transactionCode = transactionCode;
        this.card = new Card(cardType, last4Digits);
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public Card getCard() {
        return card;
    }

    @Override
    public String toString() {
        return "TransactionInfo{transactionCode=" + transactionCode + ", card=" + card.getType() + " " + card.getLast4Digits() + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transactionCode);
        dest.writeString(card.getType());
        dest.writeString(card.getLast4Digits());
    }

    public static final Parcelable.Creator<TransactionInfo> CREATOR = new Parcelable.Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            return new TransactionInfo(in.readString(), in.readString(), in.readString());
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };

    public static class Card {

        private final String type;
        private final String last4Digits;

        Card(String type, String last4Digits) {
            this.type = type;
            this.last4Digits = last4Digits;
        }

        public String getType() {
            return type;
        }

        public String getLast4Digits() {
            return last4Digits;
        }
    }
}
