package com.garriro.paimai.event;

import com.garriro.paimai.model.Seller;

/**
 * Carries a seller and what to do with it; type is one of the ActionType codes
 * (0 unfollow, 1 open the user center, 2 reload the list), or 3 for the follow button of a
 * recommended row.
 */
public class SellerEvent extends EmptyEvent {
    Seller seller;
    int type;

    public SellerEvent(Seller seller, int type) {
        this.seller = seller;
        this.type = type;
    }

    public Seller getSeller() {
        return seller;
    }

    public int getType() {
        return type;
    }
}
