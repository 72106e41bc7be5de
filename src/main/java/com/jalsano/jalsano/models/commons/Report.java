/*
 * Plain mutable holder for the report fields: every field starts null and has an unchecked getter
 * and setter. Because it is Serializable, the whole object can travel between the reporting
 * screens as the "report" intent extra.
 */
package com.jalsano.jalsano.models.commons;

import java.io.Serializable;

/**
 * A report in the making: ReportingActivity fills the category, description, type and picture,
 * ReportingSendActivity the address and email.
 */
public class Report implements Serializable {
    private String category;
    private String description;
    /**
     * ReportingActivity fills this from the "index" extra.
     */
    private String type;
    /**
     * A local file path, or null when no picture was picked.
     */
    private String imagePath;
    /**
     * The address is kept in three parts: street address, zip code and city.
     */
    private String address;
    private String zipCode;
    private String city;
    private String email;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
