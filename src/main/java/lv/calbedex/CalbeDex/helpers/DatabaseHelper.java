/*
 * Keeps the app's synced content in one SQLite file, behind a single helper for the whole process.
 * Each content table gets batch insert, update and delete methods. These turn models into
 * ContentValues through a per-model *Values method and run all rows through write or delete inside
 * one transaction. Reads go through a per-model read* method that walks the cursor from its start
 * and closes it. A seen column of 0 marks unseen rows, and the per-table counts of those feed
 * getUnseenCount. The active offer, chosen by date, decides which groups, items and adverts are
 * counted.
 */
package lv.calbedex.CalbeDex.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lv.calbedex.CalbeDex.models.City;
import lv.calbedex.CalbeDex.models.HotnewsItem;
import lv.calbedex.CalbeDex.models.Notification;
import lv.calbedex.CalbeDex.models.Offer;
import lv.calbedex.CalbeDex.models.OfferAdvert;
import lv.calbedex.CalbeDex.models.OfferGroup;
import lv.calbedex.CalbeDex.models.OfferItem;
import lv.calbedex.CalbeDex.models.SosItem;
import lv.calbedex.CalbeDex.models.Store;

/**
 * The synced content, the pushed notifications and the update time of each synced table, in one
 * SQLite file. Lists come in sort_order, then id; notifications newest first. Dates are
 * yyyy-MM-dd strings, so they compare as text.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "calbedex.db";
    /**
     * onCreate runs only when the file does not exist yet, and onUpgrade is empty. A schema change
     * here reaches devices that already have the file only through onUpgrade code paired with a
     * higher version.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_OFFERS = "offers";
    private static final String TABLE_OFFERS_GROUPS = "offers_groups";
    private static final String TABLE_OFFERS_ITEMS = "offers_items";
    private static final String TABLE_OFFERS_ADVERTS = "offers_adverts";
    private static final String TABLE_CITIES = "cities";
    private static final String TABLE_STORES = "stores";
    private static final String TABLE_HOTNEWS = "hotnews";
    private static final String TABLE_SOSES = "soses";
    private static final String TABLE_NOTIFICATIONS = "notifications";
    private static final String TABLE_UPDATES = "updates";

    /**
     * Rows with equal sort_order fall back to id, so the order is stable. Columns are named
     * sort_order, is_primary and item_group because ORDER, PRIMARY and GROUP are SQL keywords and
     * would clash as bare column names.
     */
    private static final String ORDER = "sort_order, id";
    /**
     * The single placeholder is bound from a String array, which args builds from ints.
     */
    private static final String WHERE_ID = "id = ?";

    /**
     * One helper for the process, so every caller shares the same open database connection.
     */
    private static DatabaseHelper sInstance;

    /**
     * Synchronized so two threads arriving first at the same time cannot each build a helper. The
     * application context keeps the helper from holding on to an activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each id is INTEGER PRIMARY KEY, the row's own key, so a second row with the same id is
        // refused on insert.
        db.execSQL("CREATE TABLE " + TABLE_OFFERS + " (id INTEGER PRIMARY KEY, type INTEGER, date1 TEXT, date2 TEXT, "
                + "is_primary TEXT, image TEXT, href TEXT, seen INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_OFFERS_GROUPS + " (id INTEGER PRIMARY KEY, sort_order INTEGER, name TEXT, image TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_OFFERS_ITEMS + " (id INTEGER PRIMARY KEY, offers_id INTEGER, offers_groups_id INTEGER, "
                + "item_group INTEGER, name TEXT, description TEXT, text TEXT, price1 TEXT, price2 TEXT, discount TEXT, "
                + "discount_text TEXT, discount_to TEXT, image TEXT, image_placement INTEGER, types TEXT, category TEXT, "
                + "weight TEXT, volume TEXT, free TEXT, extra_weight TEXT, date1 TEXT, date2 TEXT, sort_order INTEGER, seen INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_OFFERS_ADVERTS + " (id INTEGER PRIMARY KEY, offers_id INTEGER, type INTEGER, image TEXT, "
                + "href TEXT, sort_order INTEGER, seen INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_CITIES + " (id INTEGER PRIMARY KEY, name TEXT, sort_order INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_STORES + " (id INTEGER PRIMARY KEY, cities_id INTEGER, latitude REAL, longitude REAL, "
                + "working_time_1 TEXT, working_time_2 TEXT, working_time_3 TEXT, working_time_4 TEXT, working_time_5 TEXT, "
                + "working_time_6 TEXT, working_time_7 TEXT, working_time_8 TEXT, working_time_9 TEXT, phone TEXT, email TEXT, "
                + "image TEXT, name TEXT, address TEXT, description TEXT, manager TEXT, pets TEXT, sort_order INTEGER, seen INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_HOTNEWS + " (id INTEGER PRIMARY KEY, image TEXT, date TEXT, title TEXT, text TEXT, "
                + "href TEXT, sort_order INTEGER, seen INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_SOSES + " (id INTEGER PRIMARY KEY, name TEXT, text TEXT, phone TEXT, "
                + "sort_order INTEGER, seen INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATIONS + " (id INTEGER PRIMARY KEY, date TEXT, time TEXT, title TEXT, "
                + "text TEXT, seen INTEGER)");
        // Keyed by table name, so each synced table has at most one stored update time.
        db.execSQL("CREATE TABLE " + TABLE_UPDATES + " (name TEXT PRIMARY KEY, time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The pattern is zero-padded, for example 03 rather than 3, so text comparison of two such
     * strings gives the same order as the dates. The date is taken in the device's default time
     * zone; Locale.US keeps the digits ASCII.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    // Update times of UpdateService

    public String getUpdatedTime(String table) {
        // The name is the primary key, so at most one row comes back. The result is null when no
        // time was ever stored for that table.
        Cursor c = getReadableDatabase().query(TABLE_UPDATES, new String[] { "time" }, "name = ?", new String[] { table }, null, null, null);
        String time = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return time;
    }

    public void setUpdatedTime(String table, String time) {
        ContentValues v = new ContentValues();
        v.put("name", table);
        v.put("time", time);
        // CONFLICT_REPLACE lets a later call for the same table name overwrite the earlier time
        // instead of failing.
        getWritableDatabase().insertWithOnConflict(TABLE_UPDATES, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Offers

    public void insertOffers(List<Offer> offers) {
        write(TABLE_OFFERS, offerValues(offers), true);
    }

    public void updateOffers(List<Offer> offers) {
        write(TABLE_OFFERS, offerValues(offers), false);
    }

    public void updateOffer(Offer offer) {
        updateOffers(Collections.singletonList(offer));
    }

    public void deleteOffers(List<Integer> ids) {
        delete(TABLE_OFFERS, ids);
    }

    public List<Offer> getAllOffers() {
        // The offers table has no sort_order column, so it is sorted by id alone.
        return readOffers(query(TABLE_OFFERS, null, null, "id"));
    }

    /**
     * The offer whose date1..date2 holds today, a primary "1" one first, then the lowest id. An
     * empty Offer (id 0) when none is active.
     */
    public Offer getActiveOffer() {
        // Taken once, so both bounds of the range use the same day.
        String today = today();
        // Both bounds are inclusive, and a row whose date1 or date2 is null never matches. The
        // expression is_primary = '1' gives 1 or 0, so DESC puts primary offers first, then id,
        // and the limit of "1" keeps one row. For example, with active offers 3 (is_primary "0")
        // and 5 (is_primary "1"), offer 5 is returned.
        List<Offer> offers = readOffers(getReadableDatabase().query(TABLE_OFFERS, null, "date1 <= ? AND date2 >= ?",
                new String[] { today, today }, null, null, "is_primary = '1' DESC, id", "1"));
        return offers.isEmpty() ? new Offer() : offers.get(0);
    }

    // Offer groups

    public void insertOfferGroups(List<OfferGroup> groups) {
        write(TABLE_OFFERS_GROUPS, offerGroupValues(groups), true);
    }

    public void updateOfferGroups(List<OfferGroup> groups) {
        write(TABLE_OFFERS_GROUPS, offerGroupValues(groups), false);
    }

    public void deleteOfferGroups(List<Integer> ids) {
        delete(TABLE_OFFERS_GROUPS, ids);
    }

    /**
     * Every group, with offersCount and unseen counted over the active offer's items.
     */
    public List<OfferGroup> getAllOfferGroups() {
        // The active offer's id is bound as text to the offers_id placeholder below.
        String offerId = String.valueOf(getActiveOffer().getId());
        // The offer filter sits in the ON clause, not in WHERE, so groups with no items of that
        // offer still come back. COUNT(i.id) skips the null-joined rows, so such groups get 0.
        // CASE without ELSE gives NULL for seen items, which COUNT also skips. For example, a
        // group with three items of the active offer, one unseen, gets offers_count 3 and unseen
        // 1.
        return readOfferGroups(getReadableDatabase().rawQuery("SELECT g.*, COUNT(i.id) AS offers_count, "
                + "COUNT(CASE WHEN i.seen = 0 THEN 1 END) AS unseen FROM " + TABLE_OFFERS_GROUPS + " g LEFT JOIN "
                + TABLE_OFFERS_ITEMS + " i ON i.offers_groups_id = g.id AND i.offers_id = ? "
                + "GROUP BY g.id ORDER BY g.sort_order, g.id", new String[] { offerId }));
    }

    public OfferGroup getOfferGroupById(int id) {
        // No counts are selected here, so the returned group keeps the model's default offersCount
        // and unseen.
        List<OfferGroup> groups = readOfferGroups(query(TABLE_OFFERS_GROUPS, WHERE_ID, args(id), null));
        return groups.isEmpty() ? null : groups.get(0);
    }

    // Offer items

    public void insertOfferItems(List<OfferItem> items) {
        write(TABLE_OFFERS_ITEMS, offerItemValues(items), true);
    }

    public void updateOfferItems(List<OfferItem> items) {
        write(TABLE_OFFERS_ITEMS, offerItemValues(items), false);
    }

    public void updateOfferItem(OfferItem item) {
        updateOfferItems(Collections.singletonList(item));
    }

    public void deleteOfferItems(List<Integer> ids) {
        delete(TABLE_OFFERS_ITEMS, ids);
    }

    public List<OfferItem> getAllOfferItems() {
        return readOfferItems(query(TABLE_OFFERS_ITEMS, null, null, ORDER));
    }

    public List<OfferItem> getAllOfferItems(int offerId) {
        // Items of one offer across all its groups.
        return readOfferItems(query(TABLE_OFFERS_ITEMS, "offers_id = ?", args(offerId), ORDER));
    }

    public List<OfferItem> getAllOfferItems(int offerId, int groupId) {
        // Both ids are bound in order: offer first, then group.
        return readOfferItems(query(TABLE_OFFERS_ITEMS, "offers_id = ? AND offers_groups_id = ?", args(offerId, groupId), ORDER));
    }

    public int getUnseenOffersItemsCount(int offerId) {
        // Counted in SQL without loading the rows.
        return count(TABLE_OFFERS_ITEMS, "offers_id = ? AND seen = 0", args(offerId));
    }

    // Offer adverts

    public void insertOfferAdverts(List<OfferAdvert> adverts) {
        write(TABLE_OFFERS_ADVERTS, offerAdvertValues(adverts), true);
    }

    public void updateOfferAdverts(List<OfferAdvert> adverts) {
        write(TABLE_OFFERS_ADVERTS, offerAdvertValues(adverts), false);
    }

    public void updateOfferAdvert(OfferAdvert advert) {
        updateOfferAdverts(Collections.singletonList(advert));
    }

    public void deleteOfferAdverts(List<Integer> ids) {
        delete(TABLE_OFFERS_ADVERTS, ids);
    }

    public List<OfferAdvert> getAllOfferAdverts() {
        return readOfferAdverts(query(TABLE_OFFERS_ADVERTS, null, null, ORDER));
    }

    public List<OfferAdvert> getAllOfferAdverts(int offerId) {
        return readOfferAdverts(query(TABLE_OFFERS_ADVERTS, "offers_id = ?", args(offerId), ORDER));
    }

    public OfferAdvert getOfferAdvertById(int id) {
        List<OfferAdvert> adverts = readOfferAdverts(query(TABLE_OFFERS_ADVERTS, WHERE_ID, args(id), null));
        return adverts.isEmpty() ? null : adverts.get(0);
    }

    public int getUnseenOffersAdvertsCount(int offerId) {
        return count(TABLE_OFFERS_ADVERTS, "offers_id = ? AND seen = 0", args(offerId));
    }

    // Cities

    public void insertCities(List<City> cities) {
        write(TABLE_CITIES, cityValues(cities), true);
    }

    public void updateCities(List<City> cities) {
        write(TABLE_CITIES, cityValues(cities), false);
    }

    public void deleteCities(List<Integer> ids) {
        delete(TABLE_CITIES, ids);
    }

    public List<City> getAllCities() {
        return readCities(query(TABLE_CITIES, null, null, ORDER));
    }

    /**
     * Only the cities that have stores, with storesTotal and storesUnseen filled.
     */
    public List<City> getAllCitiesWithStores() {
        // The inner JOIN drops cities whose id no store points to. stores_unseen counts only
        // stores with seen 0, in the same way as the group query above. For example, a city with
        // four stores, two of them unseen, gets stores_total 4 and stores_unseen 2.
        return readCities(getReadableDatabase().rawQuery("SELECT c.*, COUNT(s.id) AS stores_total, "
                + "COUNT(CASE WHEN s.seen = 0 THEN 1 END) AS stores_unseen FROM " + TABLE_CITIES + " c JOIN "
                + TABLE_STORES + " s ON s.cities_id = c.id GROUP BY c.id ORDER BY c.sort_order, c.id", null));
    }

    public City getCityById(int id) {
        // No store totals are selected here, so they keep the model's defaults.
        List<City> cities = readCities(query(TABLE_CITIES, WHERE_ID, args(id), null));
        return cities.isEmpty() ? null : cities.get(0);
    }

    // Stores

    public void insertStores(List<Store> stores) {
        write(TABLE_STORES, storeValues(stores), true);
    }

    public void updateStores(List<Store> stores) {
        write(TABLE_STORES, storeValues(stores), false);
    }

    public void updateStore(Store store) {
        updateStores(Collections.singletonList(store));
    }

    public void deleteStores(List<Integer> ids) {
        delete(TABLE_STORES, ids);
    }

    public List<Store> getAllStores() {
        return readStores(query(TABLE_STORES, null, null, ORDER));
    }

    public List<Store> getAllStoresByCityId(int cityId) {
        // Stores of one city, in list order.
        return readStores(query(TABLE_STORES, "cities_id = ?", args(cityId), ORDER));
    }

    public Store getStoreById(int id) {
        List<Store> stores = readStores(query(TABLE_STORES, WHERE_ID, args(id), null));
        return stores.isEmpty() ? null : stores.get(0);
    }

    public int getUnseenStoresCount() {
        // Counted over the stores of every city.
        return count(TABLE_STORES, "seen = 0", null);
    }

    // Hot news

    public void insertHotnewsItems(List<HotnewsItem> items) {
        write(TABLE_HOTNEWS, hotnewsValues(items), true);
    }

    public void updateHotnewsItems(List<HotnewsItem> items) {
        write(TABLE_HOTNEWS, hotnewsValues(items), false);
    }

    public void updateHotnewsItem(HotnewsItem item) {
        updateHotnewsItems(Collections.singletonList(item));
    }

    public void deleteHotnewsItems(List<Integer> ids) {
        delete(TABLE_HOTNEWS, ids);
    }

    public List<HotnewsItem> getAllHotnewsItems() {
        return readHotnewsItems(query(TABLE_HOTNEWS, null, null, ORDER));
    }

    /**
     * Hot news dated today or earlier.
     */
    public List<HotnewsItem> getAllActiveHotnewsItems() {
        // The dates are zero-padded text, so <= today keeps items of today and earlier; a null
        // date never matches.
        return readHotnewsItems(query(TABLE_HOTNEWS, "date <= ?", new String[] { today() }, ORDER));
    }

    public int getUnseenHotnewsItemsCount() {
        // Uses the same date filter as getAllActiveHotnewsItems, so the count matches the list
        // that is shown.
        return count(TABLE_HOTNEWS, "date <= ? AND seen = 0", new String[] { today() });
    }

    // SOS items

    public void insertSosItems(List<SosItem> items) {
        write(TABLE_SOSES, sosValues(items), true);
    }

    public void updateSosItems(List<SosItem> items) {
        write(TABLE_SOSES, sosValues(items), false);
    }

    public void updateSosItem(SosItem item) {
        updateSosItems(Collections.singletonList(item));
    }

    public void deleteSosItems(List<Integer> ids) {
        delete(TABLE_SOSES, ids);
    }

    public List<SosItem> getAllSosItems() {
        return readSosItems(query(TABLE_SOSES, null, null, ORDER));
    }

    public int getUnseenSosItemsCount() {
        return count(TABLE_SOSES, "seen = 0", null);
    }

    // Notifications

    /**
     * Inserts, or replaces the stored notification with the same id.
     */
    public void insertNotification(Notification notification) {
        // REPLACE deletes the old row and inserts this one, so every column, including seen, comes
        // from the new notification.
        getWritableDatabase().insertWithOnConflict(TABLE_NOTIFICATIONS, null, notificationValues(notification),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateNotification(Notification notification) {
        // Matched by id only. When no row has that id nothing changes, and no row is inserted.
        getWritableDatabase().update(TABLE_NOTIFICATIONS, notificationValues(notification), WHERE_ID, args(notification.getId()));
    }

    public void deleteNotifications(List<Integer> ids) {
        delete(TABLE_NOTIFICATIONS, ids);
    }

    public List<Notification> getAllNotifications() {
        // Date and time are compared as text, newest first; id DESC orders notifications that
        // share both.
        Cursor c = query(TABLE_NOTIFICATIONS, null, null, "date DESC, time DESC, id DESC");
        List<Notification> list = new ArrayList<>();
        while (c.moveToNext()) {
            Notification n = new Notification();
            n.setId(getInt(c, "id"));
            n.setDate(getString(c, "date"));
            n.setTime(getString(c, "time"));
            n.setTitle(getString(c, "title"));
            n.setText(getString(c, "text"));
            n.setSeen(getInt(c, "seen"));
            list.add(n);
        }
        c.close();
        return list;
    }

    public int getUnseenNotificationsCount() {
        // Counts every stored notification with seen 0; notifications are not filtered by date.
        return count(TABLE_NOTIFICATIONS, "seen = 0", null);
    }

    // All content

    /**
     * Unseen items and adverts of the active offer, active hot news, stores, SOS items and
     * notifications.
     */
    public int getUnseenCount() {
        // The active offer is looked up once and its id is used for both the item and the advert
        // count. The offers table itself is not counted here.
        int offerId = getActiveOffer().getId();
        return getUnseenOffersItemsCount(offerId) + getUnseenOffersAdvertsCount(offerId) + getUnseenHotnewsItemsCount()
                + getUnseenStoresCount() + getUnseenSosItemsCount() + getUnseenNotificationsCount();
    }

    public void markAllAsRead() {
        // Every listed table has a seen column. Cities and offer groups have none, so they are
        // left out of the list; an update naming a missing column would fail.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("seen", 1);
        // If any update throws, endTransaction runs without setTransactionSuccessful and rolls
        // back the tables already changed.
        db.beginTransaction();
        try {
            for (String table : new String[] { TABLE_OFFERS, TABLE_OFFERS_ITEMS, TABLE_OFFERS_ADVERTS, TABLE_STORES,
                    TABLE_HOTNEWS, TABLE_SOSES, TABLE_NOTIFICATIONS }) {
                db.update(table, v, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Shared helpers

    private static String[] args(int... values) {
        // Selection arguments must be strings. For example, args(4, 9) gives {"4", "9"}, which
        // SQLite matches against the INTEGER columns.
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    private Cursor query(String table, String selection, String[] selectionArgs, String orderBy) {
        // Null columns selects every column, so the read* methods can look each one up by name.
        return getReadableDatabase().query(table, null, selection, selectionArgs, null, null, orderBy);
    }

    private int count(String table, String selection, String[] selectionArgs) {
        // queryNumEntries returns a long; the count is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), table, selection, selectionArgs);
    }

    /**
     * Inserts the rows, or updates each by its "id", in one transaction.
     */
    private void write(String table, List<ContentValues> rows, boolean insert) {
        // One transaction for the whole batch. This saves a commit per row, and if a row throws,
        // the rows already written are rolled back.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues row : rows) {
                if (insert) {
                    // insert reports a refused row, such as a duplicate id, by returning -1 rather
                    // than throwing, so that row is skipped and the rest of the batch still
                    // commits.
                    db.insert(table, null, row);
                } else {
                    // Each row is matched by its own id value, which the *Values methods always
                    // put. An id not yet in the table changes nothing, so this path never adds
                    // rows.
                    db.update(table, row, WHERE_ID, new String[] { row.getAsString("id") });
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void delete(String table, List<Integer> ids) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // An id with no row deletes nothing, and an empty list commits an empty transaction.
            for (int id : ids) {
                db.delete(table, WHERE_ID, args(id));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static int getInt(Cursor c, String column) {
        // getColumnIndexOrThrow throws when the cursor lacks the column, so a misspelt name here
        // fails when it is read.
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    private static double getDouble(Cursor c, String column) {
        return c.getDouble(c.getColumnIndexOrThrow(column));
    }

    private static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    // Rows of each model

    private List<ContentValues> offerValues(List<Offer> offers) {
        // The id is put with the other columns because write uses it as the key when updating.
        List<ContentValues> rows = new ArrayList<>();
        for (Offer o : offers) {
            ContentValues v = new ContentValues();
            v.put("id", o.getId());
            v.put("type", o.getType());
            v.put("date1", o.getDate1());
            v.put("date2", o.getDate2());
            v.put("is_primary", o.getPrimary());
            v.put("image", o.getImage());
            v.put("href", o.getHref());
            v.put("seen", o.getSeen());
            rows.add(v);
        }
        return rows;
    }

    /**
     * The cursor is read from its first row to its end and closed here, so callers must not use it
     * afterwards.
     */
    private List<Offer> readOffers(Cursor c) {
        List<Offer> list = new ArrayList<>();
        while (c.moveToNext()) {
            Offer o = new Offer();
            o.setId(getInt(c, "id"));
            o.setType(getInt(c, "type"));
            o.setDate1(getString(c, "date1"));
            o.setDate2(getString(c, "date2"));
            o.setPrimary(getString(c, "is_primary"));
            o.setImage(getString(c, "image"));
            o.setHref(getString(c, "href"));
            o.setSeen(getInt(c, "seen"));
            list.add(o);
        }
        c.close();
        return list;
    }

    private List<ContentValues> offerGroupValues(List<OfferGroup> groups) {
        List<ContentValues> rows = new ArrayList<>();
        for (OfferGroup g : groups) {
            ContentValues v = new ContentValues();
            v.put("id", g.getId());
            v.put("sort_order", g.getOrder());
            v.put("name", g.getName());
            v.put("image", g.getImage());
            rows.add(v);
        }
        return rows;
    }

    /**
     * Reads offers_count and unseen too when the query has them.
     */
    private List<OfferGroup> readOfferGroups(Cursor c) {
        List<OfferGroup> list = new ArrayList<>();
        // getColumnIndex gives -1 when the column is absent, as in the plain query of
        // getOfferGroupById. The count columns are only read when getAllOfferGroups selected them.
        boolean counts = c.getColumnIndex("offers_count") != -1;
        while (c.moveToNext()) {
            OfferGroup g = new OfferGroup();
            g.setId(getInt(c, "id"));
            g.setOrder(getInt(c, "sort_order"));
            g.setName(getString(c, "name"));
            g.setImage(getString(c, "image"));
            if (counts) {
                g.setOffersCount(getInt(c, "offers_count"));
                g.setUnseen(getInt(c, "unseen"));
            }
            list.add(g);
        }
        c.close();
        return list;
    }

    private List<ContentValues> offerItemValues(List<OfferItem> items) {
        List<ContentValues> rows = new ArrayList<>();
        for (OfferItem it : items) {
            ContentValues v = new ContentValues();
            v.put("id", it.getId());
            v.put("offers_id", it.getOffersId());
            v.put("offers_groups_id", it.getOffersGroupsId());
            // The model's group value is stored in item_group.
            v.put("item_group", it.getGroup());
            v.put("name", it.getName());
            v.put("description", it.getDescription());
            v.put("text", it.getText());
            v.put("price1", it.getPrice1());
            v.put("price2", it.getPrice2());
            v.put("discount", it.getDiscount());
            v.put("discount_text", it.getDiscountText());
            v.put("discount_to", it.getDiscountTo());
            v.put("image", it.getImage());
            v.put("image_placement", it.getImagePlacement());
            v.put("types", it.getTypes());
            v.put("category", it.getCategory());
            v.put("weight", it.getWeight());
            v.put("volume", it.getVolume());
            v.put("free", it.getFree());
            v.put("extra_weight", it.getExtraWeight());
            v.put("date1", it.getDate1());
            v.put("date2", it.getDate2());
            v.put("sort_order", it.getOrder());
            v.put("seen", it.getSeen());
            rows.add(v);
        }
        return rows;
    }

    private List<OfferItem> readOfferItems(Cursor c) {
        List<OfferItem> list = new ArrayList<>();
        while (c.moveToNext()) {
            OfferItem it = new OfferItem();
            it.setId(getInt(c, "id"));
            it.setOffersId(getInt(c, "offers_id"));
            it.setOffersGroupsId(getInt(c, "offers_groups_id"));
            // Read back from item_group into the model's group field.
            it.setGroup(getInt(c, "item_group"));
            it.setName(getString(c, "name"));
            it.setDescription(getString(c, "description"));
            it.setText(getString(c, "text"));
            it.setPrice1(getString(c, "price1"));
            it.setPrice2(getString(c, "price2"));
            it.setDiscount(getString(c, "discount"));
            it.setDiscountText(getString(c, "discount_text"));
            it.setDiscountTo(getString(c, "discount_to"));
            it.setImage(getString(c, "image"));
            it.setImagePlacement(getInt(c, "image_placement"));
            it.setTypes(getString(c, "types"));
            it.setCategory(getString(c, "category"));
            it.setWeight(getString(c, "weight"));
            it.setVolume(getString(c, "volume"));
            it.setFree(getString(c, "free"));
            it.setExtraWeight(getString(c, "extra_weight"));
            it.setDate1(getString(c, "date1"));
            it.setDate2(getString(c, "date2"));
            it.setOrder(getInt(c, "sort_order"));
            it.setSeen(getInt(c, "seen"));
            list.add(it);
        }
        c.close();
        return list;
    }

    private List<ContentValues> offerAdvertValues(List<OfferAdvert> adverts) {
        List<ContentValues> rows = new ArrayList<>();
        for (OfferAdvert a : adverts) {
            ContentValues v = new ContentValues();
            v.put("id", a.getId());
            v.put("offers_id", a.getOffersId());
            v.put("type", a.getType());
            v.put("image", a.getImage());
            v.put("href", a.getHref());
            v.put("sort_order", a.getOrder());
            v.put("seen", a.getSeen());
            rows.add(v);
        }
        return rows;
    }

    private List<OfferAdvert> readOfferAdverts(Cursor c) {
        List<OfferAdvert> list = new ArrayList<>();
        while (c.moveToNext()) {
            OfferAdvert a = new OfferAdvert();
            a.setId(getInt(c, "id"));
            a.setOffersId(getInt(c, "offers_id"));
            a.setType(getInt(c, "type"));
            a.setImage(getString(c, "image"));
            a.setHref(getString(c, "href"));
            a.setOrder(getInt(c, "sort_order"));
            a.setSeen(getInt(c, "seen"));
            list.add(a);
        }
        c.close();
        return list;
    }

    private List<ContentValues> cityValues(List<City> cities) {
        List<ContentValues> rows = new ArrayList<>();
        for (City city : cities) {
            ContentValues v = new ContentValues();
            v.put("id", city.getId());
            v.put("name", city.getName());
            v.put("sort_order", city.getOrder());
            rows.add(v);
        }
        return rows;
    }

    /**
     * Reads stores_total and stores_unseen too when the query has them.
     */
    private List<City> readCities(Cursor c) {
        List<City> list = new ArrayList<>();
        // Only getAllCitiesWithStores selects these totals. Plain city queries leave them at the
        // model's defaults.
        boolean totals = c.getColumnIndex("stores_total") != -1;
        while (c.moveToNext()) {
            City city = new City();
            city.setId(getInt(c, "id"));
            city.setName(getString(c, "name"));
            city.setOrder(getInt(c, "sort_order"));
            if (totals) {
                city.setStoresTotal(getInt(c, "stores_total"));
                city.setStoresUnseen(getInt(c, "stores_unseen"));
            }
            list.add(city);
        }
        c.close();
        return list;
    }

    private List<ContentValues> storeValues(List<Store> stores) {
        List<ContentValues> rows = new ArrayList<>();
        for (Store s : stores) {
            ContentValues v = new ContentValues();
            v.put("id", s.getId());
            v.put("cities_id", s.getCitiesId());
            // Coordinates go into REAL columns and are read back with getDouble.
            v.put("latitude", s.getLatitude());
            v.put("longitude", s.getLongitude());
            v.put("working_time_1", s.getWorkingTime1());
            v.put("working_time_2", s.getWorkingTime2());
            v.put("working_time_3", s.getWorkingTime3());
            v.put("working_time_4", s.getWorkingTime4());
            v.put("working_time_5", s.getWorkingTime5());
            v.put("working_time_6", s.getWorkingTime6());
            v.put("working_time_7", s.getWorkingTime7());
            v.put("working_time_8", s.getWorkingTime8());
            v.put("working_time_9", s.getWorkingTime9());
            v.put("phone", s.getPhone());
            v.put("email", s.getEmail());
            v.put("image", s.getImage());
            v.put("name", s.getName());
            v.put("address", s.getAddress());
            v.put("description", s.getDescription());
            v.put("manager", s.getManager());
            v.put("pets", s.getPets());
            v.put("sort_order", s.getOrder());
            v.put("seen", s.getSeen());
            rows.add(v);
        }
        return rows;
    }

    private List<Store> readStores(Cursor c) {
        List<Store> list = new ArrayList<>();
        while (c.moveToNext()) {
            Store s = new Store();
            s.setId(getInt(c, "id"));
            s.setCitiesId(getInt(c, "cities_id"));
            s.setLatitude(getDouble(c, "latitude"));
            s.setLongitude(getDouble(c, "longitude"));
            s.setWorkingTime1(getString(c, "working_time_1"));
            s.setWorkingTime2(getString(c, "working_time_2"));
            s.setWorkingTime3(getString(c, "working_time_3"));
            s.setWorkingTime4(getString(c, "working_time_4"));
            s.setWorkingTime5(getString(c, "working_time_5"));
            s.setWorkingTime6(getString(c, "working_time_6"));
            s.setWorkingTime7(getString(c, "working_time_7"));
            s.setWorkingTime8(getString(c, "working_time_8"));
            s.setWorkingTime9(getString(c, "working_time_9"));
            s.setPhone(getString(c, "phone"));
            s.setEmail(getString(c, "email"));
            s.setImage(getString(c, "image"));
            s.setName(getString(c, "name"));
            s.setAddress(getString(c, "address"));
            s.setDescription(getString(c, "description"));
            s.setManager(getString(c, "manager"));
            s.setPets(getString(c, "pets"));
            s.setOrder(getInt(c, "sort_order"));
            s.setSeen(getInt(c, "seen"));
            list.add(s);
        }
        c.close();
        return list;
    }

    private List<ContentValues> hotnewsValues(List<HotnewsItem> items) {
        List<ContentValues> rows = new ArrayList<>();
        for (HotnewsItem hn : items) {
            ContentValues v = new ContentValues();
            v.put("id", hn.getId());
            v.put("image", hn.getImage());
            v.put("date", hn.getDate());
            v.put("title", hn.getTitle());
            v.put("text", hn.getText());
            v.put("href", hn.getHref());
            v.put("sort_order", hn.getOrder());
            v.put("seen", hn.getSeen());
            rows.add(v);
        }
        return rows;
    }

    private List<HotnewsItem> readHotnewsItems(Cursor c) {
        List<HotnewsItem> list = new ArrayList<>();
        while (c.moveToNext()) {
            HotnewsItem hn = new HotnewsItem();
            hn.setId(getInt(c, "id"));
            hn.setImage(getString(c, "image"));
            hn.setDate(getString(c, "date"));
            hn.setTitle(getString(c, "title"));
            hn.setText(getString(c, "text"));
            hn.setHref(getString(c, "href"));
            hn.setOrder(getInt(c, "sort_order"));
            hn.setSeen(getInt(c, "seen"));
            list.add(hn);
        }
        c.close();
        return list;
    }

    private List<ContentValues> sosValues(List<SosItem> items) {
        List<ContentValues> rows = new ArrayList<>();
        for (SosItem s : items) {
            ContentValues v = new ContentValues();
            v.put("id", s.getId());
            v.put("name", s.getName());
            v.put("text", s.getText());
            v.put("phone", s.getPhone());
            v.put("sort_order", s.getOrder());
            v.put("seen", s.getSeen());
            rows.add(v);
        }
        return rows;
    }

    private List<SosItem> readSosItems(Cursor c) {
        List<SosItem> list = new ArrayList<>();
        while (c.moveToNext()) {
            SosItem s = new SosItem();
            s.setId(getInt(c, "id"));
            s.setName(getString(c, "name"));
            s.setText(getString(c, "text"));
            s.setPhone(getString(c, "phone"));
            s.setOrder(getInt(c, "sort_order"));
            s.setSeen(getInt(c, "seen"));
            list.add(s);
        }
        c.close();
        return list;
    }

    /**
     * Shared by insertNotification and updateNotification, so both write every column, id
     * included.
     */
    private ContentValues notificationValues(Notification n) {
        ContentValues v = new ContentValues();
        v.put("id", n.getId());
        v.put("date", n.getDate());
        v.put("time", n.getTime());
        v.put("title", n.getTitle());
        v.put("text", n.getText());
        v.put("seen", n.getSeen());
        return v;
    }
}
