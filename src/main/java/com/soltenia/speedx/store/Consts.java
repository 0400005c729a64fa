package com.soltenia.speedx.store;

public class Consts {

    public enum ResponseCode {
        RESULT_OK
    }

    /**
     * In the market's numbering: a state's number is its ordinal.
     */
    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED;

        public static PurchaseState valueOf(int index) {
            return values()[index];
        }
    }
}
