/*
 * Plain user record for Firebase Realtime Database mapping, which needs the public no-argument
 * constructor to build instances when reading stored data.
 */
package com.calsator.catapp.datamodel;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * When stored data is deserialized, any property with no matching member is skipped instead of
 * raising an error.
 */
@IgnoreExtraProperties
public class CATAppUser {

    private String email;
    private String mUid;
    private String mToken;
    private boolean mIsMailValidated;
    private boolean mIsCATApproved;

    public CATAppUser() {
    }

    public CATAppUser(String email, String uid, String token, boolean isMailValidated, boolean isCATApproved) {
        this.email = email;
        this.mUid = uid;
        this.mToken = token;
        this.mIsMailValidated = isMailValidated;
        this.mIsCATApproved = isCATApproved;
    }

    public String getEmail() {
        return this.email;
    }

    public void setmEmail(String email) {
        this.email = email;
    }

}
