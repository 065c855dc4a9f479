/*
 * A plain data holder for one offer period, with getters and setters and a value equality over its
 * stored fields. primary is kept and compared as a string, so "1" and " 1" differ. date1 and date2
 * are also compared as text, so two dates match only when they are spelled the same way.
 */
package lv.calbedex.CalbeDex.models;

/**
 * An offer period. Dates are yyyy-MM-dd strings; primary is "1" for the offer that wins when
 * several are active.
 */
public class Offer extends Model {
    /**
     * type is only stored and compared here, and nothing in this class reads its value.
     */
    private int id,
            type;
    private String date1,
            date2,
            primary,
            image,
            href;
    private int seen;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDate1() {
        return date1;
    }

    public void setDate1(String date1) {
        this.date1 = date1;
    }

    public String getDate2() {
        return date2;
    }

    public void setDate2(String date2) {
        this.date2 = date2;
    }

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public int getSeen() {
        return seen;
    }

    public void setSeen(int seen) {
        this.seen = seen;
    }

    /**
     * Compares every field except seen. The strings must be non-null on this object.
     */
    public boolean equals(Object o) {
        // null and objects of other classes fail the instanceof test and return false.
        if (o instanceof Offer) {
            Offer other = (Offer) o;
            // The && chain stops at the first difference, and a null string on other gives false
            // rather than an exception.
            return this.id == other.id &&
                    this.type == other.type &&
                    this.date1.equals(other.date1) &&
                    this.date2.equals(other.date2) &&
                    this.primary.equals(other.primary) &&
                    this.image.equals(other.image) &&
                    this.href.equals(other.href);
        } else {
            return false;
        }
    }
}
