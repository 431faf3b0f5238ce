/*
 * Holds organisation-level configuration: descriptive strings, timestamps, a status code, a
 * content-download switch, and nested DialogSettings and AndroidVersion objects, which start as
 * fresh default instances. Each of the three constructors picks the URL scheme prefix once from
 * the build flavor, and getDomainUrl adds it when the stored domain lacks it. The version getters
 * read straight through to the nested AndroidVersion, so that object has to be present. toString
 * renders the whole object, nested objects included, as JSON through Gson.
 */
package com.pelnomex.messagingapp.model.config;

import com.pelnomex.messagingapp.BuildConfig;
import com.google.gson.Gson;

public class AppConfig {

    /**
     * Final and set in every constructor. Because it is neither static nor transient, Gson also
     * writes it into the toString JSON.
     */
    private final String DOMAIN_PREFIX;
    private Long key = 1L;
    private String description;
    private String orgType;
    private String firebaseUrl;
    private String createdBy;
    private String primaryContact;
    private String name;
    private String industry;
    private String id;
    private String type;
    private String domainUrl;
    private long createdOn;
    private int status;
    /**
     * Boxed so it can hold null, from the Boolean setter or a constructor argument; both getters
     * read null as false.
     */
    private Boolean contentDownload = false;

    public String getFAQUrl() {
        return FAQUrl;
    }

    public void setFAQUrl(String FAQUrl) {
        this.FAQUrl = FAQUrl;
    }

    /**
     * Starts as a default instance, so getDialogSettings returns non-null until a caller sets
     * null.
     */
    private DialogSettings dialogSettings = new DialogSettings();
    private String  FAQUrl;

    public AppConfig() {

        DOMAIN_PREFIX = BuildConfig.FLAVOR.equals("development") ? "http://" : "https://";
    }

    /**
     * Leaves dialogSettings, androidVersion and FAQUrl at their field defaults, as the Long-key
     * constructor does.
     */
    public AppConfig(int key,String description,String orgType,String firebaseUrl,
        String createdBy, String primaryContact,
        String name, String industry,
        String id, String type,String domainUrl, long createdOn, int status, Boolean contentDownload) {
        DOMAIN_PREFIX = BuildConfig.FLAVOR.equals("development") ? "http://" : "https://";
        this.description = description;
        this.orgType = orgType;
        this.firebaseUrl = firebaseUrl;
        this.createdBy = createdBy;
        this.primaryContact = primaryContact;
        this.name = name;
        this.industry = industry;
        this.id = id;
        this.type = type;
        this.domainUrl = domainUrl;
        this.createdOn = createdOn;
        this.status = status;
        this.contentDownload = contentDownload;
    }

    public AppConfig(Long key,String description,String orgType,String firebaseUrl,
                     String createdBy, String primaryContact,
                     String name, String industry,
                     String id, String type,String domainUrl, long createdOn, int status, Boolean contentDownload) {
        DOMAIN_PREFIX = BuildConfig.FLAVOR.equals("development") ? "http://" : "https://";
        this.key = key;
        this.description = description;
        this.orgType = orgType;
        this.firebaseUrl = firebaseUrl;
        this.createdBy = createdBy;
        this.primaryContact = primaryContact;
        this.name = name;
        this.industry = industry;
        this.id = id;
        this.type = type;
        this.domainUrl = domainUrl;
        this.createdOn = createdOn;
        this.status = status;
        this.contentDownload = contentDownload;
    }

    public String getOrgType() {
        return orgType;
    }

    public String getFirebaseUrl() {
        return firebaseUrl;
    }



    public String getPrimaryContact() {
        return primaryContact;
    }

    public String getName() {
        return name;
    }

    public String getIndustry() {
        return industry;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getDomainUrl() {
        // Null or empty yields "". Otherwise a bare host name gains DOMAIN_PREFIX, and a value
        // that already starts with that exact prefix is returned as stored.
        if (domainUrl != null && !domainUrl.isEmpty()) {

            //Avoid adding the prefix twice
            if (!domainUrl.startsWith(DOMAIN_PREFIX))  {
                return DOMAIN_PREFIX + domainUrl;
            }
            else {
                return domainUrl;
            }
        }
        return "";
    }


    /**
     * The four version getters below dereference this, so setting it to null makes them throw
     * NullPointerException.
     */
    private AndroidVersion androidVersion = new AndroidVersion();


    public void setAndroidVersion(AndroidVersion androidVersion) {
        this.androidVersion = androidVersion;
    }

    public AndroidVersion getAndroidVersion() {
        return androidVersion;
    }

    public String getUpdatedBy() {
        // Field access works without getters because AndroidVersion sits in the same package.
        return androidVersion.updatedBy;
    }

    public long getUpdatedOn() {
        return androidVersion.updatedOn;
    }

    public String getVersionName() {
        return androidVersion.versionName;
    }

    public int getVersionCode() {
        return androidVersion.versionCode;
    }

    @Override
    public String toString() {
        // Builds a new Gson on each call and serialises every non-transient field, including the
        // nested objects.
        return new Gson().toJson(this);
    }




    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public void setFirebaseUrl(String firebaseUrl) {
        this.firebaseUrl = firebaseUrl;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setPrimaryContact(String primaryContact) {
        this.primaryContact = primaryContact;
    }

    public boolean isPrimaryContactEmail() {
       // The match against "email" ignores case. primaryContact must be non-null, and the no-arg
       // constructor leaves it unset.
       return primaryContact.equalsIgnoreCase("email");
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    /**
     * Gives the same result as getContentDownload.
     */
    public boolean isDownloadEnabled() {
        return (contentDownload != null ? contentDownload : false);
    }

    public boolean getContentDownload() {
        return (contentDownload != null ? contentDownload : false);
    }

    /**
     * Autoboxes, so this overload can never store null; the Boolean overload below can.
     */
    public void setContentDownload(boolean contentDownload) {
        this.contentDownload = contentDownload;
    }
    public void setContentDownload(Boolean contentDownload) {
        this.contentDownload = contentDownload;
    }

    public DialogSettings getDialogSettings() {
        return dialogSettings;
    }

    public void setDialogSettings(DialogSettings dialogSettings) {
        this.dialogSettings = dialogSettings;
    }

    public Long getKey() {
        return key;
    }

    public void setKey(Long key) {
        this.key = key;
    }
}
