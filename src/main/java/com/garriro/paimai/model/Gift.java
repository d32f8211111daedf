package com.garriro.paimai.model;

/**
 * A gift: from User.Getgift (the gifts that can be sent) or from the "gift" list of
 * User.GetPaimaiHomepage (gifts sent in an auction, with sender and number). Two gifts are the
 * same when their ids are equal.
 */
public class Gift {
    private int id;
    private double price;
    private String name;
    private String icon;
    private int number;
    private String senderName;

    public Gift() {
    }

    public Gift(String name, int price) {
        this.name = name;
        this.price = price;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Gift)) return false;
        return id == ((Gift) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
