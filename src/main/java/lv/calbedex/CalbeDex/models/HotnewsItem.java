/*
 * A plain data holder for one hot news entry, with getters and setters, an empty constructor for
 * filling it field by field, a copy constructor and a value equality. Because equals skips seen, a
 * copy made with the copy constructor stays equal to its source even after the seen value of
 * either one is changed.
 */
package lv.calbedex.CalbeDex.models;

/**
 * Hot news entry. date is yyyy-MM-dd; an entry shows from that day on.
 */
public class HotnewsItem extends Model {
    private int id;
    private String image,
            date,
            title,
            text,
            href;
    private int order,
            seen;

    public HotnewsItem() {
    }

    /**
     * Copies every field, including seen.
     */
    public HotnewsItem(HotnewsItem item) {
        // The strings are copied by reference, which shares no mutable state because String is
        // immutable.
        this.id = item.id;
        this.image = item.image;
        this.date = item.date;
        this.title = item.title;
        this.text = item.text;
        this.href = item.href;
        this.order = item.order;
        this.seen = item.seen;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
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

    /**
     * Compares every field except seen. The strings must be non-null on this object.
     */
    public boolean equals(Object o) {
        // instanceof is false for null and for other types, so both return false before any field
        // is read.
        if (o instanceof HotnewsItem) {
            HotnewsItem other = (HotnewsItem) o;
            // The ints are compared first, and a string that is null on other only yields false,
            // since String.equals(null) is false.
            return this.id == other.id &&
                    this.order == other.order &&
                    this.image.equals(other.image) &&
                    this.date.equals(other.date) &&
                    this.title.equals(other.title) &&
                    this.text.equals(other.text) &&
                    this.href.equals(other.href);
        } else {
            return false;
        }
    }
}
