/*
 * Downloads data from the app's API in the background, mirrors it into the local database, and
 * reports the outcome with an ordered UPDATE_COMPLETED broadcast. onHandleIntent runs only when
 * the updates preference is on or a "force" extra is set, and only when the network is available.
 * It then fetches a status list of table names with server timestamps. update walks that list,
 * skips tables whose stored timestamp still matches, downloads the rest, and hands each table to a
 * per-table method that builds model objects from JSON. Each of those methods diffs the objects
 * against the database by id through parse, applies the inserts, updates and deletes, and returns
 * counts that update packs into the broadcast.
 */
package lv.calbedex.CalbeDex.updates;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import lv.calbedex.CalbeDex.CalbeDex;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.City;
import lv.calbedex.CalbeDex.models.HotnewsItem;
import lv.calbedex.CalbeDex.models.Model;
import lv.calbedex.CalbeDex.models.Offer;
import lv.calbedex.CalbeDex.models.OfferAdvert;
import lv.calbedex.CalbeDex.models.OfferGroup;
import lv.calbedex.CalbeDex.models.OfferItem;
import lv.calbedex.CalbeDex.models.SosItem;
import lv.calbedex.CalbeDex.models.Store;
import lv.calbedex.CalbeDex.preferences.ApplicationPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService it handles one intent at a time on a worker thread, so the blocking network
 * and database calls below stay off the main thread.
 */
public class UpdateService extends IntentService {
	private static final String TAG = "UpdateService";
	/**
	 * Receivers read the boolean "updated" extra; only when it is true does the intent also carry
	 * the per-table count arrays.
	 */
	public static final String UPDATE_COMPLETED = "lv.calbedex.CalbeDex.intent.action.UPDATE_COMPLETED";

