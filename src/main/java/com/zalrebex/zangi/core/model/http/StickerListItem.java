/*
 * Holds one entry of a sticker package list as plain fields, each with a getter and setter and no
 * other logic; being Serializable, instances can be stored or passed whole. The Boolean flags are
 * boxed, so their getters return null when a value was never set, while the int fields default to
 * 0.
 */
package com.zalrebex.zangi.core.model.http;

import java.io.Serializable;

public class StickerListItem implements Serializable{
    private String author;
    private int count;
    private String country;
    private String desc;
    /**
     * Boxed like free and purchased, so callers that unbox getFeatured, getFree or getPurchased
     * directly hit a NullPointerException when the value was never set.
     */
    private Boolean featured;
    private Boolean free;
    private String name;
    /**
     * Primitive like count, so an unset position reads as 0.
     */
    private int position;
    /**
     * Kept as a String, so no parsing or currency handling takes place in this class.
     */
    private String price;
    private String prodId;
    private Boolean purchased;
    private String stickerCategory;
    /**
     * Primitive, so an unset package id reads as 0 rather than null.
     */
    private int stickerPackageId;
    private String url;


    public String getAuthor() {
        return author;
    }

    public int getCount() {
        return count;
    }

    public String getCountry() {
        return country;
    }

    public String getDesc() {
        return desc;
    }

    public Boolean getFeatured() {
        return featured;
    }

    public Boolean getFree() {
        return free;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public String getPrice() {
        return price;
    }

    public String getProdId() {
        return prodId;
    }

    public Boolean getPurchased() {
        return purchased;
    }

    public String getStickerCategory() {
        return stickerCategory;
    }

    public int getStickerPackageId() {
        return stickerPackageId;
    }

    public String getUrl() {
        return url;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFeatured(Boolean featured) {
        this.featured = featured;
    }

    public void setFree(Boolean free) {
        this.free = free;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public void setPurchased(Boolean purchased) {
        this.purchased = purchased;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public void setStickerPackageId(int stickerPackageId) {
        this.stickerPackageId = stickerPackageId;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
