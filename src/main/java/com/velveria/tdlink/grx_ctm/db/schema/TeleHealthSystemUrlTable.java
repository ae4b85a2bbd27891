/*
 * Names the table of tele-health system URLs, each with a site name, an encryption column and an
 * encryption key. It holds constants only, and rows are read in _id order by default.
 */
package com.velveria.tdlink.grx_ctm.db.schema;

import android.provider.BaseColumns;

public final class TeleHealthSystemUrlTable implements BaseColumns {

	public static final String TABLE_NAME = "tele_health_system_url";
	public static final String URL = "url";
	public static final String ENCRYPTION = "encryption";
	public static final String SITE_NAME = "site_name";
	public static final String ENCRYPTION_KEY = "encryption_key";
	
    public static final String DEFAULT_SORT_ORDER = "_id ASC";
	
	// prevents instantiation
    private TeleHealthSystemUrlTable() {}
}
