/*
 * Holds the signed-in account as one record. It is built by the constructor, saved and restored
 * whole with Gson through toJSON and fromJSON, and cut down by toMap to the fields a page may see.
 * The fields are package-private, so other classes in the package can read them directly as well
 * as through the getters.
 */
package com.renlalin.vpnsdk;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in account. email and accountPassword are the account's own credentials (after a
 * token login "$$token$$" and the long token); userName and password are the VPN credentials.
 */
public class AccountDetails {
    String email;
    String accountPassword;
    String userName;
    String password;
    String accountType;
    String expDate;
    String accountStatus;
    boolean isFree;
    boolean isDebug;
    long expired;
    int productId;
    int clientId;
    long lastProductChange;
    String longToken;

    /**
     * Stores every value as given; nothing is checked or defaulted.
     */
    public AccountDetails(String email, String accountPassword, String userName, String password,
                          String accountType, String expDate, String accountStatus, boolean isFree, boolean isDebug,
                          long expired, int productId, int clientId, long lastProductChange, String longToken) {
        this.email = email;
        this.accountPassword = accountPassword;
        this.userName = userName;
        this.password = password;
        this.accountType = accountType;
        this.expDate = expDate;
        this.accountStatus = accountStatus;
        this.isFree = isFree;
        this.isDebug = isDebug;
        this.expired = expired;
        this.productId = productId;
        this.clientId = clientId;
        this.lastProductChange = lastProductChange;
        this.longToken = longToken;
    }

    public String getEmail() {
        return email;
    }

    public String getAccountPassword() {
        return accountPassword;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getExpDate() {
        return expDate;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public boolean isFree() {
        return isFree;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public long getExpired() {
        return expired;
    }

    public int getProductId() {
        return productId;
    }

    public int getClientId() {
        return clientId;
    }

    public long getLastProductChange() {
        return lastProductChange;
    }

    public String getLongToken() {
        return longToken;
    }

    /**
     * What the page is told about the account. Passwords and the long token stay out.
     */
    public Map<String, Object> toMap() {
        // Keys are snake_case for the page, numbers and booleans go in boxed, and
        // lastProductChange is left out along with the secrets.
        Map<String, Object> map = new HashMap<>();
        map.put("email", email);
        map.put("username", userName);
        map.put("account_type", accountType);
        map.put("exp_date", expDate);
        map.put("account_status", accountStatus);
        map.put("is_free", isFree);
        map.put("is_debug", isDebug);
        map.put("expired", expired);
        map.put("product_id", productId);
        map.put("client_id", clientId);
        return map;
    }

    public String toJSON() {
        // Unlike toMap, this writes every field, the credentials and long token included, under
        // the Java field names.
        return new Gson().toJson(this);
    }

    public static AccountDetails fromJSON(String JSON) {
        // Keys are matched to field names, so renaming a field loses that value from JSON saved
        // earlier; a key missing from the JSON leaves its field at null, false or 0.
        return new Gson().fromJson(JSON, AccountDetails.class);
    }
}
