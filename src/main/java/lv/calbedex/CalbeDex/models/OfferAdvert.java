/*
 * Mutable data model for one advert, holding its id, an offers id, a type, image and href strings,
 * an order and a seen value. The copy constructor lets a caller keep a snapshot, and equals
 * compares adverts by content.
 */
package lv.calbedex.CalbeDex.models;

public class OfferAdvert extends Model {
    private int id,
            offersId,
            type;
    private String image,
            href;
    private int order,
            seen;

    /**
     * Strings start null and ints 0, so image and href must be set before equals is called on this
     * object.
     */
    public OfferAdvert() {
    }

    public OfferAdvert(OfferAdvert advert) {
        // Copies every field; both objects then share the same String instances, which cannot
        // change.
        this.id = advert.id;
        this.offersId = advert.offersId;
        this.type = advert.type;
        this.image = advert.image;
        this.href = advert.href;
        this.order = advert.order;
        this.seen = advert.seen;
    }

    public String toString() {
        return "OfferAdvert [id=" + id + ",offersId=" + offersId + ",type=" + type + ",image=" + image + ",href=" + href + ",order=" + order + ",seen=" + seen + "]";
    }

    public int getOffersId() {
        return this.offersId;
    }

    public void setOffersId(int offersId) {
        this.offersId = offersId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public void setSeen(int seen) {
        this.seen = seen;
    }

    public int getSeen() {
        return this.seen;
    }

    /**
     * Compares ids, type, order, image and href but not seen, so changing seen keeps an advert
     * equal to its earlier copy. A null image or href on the receiver throws NullPointerException;
     * a null on the other advert gives false, as does null or a non-OfferAdvert argument.
     */
    public boolean equals(Object o) {
        if (o instanceof OfferAdvert) {
            OfferAdvert other = (OfferAdvert) o;
            return this.id == other.id &&
                    this.offersId == other.offersId &&
                    this.type == other.type &&
                    this.order == other.order &&
                    this.image.equals(other.image) &&
                    this.href.equals(other.href);
        } else {
            return false;
        }
    }
}
