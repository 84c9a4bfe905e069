/*
 * Stores and queries lock events in the SQLite table DeviceEvent, using the shared database from
 * DatabaseOpenHelper.getInstance(). Writers build a ContentValues row and call existsEvent to
 * match an event by device, slot and raw packet, so insertEvent skips repeats while updateEvent
 * overwrites them. Readers bind their parameters into raw SQL and pass it to selectDataList,
 * selectData or selectDataCount, which copy every column as a string and close the cursor. When
 * the database can't be opened, writers return false and readers return null or zero instead of
 * throwing.
 */
package com.alneza.smartliving.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.tables.EventTable;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseManager {
    /**
     * Lazily created single instance; the class keeps only static fields, so every caller ends up
     * on the same database handle.
     */
    static DatabaseManager mInst = null;
    public static DatabaseManager getInstance()
    {
        if( mInst == null ) {
            mInst = new DatabaseManager();
        }
        return mInst;
    }

    /**
     * printLog writes only when both flags are true; as set here it writes nothing.
     */
    private final static boolean mDebug     = false;
    private final static boolean mShowLog   = false;
    private final static String TAG = "";

    /**
     * Returns true only when a new row was written. A repeat of an existing device, slot and raw
     * packet gives false, as do a missing database and any exception.
     */
    public boolean insertEvent(String deviceId, int lockSlot, String rawPacket, int changeKey, long datetime,
                               String eventMessage, String userName, String userImgKey)
    {
        // Messages containing "card1" go to printLog, which stays silent unless both debug flags
        // are on.
        if( eventMessage.contains("card1") ) {
            printLog(eventMessage);
        }
        boolean result = false;
        SQLiteDatabase sd = DatabaseOpenHelper.getInstance();
        if( sd != null ) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("DEVICE_ID", deviceId);
                // Slot and type are stored as decimal text, the same form every query binds, so ""
                // + lockSlot must stay in step with the reads.
                cv.put("DEVICE_SLOT", "" + lockSlot);
                cv.put("RAW_DATA", rawPacket);
                cv.put("EVT_TYPE", "" + changeKey);
                // Text in this pattern sorts in the same order as time, which ORDER BY EVT_DATE
                // DESC relies on, and SQLite's DATE() can parse it. The millis are rendered in the
                // device's default time zone, so 0 becomes 1970-01-01 09:00:00 on a UTC+9 device.
                SimpleDateFormat sdFort = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateStr = sdFort.format(new Date(datetime));
                cv.put("EVT_DATE", dateStr);
                cv.put("EVT_STR", eventMessage);
                cv.put("SAVED_USER_NAME", userName);
                cv.put("SAVED_USER_IMAGE", userImgKey);
                // The duplicate check runs after the row is built but before the insert; a match
                // returns false without writing.
                if( existsEvent(deviceId, lockSlot, rawPacket) ) {
                    return result;
                }
                result = true;
                try {
                    // SQLiteDatabase.insert reports failure by returning -1 rather than throwing,
                    // hence the comparison.
                    result = sd.insert("DeviceEvent", null, cv) != -1;
                } catch (Exception e) {
                    result = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Writes the event whether or not it already exists: an unknown key is inserted, and a known
     * key has every column replaced. Returns true once either write begins; it returns false only
     * when the database is missing or building the row throws.
     */
    public boolean updateEvent(String deviceId, int lockSlot, String rawPacket, int changeKey, long datetime,
                               String eventMessage, String userName, String userImgKey)
    {
        boolean result = false;
        SQLiteDatabase sd = DatabaseOpenHelper.getInstance();
        if( sd != null ) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("DEVICE_ID", deviceId);
                cv.put("DEVICE_SLOT", "" + lockSlot);
                cv.put("RAW_DATA", rawPacket);
                cv.put("EVT_TYPE", "" + changeKey);
                SimpleDateFormat sdFort = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateStr = sdFort.format(new Date(datetime));
                cv.put("EVT_DATE", dateStr);
                cv.put("EVT_STR", eventMessage);
                cv.put("SAVED_USER_NAME", userName);
                cv.put("SAVED_USER_IMAGE", userImgKey);
                if( !existsEvent(deviceId, lockSlot, rawPacket)) {
                    result = true;
                    sd.insert("DeviceEvent", null, cv);
                }
                else {
                    result = true;
                    // The update matches on device, slot and RAW_DATA, so only this event's row is
                    // rewritten.
                    sd.update("DeviceEvent", cv, "DEVICE_ID=? AND DEVICE_SLOT=? AND RAW_DATA=?", new String[]{deviceId, "" + lockSlot, rawPacket});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Every event for one device slot, newest first; null when there are none.
     */
    public List<ContentValues> selectEvent(String deviceId, int lockSlot)
    {
        String sql = "SELECT * FROM DeviceEvent WHERE DEVICE_ID=? AND DEVICE_SLOT=? ORDER BY EVT_DATE DESC";
        List<ContentValues> list = selectDataList(sql, new String[]{deviceId, "" + lockSlot});
        return list;
    }

    /**
     * The same listing cut off at a day. With a null toDateStr the bound is today in local time;
     * otherwise it is toDateStr as parsed by SQLite DATE(). DATE() drops the time of day, so every
     * event on the bound day is kept, whatever its hour.
     */
    public List<ContentValues> selectEvent(String deviceId, int lockSlot, String toDateStr)
    {
        String sqlHeader = null;
        String[] params = null;
        if( toDateStr == null ) {
            sqlHeader = "SELECT * FROM DeviceEvent WHERE DEVICE_ID=? AND DEVICE_SLOT=? AND DATE(EVT_DATE)<=DATE('NOW', 'localtime')";
            params = new String[]{deviceId, "" + lockSlot};
        }
        else {
            sqlHeader = "SELECT * FROM DeviceEvent WHERE DEVICE_ID=? AND DEVICE_SLOT=? AND DATE(EVT_DATE)<=DATE(?)";
            params = new String[]{deviceId, "" + lockSlot, toDateStr};
        }
        String sql = sqlHeader + " ORDER BY EVT_DATE DESC";
        List<ContentValues> list = selectDataList(sql, params);
        return list;
    }

    /**
     * Latest event whose EVT_TYPE is "1", or null; the type is bound as text to match how
     * insertEvent stores it.
     */
    public ContentValues selectOneEvent(String deviceId, int lockSlot)
    {
        String sql = "SELECT * FROM DeviceEvent WHERE DEVICE_ID=? AND DEVICE_SLOT=? AND EVT_TYPE=?";
        sql += " ORDER BY EVT_DATE DESC LIMIT 1";
        ContentValues contentValues = selectData(sql, new String[]{deviceId, "" + lockSlot, "1"});
        return contentValues;
    }

    /**
     * Like the two-argument form, but limited to events on or before the day of toDateStr.
     */
    public ContentValues selectOneEvent(String deviceId, int lockSlot, String toDateStr)
    {
        String sql = "SELECT * FROM DeviceEvent WHERE DEVICE_ID=? AND DEVICE_SLOT=? AND EVT_TYPE=?";
        sql += " AND DATE(EVT_DATE)<=DATE(?)";
        sql += " ORDER BY EVT_DATE DESC LIMIT 1";
        ContentValues contentValues = selectData(sql, new String[]{deviceId, "" + lockSlot, "1", toDateStr});
        return contentValues;
    }

    /**
     * Newest row with this exact raw packet, searched across all devices and slots.
     */
    private ContentValues selectOneEventByRawData(String rawData)
    {
        String sql = "SELECT * FROM DeviceEvent WHERE RAW_DATA=?";
        sql += " ORDER BY EVT_DATE DESC LIMIT 1";
        ContentValues contentValues = selectData(sql, new String[]{rawData});
        return contentValues;
    }

    /**
     * Returns the same rows as the two-argument selectEvent.
     */
    public List<ContentValues> selectAllEvent(String deviceId, int lockSlot)
    {
        String sql = "SELECT * FROM DeviceEvent WHERE DEVICE_ID=? AND DEVICE_SLOT=? ORDER BY EVT_DATE DESC";
        List<ContentValues> list = selectDataList(sql, new String[]{deviceId, "" + lockSlot});
        return list;
    }

    /**
     * Counts events per calendar day, keyed by the yyyyMMdd text from strftime; three events on
     * one day give one entry with value 3. Returns null, not an empty map, when the slot has no
     * events.
     */
    public Map<String, Integer> selectCountByDate(String deviceId, int lockSlot)
    {
        String sql = "SELECT strftime('%Y%m%d', EVT_DATE) dt, COUNT(*) AS cnt FROM DeviceEvent WHERE DEVICE_ID=? AND DEVICE_SLOT=?";
        sql += " GROUP BY dt";
        List<ContentValues> list = selectDataList(sql, new String[]{deviceId, "" + lockSlot});
        if( list != null && list.size() > 0 ) {
            Map<String, Integer> map = new HashMap<>();
            for(ContentValues v : list) {
                // Values arrive as strings from selectDataList; getAsInteger converts "3" to 3.
                map.put(v.getAsString("dt"), v.getAsInteger("cnt"));
            }
            return map;
        }
        return null;
    }

    /**
     * Substring match on the event text or the saved user name, case-insensitive for ASCII, newest
     * first. A % or _ inside searchStr acts as a LIKE wildcard.
     */
    public List<ContentValues> selectSearchEvent(String deviceId, int lockSlot, String searchStr)
    {
        String sql = "SELECT * FROM DeviceEvent WHERE DEVICE_ID=? AND DEVICE_SLOT=? AND (EVT_STR LIKE ? OR SAVED_USER_NAME LIKE ?)";
        sql += " ORDER BY EVT_DATE DESC";
        List<ContentValues> list = selectDataList(sql, new String[]{deviceId, "" + lockSlot, "%" + searchStr + "%", "%" + searchStr + "%"});
        return list;
    }

    /**
     * Removes the events of every slot on the device, not just one.
     */
    public void deleteAllEvent(String deviceId)
    {
        String whereClause = "DEVICE_ID=?";
        String[] whereArgs = new String[]{deviceId};
        SQLiteDatabase sd = DatabaseOpenHelper.getInstance();
        if( sd != null ) {
            try {
                sd.delete("DeviceEvent", whereClause, whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the number of matching rows matters; SELECT 1 avoids reading any columns.
     */
    public boolean existsEvent(String deviceId, int lockSlot, String rawData)
    {
        String sql = "SELECT 1 FROM DeviceEvent WHERE DEVICE_ID=? AND DEVICE_SLOT=? AND RAW_DATA=?";
        int count = selectDataCount(sql, new String[]{deviceId, ""+lockSlot, rawData});
        return count > 0;
    }

    /**
     * Returns null when the database is unavailable or no row matches, so callers must check for
     * null rather than an empty list. If reading fails part way through, the rows already read are
     * returned.
     */
    private ArrayList<ContentValues> selectDataList(String sql, String[] param)
    {
        ArrayList<ContentValues> listData = null;

        SQLiteDatabase sd = DatabaseOpenHelper.getInstance();
        if( sd == null ) return null;

        Cursor c = null;
        try {
            c = sd.rawQuery(sql, param);
            while( c.moveToNext() )
            {
                if( listData == null ) {
                    listData = new ArrayList<>();
                }
                ContentValues data = new ContentValues();
                int cntCount = c.getColumnCount();
                for(int i = 0 ; i < cntCount ; i++) {
                    // Every column is read with getString, so numbers come back as text.
                    data.put(c.getColumnName(i), c.getString(i));
                }
                listData.add(data);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            if( c != null ) c.close();
        }
        return listData;
    }

    /**
     * Returns only the first row of the result, or null when there is none or the query fails.
     */
    private ContentValues selectData(String sql, String[] param)
    {
        SQLiteDatabase sd = DatabaseOpenHelper.getInstance();
        if( sd == null ) return null;

        Cursor c = null;
        try {
            c = sd.rawQuery(sql, param);
            if( c.moveToNext() )
            {
                ContentValues data = new ContentValues();
                int cntCount = c.getColumnCount();
                for(int i = 0 ; i < cntCount ; i++) {
                    data.put(c.getColumnName(i), c.getString(i));
                }
                return data;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            if( c != null ) c.close();
        }
        return null;
    }

    /**
     * Counts rows with Cursor.getCount, which runs the query to the end; 0 stands for both no
     * match and failure.
     */
    private int selectDataCount(String sql, String[] param)
    {
        SQLiteDatabase sd = DatabaseOpenHelper.getInstance();
        if( sd == null ) return 0;

        Cursor c = null;
        try {
            c = sd.rawQuery(sql, param);
            if( c != null ) {
                return c.getCount();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            if( c != null ) c.close();
        }
        return 0;
    }

    /**
     * Passes the shared database to EventTable.delete, which does the clearing.
     */
    public void deleteAllData() {
        EventTable.delete(DatabaseOpenHelper.getInstance());
    }

    private static final void printLog(String msg)
    {
        if( mDebug ) {
            if( mShowLog ) {
                SmartLivingApplication.printLog(TAG, msg);
            }
        }
    }

}
