/*
 * Provides the base for purchase orders: it holds one outcome state and maps the server's status
 * strings onto that state. isValidOrder and isDuplicateOrder answer from the stored state, which
 * stays null until one of the setters or the string constructor assigns it.
 */
package com.lorlavel.tplib.model;

public abstract class Order {

    public static enum LorlavelOrderState {
        SUCCESS, INVALID, DUPLICATE
    }

    protected static String LORLAVEL_ORDER_STATE_SUCCEED = "SUCCESS";
    protected static String LORLAVEL_ORDER_STATE_INVALID = "INVALID_SKU";
    protected static String LORLAVEL_ORDER_STATE_DUPLICATED = "DUPLICATE";

    protected LorlavelOrderState lorlavelOrderState;

    public Order() {

    }

    public Order(String lorlavelOrderStateStr) {
        setLorlavelOrderState(lorlavelOrderStateStr);
    }

    public boolean isDuplicateOrder() {
        return (lorlavelOrderState == LorlavelOrderState.DUPLICATE);
    }

    public boolean isValidOrder() {
        return (lorlavelOrderState == LorlavelOrderState.SUCCESS);
    }

    public LorlavelOrderState getLorlavelOrderState() {
        return lorlavelOrderState;
    }

    public void setLorlavelOrderState(LorlavelOrderState state) {
        lorlavelOrderState = state;
    }

    /**
     * Matches exact, case-sensitive strings, and the invalid case is the text "INVALID_SKU", not
     * the enum name. Any other string leaves the state unchanged. A null argument throws, because
     * equals is called on it.
     */
    public void setLorlavelOrderState(String lorlavelOrderStateStr) {
        if (lorlavelOrderStateStr.equals(LORLAVEL_ORDER_STATE_DUPLICATED)) {
            lorlavelOrderState = LorlavelOrderState.DUPLICATE;
        } else if (lorlavelOrderStateStr.equals(LORLAVEL_ORDER_STATE_INVALID)) {
            lorlavelOrderState = LorlavelOrderState.INVALID;
        } else if (lorlavelOrderStateStr.equals(LORLAVEL_ORDER_STATE_SUCCEED)) {
            lorlavelOrderState = LorlavelOrderState.SUCCESS;
        }
    }

}