	public UpdateService() {
		super("UpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A forced run ignores the updates preference and, in update, also re-downloads tables
		// whose timestamps have not changed.
		boolean updates = ApplicationPreferences.getInstance().getUpdates();
		boolean force = intent.getBooleanExtra("force", false);

		if (!updates && !force) {
			sendOrderedBroadcast(new Intent(UPDATE_COMPLETED).putExtra("updated", false), null);
		} else {
			CalbeDex dino_zoo = (CalbeDex) getApplication();

			if (!dino_zoo.isNetworkAvailable()) {
				sendOrderedBroadcast(new Intent(UPDATE_COMPLETED).putExtra("updated", false), null);
			} else {
				// The reply is expected to be a JSON array of objects with "table" and "time";
				// null means a non-200 response or an I/O failure.
				String status = getJSONStringFromUrl(dino_zoo.getApiUrl() + "/status");

				if (status != null) {
					try {
						JSONArray tables = new JSONArray(status);
						update(tables, force);
						// update() has sent the detailed broadcast.
						return;
					} catch (JSONException e) {
						// A JSONException thrown inside update also lands here. By then, tables
						// before the failing one may already be written and have their times
						// stored, so the false broadcast below can follow partial changes.
						Log.e(TAG, e.getMessage());
					}
				}

				sendOrderedBroadcast(new Intent(UPDATE_COMPLETED).putExtra("updated", false), null);
			}
		}
	}

	/**
	 * Loops over the status entries in server order. Each changed table goes through fetch, then
	 * its per-table method, then stored time. One broadcast with updated=true is sent at the end,
	 * even if no table changed.
	 */
	private void update(JSONArray tables, boolean force) throws JSONException {
		DatabaseHelper db = DatabaseHelper.getInstance(getApplicationContext());

		// Tables that are skipped, unchanged or fail to download keep these zeros in the
		// broadcast. offers has a fourth slot that flags a change of the active offer.
		int[] offers = { 0, 0, 0, 0 };
		int[] offers_groups = { 0, 0, 0 };
		int[] offers_items = { 0, 0, 0 };
		int[] offers_adverts = { 0, 0, 0 };
		int[] cities = { 0, 0, 0 };
		int[] stores = { 0, 0, 0 };
		int[] hotnews = { 0, 0, 0 };
		int[] soses = { 0, 0, 0 };

		for (int i = 0; i < tables.length(); i++) {
			JSONObject status = tables.getJSONObject(i);

			String table = status.getString("table");
			String time = status.getString("time");

			// Times are compared as plain strings with the last stored value, so any textual
			// difference triggers a download.
			if (time.equals(db.getUpdatedTime(table)) && !force) {
				continue;
			}

			// For example, "offers-groups" splits into ["offers","groups"], which getUrlFromResult
			// turns into <api>/<language>/offers/groups.
			String[] result = table.split("-");
			String url = getUrlFromResult(result);

			String data = getJSONStringFromUrl(url);

			// The time is not stored on a failed download, so the table is tried again on the next
			// run.
			if (data == null) {
				continue;
			}

			JSONArray json = new JSONArray(data);

			// A table name with no case here is still marked with its new time below, without any
			// data written.
			switch (table) {
				case "offers": {
					offers = updateOffers(db, json);
					break;
				}
				case "offers-groups": {
					offers_groups = updateOfferGroups(db, json);
					break;
				}
				case "offers-items": {
					offers_items = updateOfferItems(db, json);
					break;
				}
				case "offers-adverts": {
					offers_adverts = updateOfferAdverts(db, json);
					break;
				}
				case "cities": {
					cities = updateCities(db, json);
					break;
				}
				case "stores": {
					stores = updateStores(db, json);
					break;
				}
				case "hotnews": {
					hotnews = updateHotnewsItems(db, json);
					break;
				}
				case "soses": {
					soses = updateSosItems(db, json);
					break;
				}
			}

			// Stored only after the table's changes are applied. A JSONException while parsing
			// this table skips this line, so the old time stays and the table is fetched again
			// next time.
			db.setUpdatedTime(table, time);
		}

		// Recorded whenever the loop finishes, even if every table was skipped.
		ApplicationPreferences.getInstance().setLastUpdateTime(new Date().getTime());

		Intent i = new Intent(UPDATE_COMPLETED).putExtra("updated", true);
		i.putExtra("offers", offers);
		i.putExtra("offersGroups", offers_groups);
		i.putExtra("offersItems", offers_items);
		i.putExtra("offersAdverts", offers_adverts);
		i.putExtra("cities", cities);
		i.putExtra("stores", stores);
		i.putExtra("hotnews", hotnews);
		i.putExtra("soses", soses);
		sendOrderedBroadcast(i, null);
	}

	/**
	 * Only the first two parts are used. ["a","b","c"] gives <api>/<language>/a/b, and a single
	 * part gives <api>/<language>/a.
	 */
	private String getUrlFromResult(String[] result) {
		String url = ((CalbeDex) getApplication()).getApiUrl();

		url += "/" + ApplicationPreferences.getInstance().getLanguage();
		url += "/" + result[0];

		if (result.length == 2) {
			url += "/" + result[1];
		}

		return url;
	}

	/**
	 * Diffs by id into the three output lists, which the caller must pass in empty. An old id
	 * missing from the new list is deleted. A new id missing from the old list is inserted. A
	 * shared id is updated unless equals reports the objects equal. Example: old ids {1,2,3} and
	 * new ids {2,3,4}, where only 3 differs, gives delete [1], update [3], insert [4]. Each pass
	 * compares every pair, so the cost grows with the product of the two sizes.
	 */
	private <T> void parse(List<T> new_list, List<T> old_list, List<T> insert, List<T> update, List<Integer> delete) {
		for (T old_object : old_list) {
			boolean found = false;

			for (T new_object: new_list) {
				// The casts require every element to be a Model, and ids are compared with ==.
				if (((Model) old_object).getId() == ((Model) new_object).getId()) {
					found = true;
					break;
				}
			}

			if (!found) {
				delete.add(((Model) old_object).getId());
			}
		}

		for (T new_object : new_list) {
			boolean found = false;
			boolean should_update = true;

			// There is no break here, so if several old rows share an id, any equal one stops the
			// update.
			for (T old_object : old_list) {
				if (((Model) new_object).getId() == ((Model) old_object).getId()) {
					found = true;

					// update if different
					if (new_object.equals(old_object)) {
						should_update = false;
					}
				}
			}

			// Duplicate ids within the new list are not merged; each copy is added on its own.
			if (found) {
				if (should_update) {
					update.add(new_object);
				}
			} else {
				insert.add(new_object);
			}
		}
	}

	/**
	 * Every JSON entry is turned into an object before any database write. A missing or mistyped
	 * key therefore throws JSONException and leaves the offers table untouched.
	 */
	private int[] updateOffers(DatabaseHelper db, JSONArray offers) throws JSONException {
		List<Offer> new_list = new ArrayList<>();
		List<Offer> old_list = db.getAllOffers();

		List<Offer> insert = new ArrayList<>();
		List<Offer> update = new ArrayList<>();
		List<Integer> delete = new ArrayList<>();

		for (int i = 0; i < offers.length(); i++) {
			Offer o = new Offer();

			JSONObject data = offers.getJSONObject(i);

			o.setId(data.getInt("id"));
			o.setType(data.getInt("type"));
			o.setDate1(data.getString("date1"));
			o.setDate2(data.getString("date2"));
			o.setPrimary(data.getString("primary"));
			o.setImage(data.getString("image"));
			o.setHref(data.getString("href"));
			// seen is not read from the JSON; every downloaded object starts with 0.
			o.setSeen(0);

			new_list.add(o);
		}

		parse(new_list, old_list, insert, update, delete);

		// The active offer is read before the writes and again after them, so the fourth count can
		// detect whether the writes changed it.
		Offer old_active_offer = db.getActiveOffer();

		// Writes run in a fixed order: inserts, then updates, then deletes by id.
		db.insertOffers(insert);
		db.updateOffers(update);
		db.deleteOffers(delete);

		Offer new_active_offer = db.getActiveOffer();

		// For example, 2 inserts, 1 update, no deletes and the same active offer id give {2, 1, 0,
		// 0}.
		return new int[] { insert.size(), update.size(), delete.size(), new_active_offer.getId() != old_active_offer.getId() ? 1 : 0 };
	}

	/**
	 * Same flow as updateOffers, returning {inserted, updated, deleted} with no active-offer slot.
	 */
	private int[] updateOfferGroups(DatabaseHelper db, JSONArray groups) throws JSONException {
		List<OfferGroup> new_list = new ArrayList<>();
		List<OfferGroup> old_list = db.getAllOfferGroups();

		List<OfferGroup> insert = new ArrayList<>();
		List<OfferGroup> update = new ArrayList<>();
		List<Integer> delete = new ArrayList<>();

		for (int i = 0; i < groups.length(); i++) {
			OfferGroup g = new OfferGroup();

			JSONObject data = groups.getJSONObject(i);

			g.setId(data.getInt("id"));
			g.setOrder(data.getInt("order"));
			g.setName(data.getString("name"));
			g.setImage(data.getString("image"));

			new_list.add(g);
		}

		parse(new_list, old_list, insert, update, delete);

		db.insertOfferGroups(insert);
		db.updateOfferGroups(update);
		db.deleteOfferGroups(delete);

		return new int[] { insert.size(), update.size(), delete.size() };
	}

	/**
	 * Reads many fields per item, and any missing key aborts this table before any write. Returns
	 * the usual three counts.
	 */
	private int[] updateOfferItems(DatabaseHelper db, JSONArray items) throws JSONException {
		List<OfferItem> new_list = new ArrayList<>();
		List<OfferItem> old_list = db.getAllOfferItems();

		List<OfferItem> insert = new ArrayList<>();
		List<OfferItem> update = new ArrayList<>();
		List<Integer> delete = new ArrayList<>();

		for (int i = 0; i < items.length(); i++) {
			OfferItem it = new OfferItem();

			JSONObject data = items.getJSONObject(i);

			it.setId(data.getInt("id"));
			it.setOffersId(data.getInt("offers-id"));
			it.setOffersGroupsId(data.getInt("offers-groups-id"));
			it.setGroup(data.getInt("group"));
			it.setName(data.getString("name"));
			it.setDescription(data.getString("description"));
			it.setText(data.getString("text"));
			it.setPrice1(data.getString("price1"));
			it.setPrice2(data.getString("price2"));
			it.setDiscountText(data.getString("discount-text"));
			it.setDiscount(data.getString("discount"));
			it.setDiscountTo(data.getString("discount-to"));
			it.setImage(data.getString("image"));
			it.setImagePlacement(data.getInt("image-placement"));
			it.setTypes(data.getString("types"));
			it.setCategory(data.getString("category"));
			it.setWeight(data.getString("weight"));
			it.setVolume(data.getString("volume"));
			it.setFree(data.getString("free"));
			it.setExtraWeight(data.getString("extra-weight"));
			it.setDate1(data.getString("date1"));
			it.setDate2(data.getString("date2"));
			it.setOrder(data.getInt("order"));
			it.setSeen(0);

			new_list.add(it);
		}

		parse(new_list, old_list, insert, update, delete);

		db.insertOfferItems(insert);
		db.updateOfferItems(update);
		db.deleteOfferItems(delete);

		return new int[] { insert.size(), update.size(), delete.size() };
	}

	/**
	 * Same three-count flow for adverts; order and type come from integer keys.
	 */
	private int[] updateOfferAdverts(DatabaseHelper db, JSONArray adverts) throws JSONException {
		List<OfferAdvert> new_list = new ArrayList<>();
		List<OfferAdvert> old_list = db.getAllOfferAdverts();

		List<OfferAdvert> insert = new ArrayList<>();
		List<OfferAdvert> update = new ArrayList<>();
		List<Integer> delete = new ArrayList<>();

		for (int i = 0; i < adverts.length(); i++) {
			OfferAdvert a = new OfferAdvert();

			JSONObject data = adverts.getJSONObject(i);

			a.setId(data.getInt("id"));
			a.setOffersId(data.getInt("offers-id"));
			a.setType(data.getInt("type"));
			a.setImage(data.getString("image"));
			a.setHref(data.getString("href"));
			a.setOrder(data.getInt("order"));
			a.setSeen(0);

			new_list.add(a);
		}

		parse(new_list, old_list, insert, update, delete);

		db.insertOfferAdverts(insert);
		db.updateOfferAdverts(update);
		db.deleteOfferAdverts(delete);

		return new int[] { insert.size(), update.size(), delete.size() };
	}

	/**
	 * Cities carry only id, name and order; the result is the usual three counts.
	 */
	private int[] updateCities(DatabaseHelper db, JSONArray cities) throws JSONException {
		List<City> new_list = new ArrayList<>();
		List<City> old_list = db.getAllCities();

		List<City> insert = new ArrayList<>();
		List<City> update = new ArrayList<>();
		List<Integer> delete = new ArrayList<>();

		for (int i = 0; i < cities.length(); i++) {
			City c = new City();

			JSONObject data = cities.getJSONObject(i);

			c.setId(data.getInt("id"));
			c.setName(data.getString("name"));
			c.setOrder(data.getInt("order"));

			new_list.add(c);
		}

		parse(new_list, old_list, insert, update, delete);

		db.insertCities(insert);
		db.updateCities(update);
		db.deleteCities(delete);

		return new int[] { insert.size(), update.size(), delete.size() };
	}

	/**
	 * Each store requires all nine working-time keys, and latitude and longitude are read as
	 * doubles. The result is the usual three counts.
	 */
	private int[] updateStores(DatabaseHelper db, JSONArray stores) throws JSONException {
		List<Store> new_list = new ArrayList<>();
		List<Store> old_list = db.getAllStores();

		List<Store> insert = new ArrayList<>();
		List<Store> update = new ArrayList<>();
		List<Integer> delete = new ArrayList<>();

		for (int i = 0; i < stores.length(); i++) {
			Store s = new Store();

			JSONObject data = stores.getJSONObject(i);

			s.setId(data.getInt("id"));
			s.setCitiesId(data.getInt("cities-id"));
			s.setLatitude(data.getDouble("latitude"));
			s.setLongitude(data.getDouble("longitude"));
			s.setWorkingTime1(data.getString("working-time-1"));
			s.setWorkingTime2(data.getString("working-time-2"));
			s.setWorkingTime3(data.getString("working-time-3"));
			s.setWorkingTime4(data.getString("working-time-4"));
			s.setWorkingTime5(data.getString("working-time-5"));
			s.setWorkingTime6(data.getString("working-time-6"));
			s.setWorkingTime7(data.getString("working-time-7"));
			s.setWorkingTime8(data.getString("working-time-8"));
			s.setWorkingTime9(data.getString("working-time-9"));
			s.setPhone(data.getString("phone"));
			s.setEmail(data.getString("e-mail"));
			s.setImage(data.getString("image"));
			s.setName(data.getString("name"));
			s.setAddress(data.getString("address"));
			s.setDescription(data.getString("description"));
			s.setManager(data.getString("manager"));
			s.setPets(data.getString("pets"));
			s.setOrder(data.getInt("order"));
			s.setSeen(0);

			new_list.add(s);
		}

		parse(new_list, old_list, insert, update, delete);

		db.insertStores(insert);
		db.updateStores(update);
		db.deleteStores(delete);

		return new int[] { insert.size(), update.size(), delete.size() };
	}

	/**
	 * Same three-count flow for the hotnews table.
	 */
	private int[] updateHotnewsItems(DatabaseHelper db, JSONArray hotnews) throws JSONException {
		List<HotnewsItem> new_list = new ArrayList<>();
		List<HotnewsItem> old_list = db.getAllHotnewsItems();

		List<HotnewsItem> insert = new ArrayList<>();
		List<HotnewsItem> update = new ArrayList<>();
		List<Integer> delete = new ArrayList<>();

		for (int i = 0; i < hotnews.length(); i++) {
			HotnewsItem hn = new HotnewsItem();

			JSONObject data = hotnews.getJSONObject(i);

			hn.setId(data.getInt("id"));
			hn.setImage(data.getString("image"));
			hn.setDate(data.getString("date"));
			hn.setTitle(data.getString("title"));
			hn.setText(data.getString("text"));
			hn.setHref(data.getString("href"));
			hn.setOrder(data.getInt("order"));
			hn.setSeen(0);

			new_list.add(hn);
		}

		parse(new_list, old_list, insert, update, delete);

		db.insertHotnewsItems(insert);
		db.updateHotnewsItems(update);
		db.deleteHotnewsItems(delete);

		return new int[] { insert.size(), update.size(), delete.size() };
	}

	/**
	 * Same three-count flow for the soses table.
	 */
	private int[] updateSosItems(DatabaseHelper db, JSONArray items) throws JSONException {
		List<SosItem> new_list = new ArrayList<>();
		List<SosItem> old_list = db.getAllSosItems();

		List<SosItem> insert = new ArrayList<>();
		List<SosItem> update = new ArrayList<>();
		List<Integer> delete = new ArrayList<>();

		for (int i = 0; i < items.length(); i++) {
			SosItem s = new SosItem();

			JSONObject data = items.getJSONObject(i);

			s.setId(data.getInt("id"));
			s.setName(data.getString("name"));
			s.setText(data.getString("text"));
			s.setPhone(data.getString("phone"));
			s.setOrder(data.getInt("order"));
			s.setSeen(0);

			new_list.add(s);
		}

		parse(new_list, old_list, insert, update, delete);

		db.insertSosItems(insert);
		db.updateSosItems(update);
		db.deleteSosItems(delete);

		return new int[] { insert.size(), update.size(), delete.size() };
	}

	/**
	 * Performs a GET and returns the whole response body as one string only for HTTP 200. Any
	 * other status, or an IOException, gives null, which callers treat as "skip".
	 */
	private String getJSONStringFromUrl(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			// Gzip is only requested; the body is decompressed below only when the response's
			// Content-Encoding says gzip.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setUseCaches(false);
			connection.connect();

			int response_code = connection.getResponseCode();

			InputStream stream;

			// getErrorStream is non-null only for an error response, so the error body is read as
			// well and can be logged.
			if ((stream = connection.getErrorStream()) == null) {
				stream = connection.getInputStream();
			}

			String line;
			StringBuilder string_builder = new StringBuilder();

			String content_encoding;

			if ((content_encoding = connection.getContentEncoding()) != null && content_encoding.equalsIgnoreCase("gzip")) {
				stream = new GZIPInputStream(stream);
			}

			// No charset is given, so the platform default charset decodes the bytes.
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

			// readLine strips line terminators, so the lines are joined without any separator.
			while ((line = reader.readLine()) != null) {
				string_builder.append(line);
			}

			reader.close();

			// Only exactly 200 counts as success; other 2xx codes still return null.
			if (response_code == HttpURLConnection.HTTP_OK) {
				return string_builder.toString();
			} else {
				Log.e(TAG, "" + string_builder.toString());
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.e(TAG, "" + e.getMessage());
		} finally {
			// Also after a 200 or an I/O error, so the socket is not left open.
			if (connection != null) {
				connection.disconnect();
			}
		}

		// Reached after a non-200 response or an I/O error.
		return null;
	}
}
