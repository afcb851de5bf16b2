/*
 * Abstract ContentProvider base that keeps a per-thread transaction flag.
 */
package com.ralsator.sourateyasinsudais;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean>
			transactionFlag = new ThreadLocal<Boolean>();
}
