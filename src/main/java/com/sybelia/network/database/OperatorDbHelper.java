/*
 * Singleton SQLite helper for YYS.db at schema version 6. It seeds two lookup tables from app
 * assets: operators maps an appmnc code to an operator name, and grayList holds package names. Any
 * upgrade drops both tables and reruns onCreate, so the assets are the only lasting source of
 * their rows. getOperator takes the carrier name from TelephonyManager, replaces it with the
 * stored name when it is overlong, and strips generation suffixes.
 */
package com.sybelia.network.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class OperatorDbHelper extends SQLiteOpenHelper {
    private static OperatorDbHelper instance;
    Context context;
    /**
     * Set only by initDatabase and read only by isMbInited.
     */
    private boolean inited = false;

    private OperatorDbHelper(Context context) {
        super(context, "YYS.db", null, 6);
        this.context = context;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS operators(appmnc text PRIMARY KEY NOT NULL,operator varchar(255) NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS grayList(packageName text PRIMARY KEY NOT NULL)");
        getOperatorFromAssetsAndInsert(db);
        getGrayPackageFromAssetsAndInsert(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because the tables are rebuilt purely from the assets, rows deleted at runtime, such as
        // grayList entries, come back after any version change.
        db.execSQL("DROP TABLE IF EXISTS \"grayList\"");
        db.execSQL("DROP TABLE IF EXISTS \"operators\"");
        onCreate(db);
    }

    /**
     * The method is already synchronized on the class, so the inner block takes the same lock
     * again. The first caller's Context is kept and reused for every later call.
     */
    public static synchronized OperatorDbHelper getInstance(Context context) {
        OperatorDbHelper operatorDbHelper;
        synchronized (OperatorDbHelper.class) {
            if (instance == null) {
                instance = new OperatorDbHelper(context);
            }
            operatorDbHelper = instance;
        }
        return operatorDbHelper;
    }

    public final void initDatabase() {
        // The first open runs onCreate or onUpgrade, so calling this early does the asset seeding
        // here instead of during a later lookup.
        getReadableDatabase();
        inited = true;
    }

    public final void getOperatorFromAssetsAndInsert(SQLiteDatabase db) {
        String content = "";
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(this.context.getResources().getAssets().open("operators.txt"));
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            // The whole asset is built into one string with each line ended by a newline. If
            // opening or reading fails, the exception is printed and whatever was read up to that
            // point is parsed.
            content = "";
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine != null) {
                    content = content + readLine + "\n";
                } else {
                    inputStreamReader.close();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every line must hold an = followed by text: parts[0] becomes appmnc and parts[1] becomes
        // operator, so abc=Xyz stores Xyz under abc.
        String[] lines = content.split("\\n");
        // One ContentValues is reused for every row; each put overwrites the previous row's value
        // before the next insert.
        ContentValues contentValues = new ContentValues();
        for (String line : lines) {
            String[] parts = line.split("=");
            contentValues.put("appmnc", parts[0]);
            contentValues.put("operator", parts[1]);
            // insert returns -1 instead of throwing on a constraint conflict, so when a code
            // appears twice, the first name read for it is kept.
            db.insert("operators", null, contentValues);
        }
    }

    public final void getGrayPackageFromAssetsAndInsert(SQLiteDatabase db) {
        String content = "";
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(this.context.getResources().getAssets().open("grayList.txt"));
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            content = "";
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine != null) {
                    content = content + readLine + "\n";
                } else {
                    inputStreamReader.close();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] lines = content.split("\\n");
        ContentValues contentValues = new ContentValues();
        // Each line becomes one row; a repeated package name fails the primary key and is skipped
        // without an error.
        for (String packageName : lines) {
            contentValues.put("packageName", packageName);
            db.insert("grayList", null, contentValues);
        }
    }

    /**
     * Returns true when at least one row matches, and false on any Exception. The database is
     * closed after every lookup, so the next call reopens it through the helper.
     */
    public final boolean grayListHaveThisPkg(String packageName) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            cursor = db.query("grayList", null, "packageName=?", new String[]{packageName}, null, null, null);
            // The first moveToNext steps onto row one, so found is true only when the result is
            // non-empty.
            boolean found = cursor.moveToNext();
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            return found;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
                return false;
            }
            return false;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            throw th;
        }
    }

    public final boolean deleteGrayListItem(String packageName) {
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            // delete returns a row count of zero or more, so this method returns false only when
            // an Exception is thrown.
            boolean deleted = db.delete("grayList", "packageName=?", new String[]{packageName}) != -1;
            if (db == null) {
                return deleted;
            }
            db.close();
            return deleted;
        } catch (Exception e) {
            e.printStackTrace();
            if (db != null) {
                db.close();
                return false;
            }
            return false;
        } catch (Throwable th) {
            if (db != null) {
                db.close();
            }
            throw th;
        }
    }

    /**
     * A reported name of 20 characters or fewer is used as it is; a 25-character name, for
     * example, triggers the lookup by MCC/MNC code.
     */
    public final String getOperator() {
        String networkOperatorName;
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperatorName2 = telephonyManager.getNetworkOperatorName();
        if (networkOperatorName2 == null) {
            networkOperatorName2 = "";
        }
        // Overlong operator names are replaced by the name looked up from the MCC/MNC
        if (networkOperatorName2.length() > 20) {
            networkOperatorName = telephonyManager.getNetworkOperator();
            SQLiteDatabase readableDatabase = getReadableDatabase();
            // getNetworkOperator gives the MCC digits followed by the MNC. A 5-digit code has a 0
            // inserted after the 3-digit MCC, so 12345 is looked up as 123045.
            if (networkOperatorName.length() == 5) {
                networkOperatorName = networkOperatorName.substring(0, 3) + "0" + networkOperatorName.substring(3, networkOperatorName.length());
            }
            Cursor cursor = null;
            if (!(networkOperatorName == null || networkOperatorName.equals(""))) {
                try {
                    cursor = readableDatabase.rawQuery("select * from operators where appmnc = ?", new String[]{networkOperatorName});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null) {
                // Column 1 is operator. If several rows matched, the last one would win, but the
                // primary key allows at most one.
                while (cursor.moveToNext()) {
                    networkOperatorName2 = cursor.getString(1);
                }
                cursor.close();
            }
            // When no row matches, the overlong name is kept. Only an empty stored operator string
            // brings back the raw name from TelephonyManager.
            if (networkOperatorName2.equals("")) {
                networkOperatorName2 = telephonyManager.getNetworkOperatorName();
            }
            readableDatabase.close();
        }
        networkOperatorName = networkOperatorName2;
        // Each suffix is removed together with its leading space wherever it appears, so "Carrier
        // 4G" becomes "Carrier". The contains checks only skip the replace chain when no suffix is
        // present.
        return (networkOperatorName.contains(" 2g") || networkOperatorName.contains(" 2G") || networkOperatorName.contains(" 3G") || networkOperatorName.contains(" 4G") || networkOperatorName.contains(" 3g") || networkOperatorName.contains(" 4g")) ? networkOperatorName.replace(" 2g", "").replace(" 2G", "").replace(" 3G", "").replace(" 4G", "").replace(" 3g", "").replace(" 4g", "") : networkOperatorName;
    }

    /**
     * Reports whether initDatabase has run on this instance, not whether the database file exists.
     */
    public final boolean isMbInited() {
        return this.inited;
    }
}
