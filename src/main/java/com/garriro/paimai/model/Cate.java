/*
 * Plain category record with public fields; the two-argument constructor leaves channel at 0, and
 * cate_img stays null unless set.
 */
package com.garriro.paimai.model;

import java.io.Serializable;

/**
 * A category (also used for plain tab titles). channel 1 is "常用频道", 0 "其他频道".
 * Ordering: higher channel first, then by numeric id.
 */
public class Cate implements Serializable, Comparable<Cate> {
    public String id;
    public String name;
    public int channel;
    public String cate_img;

    public Cate(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public Cate(String id, String name, int channel) {
        this.id = id;
        this.name = name;
        this.channel = channel;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setCate_img(String cate_img) {
        this.cate_img = cate_img;
    }

    @Override
    public int compareTo(Cate another) {
        if (channel != another.channel) {
            // Subtracting this channel from the other's puts higher channels first: channel 1
            // against 0 gives -1, so the channel-1 item sorts earlier.
            return another.channel - channel;
        }
        // Ids compare as numbers, so "9" sorts before "10".
        return Long.compare(toNumber(id), toNumber(another.id));
    }

    private static long toNumber(String id) {
        try {
            return Long.parseLong(id);
        } catch (Exception e) {
            // Non-numeric or null ids map to the largest long, so they sort after numeric ids.
            return Long.MAX_VALUE;
        }
    }
}
