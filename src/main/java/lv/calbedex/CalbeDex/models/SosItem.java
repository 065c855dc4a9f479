/*
 * A plain data holder for one SOS entry, with getters and setters, an empty constructor, a copy
 * constructor and a value equality. A copy made by the copy constructor equals its source, and it
 * stays equal if only seen is changed later, because equals skips that field.
 */
package lv.calbedex.CalbeDex.models;

/**
 * SOS entry: a name, a text and a phone number to dial.
 */
public class SosItem extends Model {
    private int id;
    private String name,
            text,
            phone;
    private int order,
            seen;

    public SosItem() {
    }

    /**
     * Copies every field, including seen.
     */
    public SosItem(SosItem item) {
        // The strings are shared by reference, and because they are immutable they cannot change
        // under either object.
        this.id = item.id;
        this.name = item.name;
        this.text = item.text;
        this.phone = item.phone;
        this.order = item.order;
        this.seen = item.seen;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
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
        // null and other types fail instanceof, so they return false before any field is read.
        if (o instanceof SosItem) {
            SosItem other = (SosItem) o;
            // The ints are compared first, and a null string on other gives false, since
            // String.equals(null) is false.
            return this.id == other.id &&
                    this.order == other.order &&
                    this.name.equals(other.name) &&
                    this.text.equals(other.text) &&
                    this.phone.equals(other.phone);
        } else {
            return false;
        }
    }
}
