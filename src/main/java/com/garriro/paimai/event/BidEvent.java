/*
 * Event carrying a bid price set at construction.
 */
package com.garriro.paimai.event;

// 竞拍出价
public class BidEvent extends EmptyEvent {

    private double price = 0.0;

    public BidEvent(double price) {
        this.price = price;
    }
}
