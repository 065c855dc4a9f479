/*
 * Holds one store's stored fields plus a distance computed on the device, and builds display text
 * from the working-time fields. getDistance returns 0 until updateDistance has been called with a
 * location, because that is the only method that writes distance. getWorkingTime and
 * getWorkingTimeToday both read the week_days string array and index it Monday first, so the array
 * needs at least seven entries. equals compares the stored fields only, so a recomputed distance
 * never changes equality.
 */
package lv.calbedex.CalbeDex.models;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.Calendar;

import lv.calbedex.CalbeDex.R;

/**
 * A store. workingTime1..7 are the hours of Monday..Sunday, 8 and 9 free-form lines. distance is
 * not stored: updateDistance sets it, in km.
 */
public class Store extends Model {
    private int id,
            citiesId;
    private double latitude,
            longitude;
    /**
     * Both working-time builders index entries 1-7 as Monday=0 through Sunday=6, while entries 8
     * and 9 are printed without a day name.
     */
    private String workingTime1,
            workingTime2,
            workingTime3,
            workingTime4,
            workingTime5,
            workingTime6,
            workingTime7,
            workingTime8,
            workingTime9;
    private String phone,
            email,
            image,
            name,
            address,
            description,
            manager,
            pets;
    private int order,
            seen;
    /**
     * equals leaves this out, and only updateDistance writes it.
     */
    private double distance;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCitiesId() {
        return citiesId;
    }

    public void setCitiesId(int citiesId) {
        this.citiesId = citiesId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getWorkingTime1() {
        return workingTime1;
    }

    public void setWorkingTime1(String workingTime1) {
        this.workingTime1 = workingTime1;
    }

    public String getWorkingTime2() {
        return workingTime2;
    }

    public void setWorkingTime2(String workingTime2) {
        this.workingTime2 = workingTime2;
    }

    public String getWorkingTime3() {
        return workingTime3;
    }

    public void setWorkingTime3(String workingTime3) {
        this.workingTime3 = workingTime3;
    }

    public String getWorkingTime4() {
        return workingTime4;
    }

    public void setWorkingTime4(String workingTime4) {
        this.workingTime4 = workingTime4;
    }

    public String getWorkingTime5() {
        return workingTime5;
    }

    public void setWorkingTime5(String workingTime5) {
        this.workingTime5 = workingTime5;
    }

    public String getWorkingTime6() {
        return workingTime6;
    }

    public void setWorkingTime6(String workingTime6) {
        this.workingTime6 = workingTime6;
    }

    public String getWorkingTime7() {
        return workingTime7;
    }

    public void setWorkingTime7(String workingTime7) {
        this.workingTime7 = workingTime7;
    }

    public String getWorkingTime8() {
        return workingTime8;
    }

    public void setWorkingTime8(String workingTime8) {
        this.workingTime8 = workingTime8;
    }

    public String getWorkingTime9() {
        return workingTime9;
    }

    public void setWorkingTime9(String workingTime9) {
        this.workingTime9 = workingTime9;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getManager() {
        return manager;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public String getPets() {
        return pets;
    }

    public void setPets(String pets) {
        this.pets = pets;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getSeen() {
        return seen;
    }

    public void setSeen(int seen) {
        this.seen = seen;
    }

    public double getDistance() {
        return distance;
    }

    public void updateDistance(Location location) {
        // A temporary Location carries this store's coordinates so that distanceTo can measure to
        // it.
        Location store = new Location("");
        store.setLatitude(latitude);
        store.setLongitude(longitude);
        // distanceTo returns metres as a float, so dividing by 1000 gives kilometres with the
        // fraction kept, e.g. 2500 m becomes 2.5. location must be non-null.
        distance = location.distanceTo(store) / 1000;
    }

    /**
     * Nine HTML lines, one per working-time entry: "" for an empty entry, entries 1-7 as
     * "Monday: <b>time</b>" and so on, entries 8-9 as they are.
     */
    public String[] getWorkingTime(Context context) {
        // The array is read on every call and must list at least seven day names, Monday first.
        String[] days = context.getResources().getStringArray(R.array.week_days);
        // The nine entries sit in one array so that a single loop can handle them by index.
        String[] times = { workingTime1, workingTime2, workingTime3, workingTime4, workingTime5,
                workingTime6, workingTime7, workingTime8, workingTime9 };
        String[] lines = new String[times.length];

        // times.length is 9, so lines always has nine entries, in the same order as the fields.
        for (int i = 0; i < times.length; i++) {
            // TextUtils.isEmpty is true for null as well as for "", so a missing entry still
            // yields an empty line and the result never holds null.
            if (TextUtils.isEmpty(times[i])) {
                lines[i] = "";
            } else if (i < 7) {
                // For example, workingTime2 "9:00-18:00" at i = 1 gives days[1] + ":
                // <b>9:00-18:00</b>".
                lines[i] = days[i] + ": <b>" + times[i] + "</b>";
            } else {
                // Indices 7 and 8, which are workingTime8 and workingTime9, have no day name and
                // are copied unchanged.
                lines[i] = times[i];
            }
        }

        return lines;
    }

    /**
     * Today's entry as plain text, e.g. "Monday: 9:00-18:00", or "" when it is empty.
     */
    public String getWorkingTimeToday(Context context) {
        String[] days = context.getResources().getStringArray(R.array.week_days);
        // Only the seven weekday entries are used here, so the free-form entries never show as
        // today's hours.
        String[] times = { workingTime1, workingTime2, workingTime3, workingTime4, workingTime5,
                workingTime6, workingTime7 };
        // DAY_OF_WEEK runs Sunday=1..Saturday=7; this gives Monday=0..Sunday=6.
        int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;

        // Traced: on Sunday DAY_OF_WEEK is 1, so day = (1 + 5) % 7 = 6 and workingTime7 is used,
        // while Monday's 2 gives 0. The day comes from the device clock and default time zone
        // through Calendar.getInstance.
        return TextUtils.isEmpty(times[day]) ? "" : days[day] + ": " + times[day];
    }

    /**
     * Compares every stored field except seen. The strings must be non-null on this object.
     */
    public boolean equals(Object o) {
        // null and other classes return false without reading any field.
        if (o instanceof Store) {
            Store other = (Store) o;
            // Latitude and longitude must match exactly under ==, so coordinates that differ in
            // the last bit make two stores unequal. A null string on other gives false, not an
            // exception.
            return this.id == other.id &&
                    this.citiesId == other.citiesId &&
                    this.latitude == other.latitude &&
                    this.longitude == other.longitude &&
                    this.order == other.order &&
                    this.workingTime1.equals(other.workingTime1) &&
                    this.workingTime2.equals(other.workingTime2) &&
                    this.workingTime3.equals(other.workingTime3) &&
                    this.workingTime4.equals(other.workingTime4) &&
                    this.workingTime5.equals(other.workingTime5) &&
                    this.workingTime6.equals(other.workingTime6) &&
                    this.workingTime7.equals(other.workingTime7) &&
                    this.workingTime8.equals(other.workingTime8) &&
                    this.workingTime9.equals(other.workingTime9) &&
                    this.phone.equals(other.phone) &&
                    this.email.equals(other.email) &&
                    this.image.equals(other.image) &&
                    this.name.equals(other.name) &&
                    this.address.equals(other.address) &&
                    this.description.equals(other.description) &&
                    this.manager.equals(other.manager) &&
                    this.pets.equals(other.pets);
        } else {
            return false;
        }
    }
}
