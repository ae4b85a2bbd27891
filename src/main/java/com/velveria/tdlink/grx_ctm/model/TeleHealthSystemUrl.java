/*
 * Holds one remote site entry: an id, a URL, a site name, an encryption flag and a key as a byte
 * array. Accessors only store and return fields. The key array is shared by reference with whoever
 * set or read it, and nothing checks that a key exists when the flag is true.
 */
package com.velveria.tdlink.grx_ctm.model;

public class TeleHealthSystemUrl {

    private int _mId;
    private String mUrl;
    private String mSiteName;
    private byte[] mEncryptionKey;
    private boolean mEncryption;

    public byte[] getEncryptionKey() {
        return mEncryptionKey;
    }

    public int getId() {
        return _mId;
    }

    public String getSiteName() {
        return mSiteName;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isEncryption() {
        return mEncryption;
    }

    public void setEncryption(boolean encryption) {
        mEncryption = encryption;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        mEncryptionKey = encryptionKey;
    }

    public void setId(int _id) {
        _mId = _id;
    }

    public void setSiteName(String siteName) {
        mSiteName = siteName;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

}
