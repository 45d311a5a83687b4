/*
 * Stores network-scan results in SQLite and reads them back through the helper. A shared
 * devices_info table holds per-device identity: names, vendor, category, known flag, remark and
 * mDNS name. Per-SSID tables named by DeviceDatabase2.WifiDevicesTable.getTable hold scan state,
 * wifi_new_devices queues newly seen devices per SSID, and spy_protect_record keeps daily
 * protection records. Each public database method opens a database from the helper and closes it
 * in a finally block. The batch writers saveWifiScanResult, saveScanNewDevices, saveNewDevices and
 * popNewDevices commit only after their whole loop, so any exception rolls the batch back. Errors
 * are printed and turned into a default return value rather than thrown.
 */
package com.sybelia.network.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.sybelia.network.beans.DeviceInfo;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate;
import com.sybelia.network.manager.DeviceInfoQuerier;
import com.sybelia.network.utils.AppUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DeviceDatabase {
   /**
    * Source of every SQLiteDatabase used here; methods ask it for a readable or writable database
    * per call and close that database before returning.
    */
   private DeviceDatabase2 helper;
   /**
    * Checked by getInstance but never assigned, so it stays null.
    */
   private static DeviceDatabase instance;

   private DeviceDatabase(Context context) {
      this.helper = new DeviceDatabase2(context);
   }

   // instance is never stored, so each call gets its own helper and can close its database independently
   public static synchronized DeviceDatabase getInstance(Context context) {
      return instance == null ? new DeviceDatabase(context) : instance;
   }

   /**
    * Upserts the remark for one MAC by trying an update first and inserting only when no row
    * matched. Returns true when a row was updated or inserted, false for an empty MAC or when both
    * writes fail.
    */
   public synchronized boolean setDeviceRemark(String mac, String remark) {
      if (!TextUtils.isEmpty(mac)) {
         SQLiteDatabase db = null;
         long count = 0L;

         try {
            db = this.helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("remark", remark);
            count = db.update("devices_info", values, "mac=?", new String[]{mac});
            if (count < 1L) {
               values.put("mac", mac);
               // A newly inserted row gets update_time 0, which is older than the one-day window
               // in getInNeedQueryDeviceMac, so that method will not return this MAC until
               // saveDeviceInfo stamps a real time.
               values.put("update_time", 0);
               count = db.insert("devices_info", null, values);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (db != null) {
               db.close();
            }

         }

         return count > 0L;
      } else {
         return false;
      }
   }

   /**
    * Same update-then-insert upsert as setDeviceRemark, but for the is_known flag; isKnow is
    * written as given, so callers decide whether 0 or 1 is stored.
    */
   public synchronized boolean setDeviceKnow(String mac, int isKnow) {
      if (!TextUtils.isEmpty(mac)) {
         SQLiteDatabase db = null;
         long count = 0L;

         try {
            db = this.helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("is_known", isKnow);
            count = db.update("devices_info", values, "mac=?", new String[]{mac});
            if (count < 1L) {
               values.put("mac", mac);
               values.put("update_time", 0);
               count = db.insert("devices_info", null, values);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (db != null) {
               db.close();
            }

         }

         return count > 0L;
      } else {
         return false;
      }
   }

   /**
    * Writes the identity fields for one MAC and stamps update_time with the current time. The
    * netBiosdomain argument lands in the host_name column.
    */
   public final synchronized void saveDeviceInfo(String mac, String netBiosName, String netBiosdomain, String vendor, int category, String lanIp, boolean known) {
      if (!TextUtils.isEmpty(mac)) {
         SQLiteDatabase db = null;

         try {
            db = this.helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("net_bios_name", netBiosName);
            values.put("host_name", netBiosdomain);
            values.put("vendor", vendor);
            values.put("category", category);
            values.put("update_time", System.currentTimeMillis());
            // When known is false the is_known column is left out of the update, so an existing
            // row that is already known keeps its flag; the flag is only ever raised here, never
            // lowered.
            if (known) {
               values.put("is_known", 1);
            }

            if (db.update("devices_info", values, "mac=?", new String[]{mac}) < 1L) {
               values.put("mac", mac);
               if (!known) {
                  // For a brand-new row that was not declared known, the row is marked known only
                  // when lanIp equals the MAC string; a null lanIp gives 0.
                  values.put("is_known", lanIp != null && lanIp.equals(mac) ? 1 : 0);
               }

               db.insert("devices_info", null, values);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (db != null) {
               db.close();
            }

         }
      }

   }

   /**
    * Builds a placeholder list for an IN filter with one question mark per argument, so values are
    * bound rather than spliced in. Example: count 3 gives "mac in (?,?,?)"; count 0 gives "mac in
    * ()".
    */
   private static String buildMacInClause(int count) {
      StringBuilder sb = new StringBuilder("mac in (");
      for (int i = 0; i < count; ++i) {
         if (i > 0) {
            sb.append(',');
         }
         sb.append('?');
      }
      return sb.append(')').toString();
   }

   /**
    * Returns those of the given MACs whose devices_info row was updated within the last 86400000
    * ms (24 hours). A null set gives an empty list, and so does an exception.
    */
   public final List<String> getInNeedQueryDeviceMac(Set<String> keys) {
      SQLiteDatabase db = null;
      Cursor cursor = null;
      List<String> result = new ArrayList<>();
      if (keys != null) {
         String[] whereArgs = keys.toArray(new String[0]);
         // The cut-off is now minus one day, computed once; a row with update_time 0, as written
         // by the remark and known setters, never passes it.
         String where = buildMacInClause(whereArgs.length) + " and update_time>" + (System.currentTimeMillis() - 86400000L);

         try {
            db = this.helper.getReadableDatabase();
            cursor = db.query("devices_info", new String[]{"mac"}, where, whereArgs, null, null, null);

            while (cursor.moveToNext()) {
               result.add(cursor.getString(0));
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cursor != null) {
               cursor.close();
            }

            if (db != null) {
               db.close();
            }

         }
      }

      return result;
   }

   /**
    * Returns those of the given MACs that have is_known=1 in devices_info; unknown or absent MACs
    * are left out, and a null set or an error gives an empty list.
    */
   public final List<String> selectKnownDevice(Set<String> keys) {
      SQLiteDatabase db = null;
      Cursor cursor = null;
      List<String> result = new ArrayList<>();
      if (keys != null) {
         String[] whereArgs = keys.toArray(new String[0]);
         String where = buildMacInClause(whereArgs.length) + " and is_known=1";

         try {
            db = this.helper.getReadableDatabase();
            cursor = db.query("devices_info", new String[]{"mac"}, where, whereArgs, null, null, null);

            while (cursor.moveToNext()) {
               result.add(cursor.getString(0));
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cursor != null) {
               cursor.close();
            }

            if (db != null) {
               db.close();
            }

         }
      }

      return result;
   }

   /**
    * Seeds a devices_info row for this device, marked known with category 1 and the name "My
    * Device", only when no row for that MAC exists yet; an existing row, including any remark or
    * name, is left untouched.
    */
   public final void checkMyDeviceInit(String myMac) {
      if (!TextUtils.isEmpty(myMac)) {
         SQLiteDatabase db = null;
         Cursor cursor = null;

         try {
            db = this.helper.getWritableDatabase();
            cursor = db.query("devices_info", null, "mac=?", new String[]{myMac}, null, null, null);
            if (cursor.getCount() <= 0) {
               ContentValues values = new ContentValues();
               values.put("mac", myMac);
               values.put("is_known", 1);
               values.put("net_bios_name", "My Device");
               values.put("category", 1);
               values.put("update_time", System.currentTimeMillis());
               db.insert("devices_info", null, values);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cursor != null) {
               cursor.close();
            }

            if (db != null) {
               db.close();
            }

         }
      }

   }

   /**
    * Fills a device record from the devices_info row for one MAC. The given object is reused when
    * non-null and created only when a row exists. With no row, an empty MAC or an error, the
    * argument is returned as passed, possibly null.
    */
   public final EventScanWifiDeviceUpdate.DeviceInfo queryDeviceInfo(String mac, EventScanWifiDeviceUpdate.DeviceInfo deviceInfo) {
      SQLiteDatabase db = null;
      Cursor cursor = null;
      if (!TextUtils.isEmpty(mac)) {
         try {
            db = this.helper.getWritableDatabase();
            cursor = db.query("devices_info", new String[]{"host_name", "net_bios_name", "net_bios_domain", "vendor", "category", "is_known", "remark", "mdns_name"}, "mac=?", new String[]{mac}, null, null, null);
            if (cursor.moveToFirst()) {
               if (deviceInfo == null) {
                  deviceInfo = new EventScanWifiDeviceUpdate.DeviceInfo();
               }

               deviceInfo.macAddress = mac;
               deviceInfo.hostname = cursor.getString(0);
               deviceInfo.nickname = cursor.getString(1);
               // Cursor positions follow the projection order above: model takes net_bios_domain,
               // status takes category, deviceType takes is_known, extra takes remark, and
               // hostName takes mdns_name.
               deviceInfo.model = cursor.getString(2);
               deviceInfo.vendor = cursor.getString(3);
               deviceInfo.status = cursor.getInt(4);
               deviceInfo.deviceType = cursor.getInt(5);
               deviceInfo.extra = cursor.getString(6);
               deviceInfo.hostName = cursor.getString(7);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cursor != null) {
               cursor.close();
            }

            if (db != null) {
               db.close();
            }

         }
      }

      return deviceInfo;
   }

   /**
    * Records each device's mDNS host name in devices_info, updating an existing row or inserting a
    * new one. Each device is its own statement rather than one transaction, so an exception keeps
    * the rows already written and skips the rest.
    */
   public final synchronized void saveMDnsName(List<EventScanWifiDeviceUpdate.DeviceInfo> mdnsDevices, String lanIp) {
      if (mdnsDevices != null && mdnsDevices.size() > 0) {
         SQLiteDatabase db = null;
         Cursor cursor = null;

         try {
            db = this.helper.getWritableDatabase();
            String[] columns = new String[]{"mac"};
            Iterator<EventScanWifiDeviceUpdate.DeviceInfo> iterator = mdnsDevices.iterator();

            while (iterator.hasNext()) {
               EventScanWifiDeviceUpdate.DeviceInfo deviceInfo = iterator.next();
               String[] selectionArgs = new String[]{deviceInfo.macAddress};
               cursor = db.query("devices_info", columns, "mac=?", selectionArgs, null, null, null);
               ContentValues values = new ContentValues();
               values.put("mdns_name", deviceInfo.hostName);
               if (cursor.moveToFirst()) {
                  db.update("devices_info", values, "mac=?", selectionArgs);
               } else {
                  // A device first seen through mDNS is marked known only when its MAC string
                  // equals lanIp.
                  values.put("is_known", lanIp != null && lanIp.equals(deviceInfo.macAddress) ? 1 : 0);
                  values.put("mac", deviceInfo.macAddress);
                  db.insert("devices_info", null, values);
               }

               cursor.close();
               // Nulled after closing so the finally block does not close the same cursor a second
               // time.
               cursor = null;
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cursor != null) {
               cursor.close();
            }

            if (db != null) {
               db.close();
            }

         }
      }

   }

   public static long ipToLong(String ipAddress) {
      // Long.MAX_VALUE is returned for null, fewer than three dots or a non-numeric part, because
      // the substring or parse throws and the catch keeps this default; "1.2.3" fails at the
      // fourth part.
      long result = 9223372036854775807L;

      try {
         long[] ip = new long[4];
         int position1 = ipAddress.indexOf(".");
         int position2 = ipAddress.indexOf(".", position1 + 1);
         int position3 = ipAddress.indexOf(".", position2 + 1);
         ip[0] = Long.parseLong(ipAddress.substring(0, position1));
         ip[1] = Long.parseLong(ipAddress.substring(position1 + 1, position2));
         ip[2] = Long.parseLong(ipAddress.substring(position2 + 1, position3));
         ip[3] = Long.parseLong(ipAddress.substring(position3 + 1));
         result = (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Returns true when the per-SSID table has no row for this key scanned within the last 300000
    * ms (5 minutes). Empty arguments or an exception give false, so a failure suppresses the scan.
    */
   public final boolean needAutoScan(String ssid, String wifiIpAddress) {
      boolean needScan = false;
      if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(wifiIpAddress)) {
         SQLiteDatabase db = null;
         Cursor cursor = null;

         try {
            db = this.helper.getReadableDatabase();
            // Ensures the per-SSID table exists before it is queried, so a first visit to an SSID
            // finds no row instead of failing on a missing table.
            DeviceDatabase2.WifiDevicesTable.checkWifidevicesTableCreate(db, ssid);
            String where = "mac=? and last_scan_tiem>" + (System.currentTimeMillis() - 300000L);
            cursor = db.query(DeviceDatabase2.WifiDevicesTable.getTable(ssid), new String[]{"mac"}, where, new String[]{wifiIpAddress}, null, null, null);
            needScan = cursor.getCount() <= 0;
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cursor != null) {
               cursor.close();
            }

            if (db != null) {
               db.close();
            }

         }

         return needScan;
      } else {
         return needScan;
      }
   }

   /**
    * Returns the last_scan_tiem of one key in the per-SSID table, or 0 when there is no such row.
    * Long.MAX_VALUE is returned for empty arguments or when the query throws before assignment.
    */
   public final synchronized long getLastUpdateTime(String ssid, String wifiIpAddress) {
      long lastUpdateTime = 9223372036854775807L;
      if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(wifiIpAddress)) {
         SQLiteDatabase db = null;
         Cursor cursor = null;

         try {
            db = this.helper.getReadableDatabase();
            DeviceDatabase2.WifiDevicesTable.checkWifidevicesTableCreate(db, ssid);
            String where = "mac=?";
            cursor = db.query(DeviceDatabase2.WifiDevicesTable.getTable(ssid), new String[]{"last_scan_tiem"}, where, new String[]{wifiIpAddress}, null, null, null);
            lastUpdateTime = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("last_scan_tiem")) : 0L;
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cursor != null) {
               cursor.close();
            }

            if (db != null) {
               db.close();
            }

         }

         return lastUpdateTime;
      } else {
         return lastUpdateTime;
      }
   }

   /**
    * Applies one complete scan result to the per-SSID table inside a single transaction. Every row
    * is first set offline (status 0), then each scanned key is set online and its scan fields
    * refreshed, or a new row is inserted.
    */
   public final void saveWifiScanResult(HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> wifiDevices, String ssid, String myWifiIp, Context context, boolean isSetNew) {
      if (wifiDevices != null && !TextUtils.isEmpty(ssid) && wifiDevices != null) {
         SQLiteDatabase db = null;
         Cursor cursor = null;
         Set<String> keySet = wifiDevices.keySet();
         // Queried before the transaction is opened, since selectKnownDevice opens and closes its
         // own database.
         List<String> knownList = this.selectKnownDevice(keySet);

         try {
            db = this.helper.getWritableDatabase();
            db.beginTransaction();
            String table = DeviceDatabase2.WifiDevicesTable.getTable(ssid);
            ContentValues values = new ContentValues();
            values.put("status", 0);
            // Resetting every row to status 0 first makes status 0 mean "absent from this scan"
            // once the loop commits; queryOfflineDeviceCount and queryDeviceInfoList depend on
            // that meaning.
            db.update(table, values, null, null);
            boolean deviceProtectEnabled = AppUtils2.isDeviceProtectEnabled(context);
            Iterator<String> iterator = keySet.iterator();

            while (iterator.hasNext()) {
               String wifiIpAddress = iterator.next();
               // A key mapped to null throws on the first field access below, which skips
               // setTransactionSuccessful and rolls back the whole scan, including the status
               // reset.
               EventScanWifiDeviceUpdate.DeviceInfo deviceInfo = wifiDevices.get(wifiIpAddress);
               if (TextUtils.isEmpty(wifiIpAddress)) {
                  continue;
               }

               values = new ContentValues();
               values.put("status", 1);
               values.put("is_scaned", 1);
               values.put("last_scan_tiem", deviceInfo.lastSeenTime);
               values.put("ip", deviceInfo.ip);
               values.put("ip_int", ipToLong(deviceInfo.ip));
               boolean isMe = wifiIpAddress.equals(myWifiIp);
               // device_type 1 marks this device and 0 any other; queryDeviceInfoList sorts on it
               // descending, so this device comes first.
               values.put("device_type", isMe ? 1 : 0);
               String[] selectionArgs = new String[]{wifiIpAddress};
               cursor = db.query(table, new String[]{"first_scan_tiem"}, "mac=?", selectionArgs, null, null, null);
               if (cursor.moveToFirst()) {
                  db.update(table, values, "mac=?", selectionArgs);
               } else {
                  values.put("mac", wifiIpAddress);
                  values.put("first_scan_tiem", deviceInfo.lastSeenTime);
                  // only unknown devices other than this one are flagged as new, and only when requested
                  boolean needProtect = false;
                  if (!knownList.contains(wifiIpAddress) && isSetNew) {
                     needProtect = !isMe;
                  }

                  values.put("is_new", needProtect ? 1 : 0);
                  db.insert(table, null, values);
                  if (needProtect && deviceProtectEnabled) {
                     // Writes the protection record inside this open transaction, so it commits or
                     // rolls back together with the scan rows.
                     this.saveProtectRecord(deviceInfo, ssid);
                  }
               }

               cursor.close();
               cursor = null;
            }

            db.setTransactionSuccessful();
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cursor != null) {
               cursor.close();
            }

            if (db != null) {
               // Ending the transaction commits only if setTransactionSuccessful was reached;
               // otherwise every change made since beginTransaction is discarded.
               if (db.inTransaction()) {
                  db.endTransaction();
               }
               db.close();
            }

         }

      }
   }

   /**
    * Clears the is_new flag on one row of the per-SSID table; empty arguments do nothing, and a
    * key with no row updates nothing.
    */
   public final void clearWifiDeviceNew(String mac, String ssid) {
      if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(mac)) {
         SQLiteDatabase db = null;

         try {
            db = this.helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("is_new", false);
            db.update(DeviceDatabase2.WifiDevicesTable.getTable(ssid), values, "mac=?", new String[]{mac});
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (db != null) {
               db.close();
            }

         }

      }
   }

   /**
    * Adds rows only for keys not yet present in the per-SSID table, leaving existing rows
    * untouched. For each added key it also looks up the vendor, classifies the device, and adds a
    * devices_info row, all in one transaction.
    */
   public final void saveScanNewDevices(Context context, Map<String, EventScanWifiDeviceUpdate.DeviceInfo> deviceInfos, String ssid, boolean isSetNew) {
      if (!TextUtils.isEmpty(ssid) && deviceInfos != null) {
         SQLiteDatabase db = null;
         Cursor cursor = null;

         try {
            db = this.helper.getWritableDatabase();
            db.beginTransaction();
            Set<String> keys = deviceInfos.keySet();
            // Creates the per-SSID table if needed and uses the returned name for every query and
            // insert that follows.
            String deviceTable = DeviceDatabase2.WifiDevicesTable.checkWifidevicesTableCreate(db, ssid);
            Iterator<String> iterator = keys.iterator();

            while (iterator.hasNext()) {
               String mac = iterator.next();
               cursor = db.query(deviceTable, new String[]{"first_scan_tiem"}, "mac=?", new String[]{mac}, null, null, null);
               if (cursor.getCount() <= 0) {
                  EventScanWifiDeviceUpdate.DeviceInfo deviceInfo = deviceInfos.get(mac);
                  ContentValues values = new ContentValues();
                  values.put("mac", mac);
                  values.put("ip", deviceInfo.ip);
                  values.put("ip_int", ipToLong(deviceInfo.ip));
                  values.put("status", 1);
                  values.put("is_scaned", 1);
                  values.put("device_type", 0);
                  values.put("last_scan_tiem", deviceInfo.lastSeenTime);
                  values.put("first_scan_tiem", deviceInfo.lastSeenTime);
                  values.put("is_new", isSetNew ? 1 : 0);
                  db.insert(deviceTable, null, values);
                  // Writes vendor and classification back into the caller's DeviceInfo objects, so
                  // the map passed in is changed as a side effect.
                  deviceInfo.vendor = VendorDatabase.getInstance(context).queryName(mac);
                  deviceInfo.status = DeviceInfoQuerier.deviceClassify(deviceInfo);
                  String vendor = deviceInfo.vendor;
                  int deviceType = deviceInfo.status;
                  ContentValues deviceValues = new ContentValues();
                  deviceValues.put("mac", mac);
                  deviceValues.put("is_known", 0);
                  // Category is stored only together with a non-empty vendor, so a device with no
                  // known vendor gets a row with just its MAC and is_known 0.
                  if (!TextUtils.isEmpty(vendor)) {
                     deviceValues.put("vendor", vendor);
                     deviceValues.put("category", deviceType);
                  }

                  // A failure here is caught on its own so one devices_info conflict does not end
                  // the loop or roll back the scan rows.
                  try {
                     db.insert("devices_info", null, deviceValues);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               cursor.close();
               cursor = null;
            }

            db.setTransactionSuccessful();
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cursor != null) {
               cursor.close();
            }

            if (db != null) {
               if (db.inTransaction()) {
                  db.endTransaction();
               }
               db.close();
            }

         }

      }
   }

   /**
    * Returns which of the given keys already have a row in the per-SSID table. A null or empty set
    * or an empty SSID gives null rather than an empty list, and an error gives the rows read so
    * far.
    */
   public final synchronized List<String> getStoreDevice(Set<String> keySet, String ssid) {
      List<String> ips = null;
      if (keySet != null && keySet.size() > 0 && !TextUtils.isEmpty(ssid)) {
         ips = new ArrayList<>();
         String[] ipArgs = keySet.toArray(new String[0]);
         String ipWhere = buildMacInClause(ipArgs.length);
         SQLiteDatabase db = null;
         Cursor cs = null;

         try {
            db = this.helper.getReadableDatabase();
            cs = db.query(DeviceDatabase2.WifiDevicesTable.getTable(ssid), new String[]{"mac"}, ipWhere, ipArgs, null, null, null);

            while (cs.moveToNext()) {
               ips.add(cs.getString(0));
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cs != null) {
               cs.close();
            }

            if (db != null) {
               db.close();
            }

         }
      }

      return ips;
   }

   /**
    * Counts rows of the per-SSID table with status 0, that is, devices absent from the last scan
    * written by saveWifiScanResult. It returns 0 for an empty SSID or on error.
    */
   public final long queryOfflineDeviceCount(String ssid) {
      long count = 0L;
      if (!TextUtils.isEmpty(ssid)) {
         SQLiteDatabase db = null;
         Cursor cs = null;

         try {
            db = this.helper.getReadableDatabase();
            DeviceDatabase2.WifiDevicesTable.checkWifidevicesTableCreate(db, ssid);
            cs = db.rawQuery("select count(*) from " + DeviceDatabase2.WifiDevicesTable.getTable(ssid) + " where status=0", null);
            if (cs.moveToFirst()) {
               count = cs.getLong(0);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cs != null) {
               cs.close();
            }

            if (db != null) {
               db.close();
            }

         }

         return count;
      } else {
         return count;
      }
   }

   /**
    * Lists devices of one SSID by online state, joined with devices_info for identity fields.
    * Online devices come oldest-seen first and offline devices most recent first, with device_type
    * 1 ahead of 0. An empty SSID gives null; an error gives the rows read so far.
    */
   public final List<EventScanWifiDeviceUpdate.DeviceInfo> queryDeviceInfoList(String ssid, boolean isOnline) {
      List<EventScanWifiDeviceUpdate.DeviceInfo> deviceInfos2 = null;
      if (!TextUtils.isEmpty(ssid)) {
         deviceInfos2 = new ArrayList<>();
         SQLiteDatabase db = null;
         Cursor cursor = null;

         try {
            db = this.helper.getWritableDatabase();
            DeviceDatabase2.WifiDevicesTable.checkWifidevicesTableCreate(db, ssid);
            String table = DeviceDatabase2.WifiDevicesTable.getTable(ssid);
            // The device_type<2 filter keeps only rows written as 0 or 1 by the scan code.
            cursor = db.rawQuery("select * from " + table + " left outer join devices_info on " + table + ".mac=devices_info.mac where " + table + ".status=" + (isOnline ? "1" : "0") + " and " + table + ".device_type<2 order by " + table + ".device_type DESC, " + table + ".last_scan_tiem " + (isOnline ? "ASC" : "DESC"), null);

            while (cursor.moveToNext()) {
               EventScanWifiDeviceUpdate.DeviceInfo deviceInfo = new EventScanWifiDeviceUpdate.DeviceInfo();
               // The "mac" column holds the map key used by the scan code (the MAC), and "ip" the IP.
               deviceInfo.macAddress = cursor.getString(1);
               deviceInfo.ip = cursor.getString(2);
               // Indexes past the per-SSID columns point into the joined devices_info columns of
               // select *, so adding or reordering a column in either table shifts every index
               // used here.
               deviceInfo.hostname = cursor.getString(15);
               deviceInfo.nickname = cursor.getString(16);
               deviceInfo.model = cursor.getString(17);
               deviceInfo.vendor = cursor.getString(18);
               deviceInfo.status = cursor.getInt(19);
               deviceInfo.hostName = cursor.getString(20);
               deviceInfo.lastSeenTime = cursor.getLong(5);
               deviceInfo.deviceType = cursor.getInt(13);
               deviceInfo.extra = cursor.getString(12);
               deviceInfos2.add(deviceInfo);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cursor != null) {
               cursor.close();
            }

            if (db != null) {
               db.close();
            }

         }
      }

      return deviceInfos2;
   }

   /**
    * Loads one joined per-SSID and devices_info row into a DeviceBean, returning null when the
    * arguments are empty, no row matches or the query fails.
    */
   public final DeviceBean queryDeviceBean(String wifiIpAddress, String ssid) {
      DeviceBean deviceInfo = null;
      if (!TextUtils.isEmpty(wifiIpAddress) && !TextUtils.isEmpty(ssid)) {
         SQLiteDatabase db = null;
         Cursor cursor = null;

         try {
            db = this.helper.getReadableDatabase();
            DeviceDatabase2.WifiDevicesTable.checkWifidevicesTableCreate(db, ssid);
            String table = DeviceDatabase2.WifiDevicesTable.getTable(ssid);
            cursor = db.rawQuery("select * from " + table + " left outer join devices_info on " + table + ".mac=devices_info.mac where " + table + ".mac=?", new String[]{wifiIpAddress});
            if (cursor.moveToFirst()) {
               deviceInfo = new DeviceBean(cursor);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cursor != null) {
               cursor.close();
            }

            if (db != null) {
               db.close();
            }

         }

         return deviceInfo;
      } else {
         return deviceInfo;
      }
   }

   /**
    * Queues devices in wifi_new_devices under an id of SSID plus MAC, and returns how many were
    * inserted as new. For example, SSID "Home" and key "aa" give id "Homeaa". When protection is
    * enabled, each new entry also gets a protection record in the same transaction.
    */
   public final int saveNewDevices(Map<String, EventScanWifiDeviceUpdate.DeviceInfo> deviceInfos2, String ssid, Context context) {
      int newCount = 0;
      if (!TextUtils.isEmpty(ssid) && deviceInfos2 != null) {
         SQLiteDatabase db = null;
         Cursor cursor = null;

         try {
            db = this.helper.getWritableDatabase();
            db.beginTransaction();
            Set<String> keys = deviceInfos2.keySet();
            String[] columns = new String[]{"ip", "mac"};
            boolean deviceProtectEnabled = AppUtils2.isDeviceProtectEnabled(context);
            Iterator<String> iterator = keys.iterator();

            while (iterator.hasNext()) {
               String mac = iterator.next();
               String id = ssid + mac;
               EventScanWifiDeviceUpdate.DeviceInfo deviceInfo = deviceInfos2.get(mac);
               ContentValues values = new ContentValues();
               values.put("mac", mac);
               values.put("ip", deviceInfo.ip);
               String[] selectionArgs = new String[]{id};
               cursor = db.query("wifi_new_devices", columns, "id=?", selectionArgs, null, null, null);
               if (cursor.moveToFirst()) {
                  // An existing pending row is rewritten only when the info's ip differs from its
                  // stored "ip". Its scan_time is kept from the first sighting.
                  if (deviceInfo.ip != null && !deviceInfo.ip.equals(cursor.getString(0))) {
                     db.update("wifi_new_devices", values, "id=?", selectionArgs);
                  }
               } else {
                  values.put("id", id);
                  values.put("ssid", ssid);
                  values.put("scan_time", deviceInfo.lastSeenTime);
                  db.insert("wifi_new_devices", null, values);
                  ++newCount;
                  if (deviceProtectEnabled) {
                     this.saveProtectRecord(deviceInfo, ssid);
                  }
               }

               cursor.close();
               cursor = null;
            }

            db.setTransactionSuccessful();
         } catch (Exception e) {
            // Any exception rolls back the whole batch, so the count is reset to match what is
            // actually stored.
            newCount = 0;
            e.printStackTrace();
         } finally {
            if (cursor != null) {
               cursor.close();
            }

            if (db != null) {
               if (db.inTransaction()) {
                  db.endTransaction();
               }
               db.close();
            }

         }
      }

      return newCount;
   }

   /**
    * Reads and deletes all queued new devices for one SSID in one transaction, so a device is
    * returned by at most one call. The map is keyed by MAC; an empty SSID gives null, and an error
    * gives the rows read so far, with the delete rolled back.
    */
   public final Map<String, EventScanWifiDeviceUpdate.DeviceInfo> popNewDevices(String ssid) {
      Map<String, EventScanWifiDeviceUpdate.DeviceInfo> deviceInfos2 = null;
      if (!TextUtils.isEmpty(ssid)) {
         deviceInfos2 = new HashMap<>();
         SQLiteDatabase db = null;
         Cursor cs = null;

         try {
            db = this.helper.getWritableDatabase();
            db.beginTransaction();
            String where = "ssid=?";
            String[] whereArgs = new String[]{ssid};
            cs = db.query("wifi_new_devices", new String[]{"mac", "ip", "scan_time"}, where, whereArgs, null, null, null);

            while (cs.moveToNext()) {
               EventScanWifiDeviceUpdate.DeviceInfo deviceInfo = new EventScanWifiDeviceUpdate.DeviceInfo();
               deviceInfo.macAddress = cs.getString(0);
               deviceInfo.ip = cs.getString(1);
               deviceInfo.lastSeenTime = cs.getLong(2);
               deviceInfos2.put(deviceInfo.macAddress, deviceInfo);
            }

            // Deleting inside the same transaction as the read means a failure leaves the queue
            // intact for the next call.
            db.delete("wifi_new_devices", where, whereArgs);
            db.setTransactionSuccessful();
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cs != null) {
               cs.close();
            }

            if (db != null) {
               if (db.inTransaction()) {
                  db.endTransaction();
               }
               db.close();
            }

         }
      }

      return deviceInfos2;
   }

   // runs inside the caller's open transaction, so the shared database is left open here
   private void saveProtectRecord(EventScanWifiDeviceUpdate.DeviceInfo deviceInfo, String ssid) {
      Log.e("DeviceActivity", "saveProtectRecord(" + ssid + "):" + deviceInfo.macAddress);
      Cursor cursor = null;

      try {
         SQLiteDatabase db = this.helper.getWritableDatabase();
         String dataString = DeviceInfo.dayFormatter.format(new Date(deviceInfo.lastSeenTime));
         String where = "record_day=? and ssid=? and type='1' and mac=?";
         cursor = db.query("spy_protect_record", new String[]{"connect_rate"}, where, new String[]{dataString, ssid, deviceInfo.macAddress}, null, null, null);
         if (!cursor.moveToFirst()) {
            ContentValues cv2 = new ContentValues();
            cv2.put("record_day", dataString);
            cv2.put("ssid", ssid);
            cv2.put("ip", deviceInfo.ip);
            cv2.put("mac", deviceInfo.macAddress);
            cv2.put("type", 1);
            cv2.put("connect_rate", 1);
            cv2.put("is_read", 0);
            cv2.put("last_connect_time", deviceInfo.lastSeenTime);
            db.insert("spy_protect_record", null, cv2);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (cursor != null) {
            cursor.close();
         }

      }

   }

   /**
    * Returns type-1 protection records joined with devices_info for the most recent days days
    * before stringTime. The range runs from the lower bound day up to, but not including,
    * stringTime. It returns null when arguments are invalid or no earlier record exists.
    */
   public final List<DeviceInfo> queryProtectRecordList(String stringTime, int days, String ssid) {
      List<DeviceInfo> infoList = null;
      if (!TextUtils.isEmpty(stringTime) && !TextUtils.isEmpty(ssid) && days > 0) {
         infoList = new ArrayList<>();
         SQLiteDatabase db = null;
         Cursor cs = null;

         try {
            db = this.helper.getReadableDatabase();
            String[] ssidArgs = new String[]{ssid};
            // LIMIT (days - 1), 1 skips the newest days - 1 distinct days and takes the next one
            // as the lower bound. Example: days 3 over recorded days D5, D4, D3, D2 picks D3.
            cs = db.rawQuery("select DISTINCT record_day FROM spy_protect_record WHERE ssid=? and record_day<" + stringTime + " and type=1 ORDER BY record_day DESC LIMIT " + (days - 1) + ", 1", ssidArgs);
            String minTime;
            if (cs.moveToFirst()) {
               minTime = cs.getString(0);
            } else {
               // fewer days recorded than requested: fall back to the oldest recorded day
               cs.close();
               cs = db.rawQuery("select DISTINCT record_day FROM spy_protect_record WHERE ssid=? and record_day<" + stringTime + " and type=1  ORDER BY record_day DESC", ssidArgs);
               minTime = null;
               int pos = cs.getCount();
               if (pos > 0) {
                  cs.moveToPosition(pos - 1);
                  minTime = cs.getString(0);
               }
            }

            cs.close();
            cs = null;
            if (TextUtils.isEmpty(minTime)) {
               // Returns null through the finally block, which still closes the database; the
               // cursor is already closed and nulled.
               return null;
            }

            cs = db.rawQuery("select * from spy_protect_record left outer join devices_info on spy_protect_record.mac=devices_info.mac where spy_protect_record.ssid=? and spy_protect_record.record_day<" + stringTime + " and spy_protect_record.record_day>=" + minTime + " and spy_protect_record.type=1 order by spy_protect_record.record_day DESC, spy_protect_record.type DESC, spy_protect_record.last_connect_time DESC", ssidArgs);

            while (cs.moveToNext()) {
               DeviceInfo record = new DeviceInfo();
               // Indexes 1 to 8 read the spy_protect_record columns of select * and the later ones
               // the joined devices_info columns, so they follow the column order of both tables.
               record.setRecordDay(cs.getString(1));
               record.setMac(cs.getString(3));
               record.setRecordType(cs.getInt(4));
               record.setConnectRate(cs.getInt(5));
               record.setLastConnectTime(cs.getLong(6));
               record.setIp(cs.getString(7));
               record.setRead(cs.getInt(8) == 1);
               record.setRemark(cs.getString(11));
               record.setNetbiosName(cs.getString(15));
               record.setVendor(cs.getString(17));
               record.setCategory(cs.getInt(18));
               record.setMdnsName(cs.getString(19));
               infoList.add(record);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cs != null) {
               cs.close();
            }

            if (db != null) {
               db.close();
            }

         }
      }

      return infoList;
   }

   /**
    * Marks every protection record of the SSID as read, whatever its type.
    */
   public final void clearProtectRecordUnread(String ssid) {
      if (!TextUtils.isEmpty(ssid)) {
         SQLiteDatabase db = null;

         try {
            db = this.helper.getWritableDatabase();
            String where = "ssid=?";
            ContentValues cv2 = new ContentValues();
            cv2.put("is_read", 1);
            db.update("spy_protect_record", cv2, where, new String[]{ssid});
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (db != null) {
               db.close();
            }

         }

      }
   }

   /**
    * Counts unread protection records for an SSID, restricted to one type when type is non-null
    * and across all types when it is null. It returns 0 for an empty SSID or on error.
    */
   public final int getProtectRecordUnreadCount(String ssid, Integer type) {
      int unreadCount = 0;
      if (!TextUtils.isEmpty(ssid)) {
         SQLiteDatabase db = null;
         Cursor cursor = null;

         try {
            db = this.helper.getReadableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("select count(*) from spy_protect_record");
            sb.append(" where ssid=? and is_read=0");
            if (type != null) {
               sb.append(" and type=").append(type);
            }

            String sql = sb.toString();
            cursor = db.rawQuery(sql, new String[]{ssid});
            if (cursor.moveToFirst()) {
               unreadCount = cursor.getInt(0);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (cursor != null) {
               cursor.close();
            }

            if (db != null) {
               db.close();
            }

         }

         return unreadCount;
      } else {
         return unreadCount;
      }
   }
}
