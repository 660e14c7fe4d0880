/*
 * Describes a service level a ride can be booked under: its id, name, description, group,
 * corporate account and booking options such as the passenger prompt, required destination, round
 * trips and extra input fields. LevelType pairs the retail and corporate categories with ints, but
 * levelType itself is stored as a plain int, so callers compare it with getValue().
 * roundTripEnabled, photo and prePaySettings lack @Expose and have getters only, so they are
 * filled solely by deserialization that includes non-exposed fields.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ServiceLevel {

    /**
     * Unknown carries -1 beside the 0 and 1 of the other constants; nothing here turns an int back
     * into a constant, so callers must scan values() for a match.
     */
    public enum LevelType {
        Unknown(-1),
        Retail(0),
        Corporate(1);

        private int value;
        private LevelType(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }
    }

    @Expose
    private int levelType;  //...1-corporate, 0-retail
    @Expose
    @SerializedName("_id")
    private String Id;
    @Expose
    private String name;
    @Expose
    private String description;
    @Expose
    private int prescheduleInterval;
    /**
     * Plain group id string; TempRide.CreateNewRide copies it into the ride's groupId.
     */
    @Expose
    private String group;
    @Expose
    private CorporateAccount corporateAccount;
    @Expose
    private boolean promptForPassengerCount;
    @Expose
    private boolean destinationRequired;
    /**
     * Starts as an empty list, so getInputFields is non-null for a new instance; setInputFields
     * stores the given list as is, null included.
     */
    @Expose
    private List<InputField> inputFields = new ArrayList<>();
    private boolean roundTripEnabled;
    private String photo;
    private PrePaySettings prePaySettings;

    public boolean isDestinationRequired() {
        return destinationRequired;
    }
    public void setDestinationRequired(boolean destinationRequired) {
        this.destinationRequired = destinationRequired;
    }

    public List<InputField> getInputFields() {
        return inputFields;
    }
    public void setInputFields(List<InputField> inputFields) {
        this.inputFields = inputFields;
    }

    public CorporateAccount getCorporateAccount() {
        return corporateAccount;
    }
    public void setCorporateAccount(CorporateAccount corporateAccount) {
        this.corporateAccount = corporateAccount;
    }

    public int getLevelType() {
        return levelType;
    }
    public void setLevelType(int levelType) {
        this.levelType = levelType;
    }

    public String getId() {
        return Id;
    }
    public void setId(String id) {
        Id = id;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {this.name = name;}

    public int getPrescheduleInterval() {
        return prescheduleInterval;
    }
    public void setPrescheduleInterval(int prescheduleInterval) {
        this.prescheduleInterval = prescheduleInterval;
    }

    public String getGroup() {
        return group;
    }
    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isPromptForPassengerCount() { return promptForPassengerCount; }

    public boolean isRoundTripEnabled() { return roundTripEnabled; }

    public String getPhoto() { return photo; }

    public PrePaySettings getPrePaySettings() {
        return prePaySettings;
    }
}
