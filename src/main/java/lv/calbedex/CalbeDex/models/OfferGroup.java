package lv.calbedex.CalbeDex.models;

/**
 * Group of offer items. offersCount and unseen are not stored: the database fills them for the
 * active offer, and equals leaves them out.
 */
public class OfferGroup extends Model {
    private int id,
            order;
    private String name,
            image;
    private int offersCount,
            unseen;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getOffersCount() {
        return offersCount;
    }

    public void setOffersCount(int offersCount) {
        this.offersCount = offersCount;
    }

    public int getUnseen() {
        return unseen;
    }

    public void setUnseen(int unseen) {
        this.unseen = unseen;
    }

    /**
     * Compares the stored fields. name and image must be non-null on this object.
     */
    public boolean equals(Object o) {
        if (o instanceof OfferGroup) {
            OfferGroup other = (OfferGroup) o;
            return this.id == other.id &&
                    this.order == other.order &&
                    this.name.equals(other.name) &&
                    this.image.equals(other.image);
        } else {
            return false;
        }
    }
}
