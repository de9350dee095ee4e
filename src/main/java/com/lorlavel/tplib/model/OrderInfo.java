/*
 * Groups the result of a purchase: minutes bought, the orders involved and the member features
 * granted. The lists are kept as the exact references passed in. Only the minutes and orders can
 * be replaced after construction.
 */
package com.lorlavel.tplib.model;

import com.lorlavel.tplib.model.billing.MemberFeature;

import java.util.List;

public class OrderInfo {

    private float minutesPurchased;

    private List<Order> orders;

    private List<MemberFeature> memberFeatures;

    public OrderInfo(float minutesPurchased, List<Order> orders, List<MemberFeature> memberFeatures) {
        this.minutesPurchased = minutesPurchased;
        this.orders = orders;
        this.memberFeatures = memberFeatures;
    }

    public float getMinutesPurchased() {
        return minutesPurchased;
    }

    public void setMinutesPurchased(float minutesPurchased) {
        this.minutesPurchased = minutesPurchased;
    }

    public List<Order> getOrders() {
        return orders;
    }

    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }

    public List<MemberFeature> getMemberFeatures() {
        return memberFeatures;
    }

}
