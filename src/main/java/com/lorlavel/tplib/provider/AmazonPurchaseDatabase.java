/*
 * Manages a one-table SQLite database of purchase orders, created by onCreate the first time it is
 * opened. The constructor wraps each statement's SQL in a LazySQLiteStatement and opens the
 * database immediately. Every insert, delete, query and count then runs on the shared db field.
 * Cursors returned to callers are theirs to close.
 */
package com.lorlavel.tplib.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorlavel.tplib.model.internal.cache.LazySQLiteStatement;

public class AmazonPurchaseDatabase extends SQLiteOpenHelper {
    /** you must increment this number if you modify the database table */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "amazon.order.db";
    static final String AMAZON_ORDER_TABLE_NAME = "amazon_order";
    /**
     * _id is generated by SQLite; the remaining four CHAR columns are the ones the insert
     * statement fills, in the same order.
     */
    private static final String TABLE_AMAZON_CREATE = "CREATE TABLE IF NOT EXISTS " + AMAZON_ORDER_TABLE_NAME + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "order_sku CHAR," + "user_id CHAR," + "item_type CHAR,"
            + "order_id CHAR" + ")";

    private final LazySQLiteStatement insertAmazonOrderStatement;
    private final LazySQLiteStatement deleteAmazonOrdersStatement;
    private final LazySQLiteStatement deleteAmazonOrderByIdStatement;
    private final LazySQLiteStatement getAllAmazonOrdersStatement;
    private final LazySQLiteStatement getOrderCountStatement;

    private SQLiteDatabase db;

    public AmazonPurchaseDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        insertAmazonOrderStatement = new LazySQLiteStatement("insert into " + AMAZON_ORDER_TABLE_NAME
                + " (order_sku,user_id,item_type,order_id) values (?,?,?,?)");
        deleteAmazonOrdersStatement = new LazySQLiteStatement("delete from " + AMAZON_ORDER_TABLE_NAME);
        deleteAmazonOrderByIdStatement = new LazySQLiteStatement("delete from " + AMAZON_ORDER_TABLE_NAME
                + " where order_id=?");
        getAllAmazonOrdersStatement = new LazySQLiteStatement("select * from " + AMAZON_ORDER_TABLE_NAME);
        getOrderCountStatement = new LazySQLiteStatement("select count(*) from " + AMAZON_ORDER_TABLE_NAME);

        // Falls back to getReadableDatabase when opening for writing throws SQLException.
        try {
            db = getWritableDatabase();
        } catch (SQLException e) {
            db = getReadableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_AMAZON_CREATE);
    }

    /**
     * No migration runs here, and the table is created only in onCreate, so raising
     * DATABASE_VERSION alone leaves an existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Do nothing for now
    }

    /**
     * Closes the wrapped statements first, then the database if it was opened.
     */
    @Override
    public void close() {
        insertAmazonOrderStatement.close();
        deleteAmazonOrdersStatement.close();
        deleteAmazonOrderByIdStatement.close();
        getAllAmazonOrdersStatement.close();
        if (db != null) db.close();
    }

    /**
     * Arguments bind to the placeholders in order: order_sku, user_id, item_type, order_id.
     */
    public void insertAmazonOrder(String orderSKU, String ordersUserId, String orderItemType, String orderId) {
        insertAmazonOrderStatement.execute(db, orderSKU, ordersUserId, orderItemType, orderId);
    }

    /**
     * Matches on the order_id column, not the _id key, so every row sharing that order id is
     * removed.
     */
    public void deleteAmazonOrderById(String id) {
        deleteAmazonOrderByIdStatement.execute(db, id);
    }

    /**
     * Selects every row and column of the table; the caller must close the returned cursor.
     */
    public Cursor getAllAmazonOrder() {
        return getAllAmazonOrdersStatement.rawQuery(db);
    }

    /**
     * Returns 0 without querying when db is null or closed. Otherwise it reads the single count(*)
     * value from the first row, and the finally block closes the cursor even if reading throws.
     */
    public int getOrderCount() {
        int count = 0;
        Cursor cursor;
        if (db != null && db.isOpen()) {
            cursor = getOrderCountStatement.rawQuery(db);
            try {
                cursor.moveToFirst();
                count = cursor.getInt(0);

            } finally {
                cursor.close();
            }
        }
        return count;
    }

}
