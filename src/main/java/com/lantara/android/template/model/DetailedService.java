package com.lantara.android.template.model;

import com.lantara.android.sdk.model.Quote;
import com.lantara.android.sdk.model.ServiceLevel;

/**
 * A service the rider can pick in the ride setup list: one of the app's own service levels
 * (provider "client", priced by its quote) or a Lyft ride type (provider "lyft", filled from Lyft's
 * cost and ETA answers). Saved in the instance state as Gson JSON.
 */
public class DetailedService {

    /**
     * "client" or "lyft". This decides which of the fields below are filled.
     */
    private String provider;
    private ServiceLevel serviceLevel;

    private String name;
    private String type;
    /**
     * Seconds until pickup.
     */
    private int eta;
    /**
     * eta counts only when this is true. A new object has 0 and false.
     */
    private boolean validEta;
    /**
     * In cents.
     */
    private int price;
    private boolean validPrice;
    private String currencyCode;

    /**
     * No service level is set here, so getBusinessName, getBusinessImage and getPhoto must not be
     * called on such an object.
     */
    public DetailedService(String provider) {
        this.provider = provider;
    }

    /**
     * serviceLevel must not be null, because the name is read from it.
     */
    public DetailedService(String provider, ServiceLevel serviceLevel, Quote quote) {
        this.provider = provider;
        this.serviceLevel = serviceLevel;
        this.name = serviceLevel.getName();

        // Without a quote the price stays 0 and validPrice false.
        if (quote != null) {
            validPrice = quote.isValidEstimate();
            // In cents, e.g. 1250 for 12.50.
            price = quote.getTotal();
            currencyCode = quote.getPricing().getCurrency();
        }
    }

    public String getProvider() {
        return provider;
    }

    public ServiceLevel getServiceLevel() {
        return serviceLevel;
    }

    public int getLevelType() {
        // Lyft services have no service level.
        return serviceLevel != null ? serviceLevel.getLevelType() : ServiceLevel.LevelType.Unknown.getValue();
    }

    public String getBusinessName() {
        // Needs a service level that has a corporate account.
        return serviceLevel.getCorporateAccount().getBusinessName();
    }

    public String getBusinessImage() {
        return serviceLevel.getCorporateAccount().getImage();
    }

    public String getPhoto() {
        return serviceLevel.getPhoto();
    }

    public String getDescription() {
        return serviceLevel != null ? serviceLevel.getDescription() : null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getEta() {
        return eta;
    }

    public void setEta(int eta) {
        this.eta = eta;
    }

    public boolean isValidEta() {
        return validEta;
    }

    public void setValidEta(boolean validEta) {
        this.validEta = validEta;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public boolean isValidPrice() {
        return validPrice;
    }

    public void setValidPrice(boolean validPrice) {
        this.validPrice = validPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }
}
