/*
 * Exposes the SQLite table "img_table" through Android's content provider interface. onCreate
 * builds the AppDatabaseHelper that every other operation uses to open the database, so it must
 * run before any query, insert, update or delete. Each operation matches the incoming Uri against
 * URI_MATCHER, which treats ".../picture" as the whole table and ".../picture/<number>" as one row
 * whose _id is the second path segment. getType builds MIME strings from the authority and first
 * path segment of CONTENT_URI.
 */
package com.brisatix.backgroundchanger.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.data.AppDatabaseHelper;

public class ImagesContent extends ContentProvider {
    // 用于表示整个表的状态码
    private static final int TABLE_DIR = 12;
    // 用于表示整个表中单条数据的状态码
    private static final int TABLE_ITEM = 15;
    // 创建UriMatcher对象
    public static final UriMatcher URI_MATCHER;
    // ImagesContent使用的ContentUri
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.brisatix.backgroundchanger.Provider/picture");
    // 静态代码块中处理UriMatcher对象，产生特殊的整型数
    static {
        // NO_MATCH is the value match() returns for any Uri that fits neither pattern below, so
        // such Uris reach the default branches.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // 初始化UriMatcher对象。此处，如果match()方法匹配content://com.brisatix.backgroundchanger.Provider/picture路
        // 径，返回TABLE_DIR
        URI_MATCHER.addURI("com.brisatix.backgroundchanger.Provider",
                "picture", TABLE_DIR);
        // 如果match()方法匹配content://com.brisatix.backgroundchanger.Provider/picture/#路径，返回TABLE_ITEM
        URI_MATCHER.addURI("com.brisatix.backgroundchanger.Provider",
                "picture/#", TABLE_ITEM);
    }
    // 声明一个AppDatabaseHelper类的变量
    public AppDatabaseHelper dbHelper;

    // 删除数据
    @Override
    public int delete(Uri uriParam , String selection , String[] selectionArgs) {
        // 获取SQLiteDatabase实例
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 删除的数据的结果的行数，无法匹配的Uri返回-1
        int deleteRows = -1;
        // 根据uriParam进行相应的删除
        switch (URI_MATCHER.match(uriParam)){
            // 删除整个表的数据
            case TABLE_DIR:
                // The caller's selection and arguments are passed through unchanged; with a null
                // selection SQLiteDatabase.delete removes every row and returns their count.
                deleteRows = db.delete("img_table", selection, selectionArgs);
                break;
            // 删除单条数据
            case TABLE_ITEM:
                // 从URI中获得表名后面的id。如Uri为content://com.brisatix.backgroundchanger.Provider/picture/12，那么id=12。
                String id = uriParam.getPathSegments().get(1);
                // 根据id进行删除
                deleteRows = db.delete("img_table","_id = ?", new String[] {id});
            default:
                // 处理其他Uri的情况
                break;
        }
        // Holds -1 for an unmatched Uri, otherwise the row count that db.delete reported.
        return deleteRows;
    }

    // 获取类型
    @Override
    public String getType(Uri uriParam){
        // getType()方法返回的字符串
        StringBuilder typeBuilder = new StringBuilder();
        // 根据uriParam指定的Uri的状态码进行相应数据类型的获取
        switch (URI_MATCHER.match(uriParam)){
            // 整个表的类型数据
            case TABLE_DIR:
                // The "dir" prefix marks a type for a cursor of many rows, while "item" below
                // marks a single row, following Android's cursor MIME convention.
                typeBuilder.append("vnd.android.cursor.dir/");
                break;
            // 整个表中单条数据的类型
            case TABLE_ITEM:
                typeBuilder.append("vnd.android.cursor.item/");
                break;
            default:
                // 处理其他状态码的情况
                return typeBuilder.toString();
        }
        // This produces, for example,
        // "vnd.android.cursor.dir/vnd.com.brisatix.backgroundchanger.Provider.picture". An unmatched
        // URI has already returned an empty string.
        typeBuilder.append("vnd."+ CONTENT_URI.getAuthority() + "."
                + CONTENT_URI.getPathSegments().get(0)); // 添加 vnd.+CONTENT_URI的authority组件+."+
                                                         // CONTENT_URI的第一个路径
        return typeBuilder.toString(); // 返回String 的Buider对象表示的字符串
    }

    // 添加数据
    @Override
    public Uri insert(Uri uriParam, ContentValues valuesParam){
        // 获得SQLiteDatabase的实例
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 要返回的 Uri对象
        Uri uriReturn = null;
        // 根据uriParam的状态码，处理不同的数据插入操作
        switch (URI_MATCHER.match(uriParam)) {
            // 插入整个表的数据
            case TABLE_DIR:
            case TABLE_ITEM:

                long newImgId = db.insert("img_table", null, valuesParam);
                uriReturn = Uri.parse("content://com.brisatix.backgroundchanger.Provider/picture/"
                    + newImgId);
            default:
                break;
        }
        // Stays null when the Uri matched neither pattern.
        return uriReturn;
    }

    // 重写onCreate()方法，初始化一个AppDatabaseHelper对象
    @Override
    public boolean onCreate(){
        // dbHelper is assigned only here, and the other operations dereference it without a null
        // check.
        dbHelper = new AppDatabaseHelper(getContext());
        // Returning true tells the system the provider loaded.
        return true;
    }

    // 查询数据
    @Override
    public Cursor query(Uri uriParam, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder){
        // 获得一个SQLiteDatabase实例。
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 查询的到的结果的游标。
        Cursor cursor = null;
        // 根据uriParam的状态码来确定查询的是整个表的数据还是单条数据
        switch (URI_MATCHER.match(uriParam)) {
            case TABLE_DIR: // 查询整个表的数据
                cursor = db.query("img_table", projection, selection, selectionArgs,
                    null, null, sortOrder);
                break;
            case TABLE_ITEM: // 查询单条数据
                // For ".../picture/12" the path segments are "picture" and "12", so imgId is "12".
                // It is bound to the ? placeholder rather than written into the SQL text.
                String imgId = uriParam.getPathSegments().get(1);
                cursor = db.query("img_table", projection, "_id = ? ", new String[] {imgId},
                    null, null, sortOrder);
                break;
        }
        // With no default branch, an unmatched Uri returns a null cursor.
        return cursor;
    }

    // 数据更新
    @Override
    public int update(Uri uriParam, ContentValues valuesParam, String selection, String[] selectionArgs){
        // 获得一个SQLiteDatabase对象实例。
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 数据的更新数量
        int upDateNum = -1;
        // 根据Uri的状态码判断是更新整个表的数据还是更新单条数据并执行相应的更新操作。
        switch (URI_MATCHER.match(uriParam)){
            case TABLE_DIR:
                // As in delete, the caller's selection decides which rows change, and the result
                // is the number of rows updated.
                upDateNum = db.update("img_table", valuesParam, selection, selectionArgs);
                break;
            case TABLE_ITEM:
                // The id is taken from path segment 1, as in query, and bound as a selection
                // argument.
                String idString = uriParam.getPathSegments().get(1);
                upDateNum = db.update("img_table", valuesParam, "_id = ?", new String[] {idString});
            default:
                break;
        }
        // 返回更新的数量
        return upDateNum;
    }

}
