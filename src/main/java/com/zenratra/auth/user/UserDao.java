/*
 * Caches user profiles in the SQLite table Users, one row per id with an updatetime in epoch
 * seconds. Construction opens the database through the shared UserDbHelper and at once deletes
 * rows older than seven days. Lookups turn rows into AuthUserInfo messages and return null when
 * nothing matches or the query throws; saveUsers inserts new ids, rewrites changed ones through
 * updateUser and skips rows whose fields are unchanged.
 */
package com.zenratra.auth.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.zenratra.auth.r.Auth.AuthUserInfo;
import com.zenratra.utils.DLog;

import java.util.ArrayList;
import java.util.List;

public class UserDao {

    private final String tag = "[Acme_Auth] USERDAO ";

    private UserDbHelper dbHelper;
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;

    private Context context;
    /**
     * The order matters: cursorToUserInfo reads these columns by index 0 to 3 as id, name, icon
     * and country; updatetime is never read back.
     */
    private final String[] columns = {
            "id",
            "name",
            "icon",
            "country"
    };

    public UserDao(Context context) {
        this.context = context;
        dbHelper = UserDbHelper.getInstance(context);
        readDb = dbHelper.getReadableDatabase();
        writeDb = dbHelper.getWritableDatabase();

        // Expired rows are purged once per DAO, so a long-running process keeps stale rows until
        // the next construction.
        deleteExpired();
    }

    private AuthUserInfo cursorToUserInfo(Cursor cursor){
        return AuthUserInfo.newBuilder()
                .setUserId(cursor.getString(cursor.getColumnIndex(columns[0])))
                .setUserName(cursor.getString(cursor.getColumnIndex(columns[1])))
                .setUserIcon(cursor.getString(cursor.getColumnIndex(columns[2])))
                .setCountryCode(cursor.getString(cursor.getColumnIndex(columns[3])))
                .build();
    }

    /**
     * id is the primary key, so at most one row matches; null is returned both for no match and
     * for a failed query.
     */
    public AuthUserInfo getUserById(String id){
        Cursor cursor = null;
        try {
            cursor = readDb.query("Users", columns, "id = ?",
                    new String[]{id}, null, null, null);

            if (cursor.getCount() > 0) {
                List<AuthUserInfo> userInfos = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    userInfos.add(cursorToUserInfo(cursor));
                }

                return userInfos.get(0);
            }
        } catch (Exception e) {
            DLog.e(tag + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public List<AuthUserInfo> getUsersByIds(String[] ids)
    {
        Cursor cursor = null;
        try {
            StringBuffer strBuf = new StringBuffer("id in (");
            // One placeholder per id, the last one closing the list; three ids give "id in
            // (?,?,?)". With an empty array the clause stays "id in (", the query fails and is
            // caught, and null is returned.
            for (int i=0; i<ids.length; i++)
            {
                strBuf.append(i == ids.length - 1 ? "?)" : "?,");
            }

            cursor = readDb.query("Users", columns, strBuf.toString(),
                    ids, null, null, null);

            if (cursor.getCount() > 0) {
                List<AuthUserInfo> userInfos = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    userInfos.add(cursorToUserInfo(cursor));
                }

                return userInfos;
            }

        } catch (Exception e) {
            DLog.e(tag + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns false when the delete throws; the transaction is then not marked successful and its
     * changes are rolled back.
     */
    public boolean deleteExpired() {
        try {
            writeDb.beginTransaction();

            // 删除 7 天前更新的缓存
            int time = (int)(System.currentTimeMillis()/1000 - 7 * 24 * 3600);

            // The cutoff is now in seconds minus 604800; at 1000000 seconds the cutoff is 395200,
            // and rows updated at or before it are deleted.
            String whereClause = "updatetime <= ?";
            writeDb.delete("Users", whereClause, new String[]{String.valueOf(time)});
            writeDb.setTransactionSuccessful();
        } catch (Exception e) {
            DLog.e(tag + e);
            return false;
        } finally {
            if (writeDb != null) {
                writeDb.endTransaction();
            }
        }

        return true;
    }

    /**
     * Also refreshes updatetime, so the row's seven-day lifetime starts over; an id with no row
     * updates nothing and still returns true.
     */
    public boolean updateUser(AuthUserInfo userInfo) {
        try {
            writeDb.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("id", userInfo.getUserId());
            values.put("name", userInfo.getUserName());
            values.put("icon", userInfo.getUserIcon());
            values.put("country", userInfo.getCountryCode());
            values.put("updatetime", System.currentTimeMillis()/1000);
            writeDb.update("Users", values, "id = ?", new String[]{userInfo.getUserId()});

            writeDb.setTransactionSuccessful();
        } catch (Exception e) {
            DLog.e(tag + e);
            return false;
        } finally {
            if (writeDb != null) {
                writeDb.endTransaction();
            }
        }

        return true;
    }

    /**
     * Unchanged rows are skipped, so their updatetime is not refreshed and they still expire seven
     * days after their last change. A constraint error on one user is logged and the loop goes on;
     * any other exception leaves the transaction unmarked, so nothing is committed, and returns
     * false.
     */
    public boolean saveUsers(List<AuthUserInfo> userInfos) {
        try {
            writeDb.beginTransaction();

            for (AuthUserInfo userInfo : userInfos){
                try {
                    AuthUserInfo old = getUserById(userInfo.getUserId());
                    if(old != null){
                        // The three fields are compared with equals on the stored values.
                        if(old.getUserName().equals(userInfo.getUserName()) &&
                                old.getUserIcon().equals(userInfo.getUserIcon()) &&
                                old.getCountryCode().equals(userInfo.getCountryCode())){

                            continue;
                        }
                        updateUser(userInfo);

                    } else {
                        ContentValues values = new ContentValues();
                        values.put("id", userInfo.getUserId());
                        values.put("name", userInfo.getUserName());
                        values.put("icon", userInfo.getUserIcon());
                        values.put("country", userInfo.getCountryCode());
                        values.put("updatetime", System.currentTimeMillis()/1000);
                        writeDb.insertOrThrow("Users", null, values);
                    }
                }
                catch (SQLiteConstraintException e)
                {
                    DLog.e(tag + e);
                }
            }

            writeDb.setTransactionSuccessful();
        } catch (Exception e) {
            DLog.e(tag + e);
            return false;
        } finally {
            if (writeDb != null) {
                writeDb.endTransaction();
            }
        }

        return true;
    }

    /**
     * Both handles come from the same shared helper, and closing them ends this DAO's use of the
     * database.
     */
    public void close() {
        if (readDb != null) {
            readDb.close();
        }

        if (writeDb != null) {
            writeDb.close();
        }
    }
}
