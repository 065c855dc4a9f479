/*
 * Mutable data model for one offer entry, made of seven int fields and seventeen String fields
 * covering ids, grouping, names, prices, discount details, image, types, category, measures and
 * dates. The copy constructor duplicates all 24 fields so a caller can keep a snapshot, and equals
 * compares every field except seen. Prices, measures and dates are kept as the text that was set;
 * nothing here parses or checks them.
 */
package lv.calbedex.CalbeDex.models;

public class OfferItem extends Model {
    /**
     * Integer ids and the group value; all four take part in equals.
     */
    private int id,
            offersId,
            offersGroupsId,
            group;
    /**
     * Each of these is dereferenced directly in equals, so all must be non-null on the object
     * equals is called on.
     */
    private String name,
            description,
            text,
            price1,
            price2,
            discount,
            discountText,
            discountTo,
            image;
    /**
     * An int among text fields, compared with == in equals.
     */
    private int imagePlacement;
    private String types,
            category;
    /**
     * Measures are held as text, so no unit or number handling happens in this class.
     */
    private String weight, volume;
    private String free,
            extraWeight;
    /**
     * Held as text, so equals matches them by exact characters, not by date value.
     */
    private String date1,
            date2;
    /**
     * order takes part in equals; seen is the only field left out of it.
     */
    private int order,
            seen;

    /**
     * Leaves every String null and every int 0; calling equals on such an object throws
     * NullPointerException until the strings are set.
     */
    public OfferItem() {
    }

    public OfferItem(OfferItem o) {
        // Copies all 24 fields one by one; a field added to the class must be copied here too, or
        // copies will keep its default value.
        this.id = o.id;
        this.offersId = o.offersId;
        this.offersGroupsId = o.offersGroupsId;
        this.name = o.name;
        this.description = o.description;
        this.text = o.text;
        this.price1 = o.price1;
        this.price2 = o.price2;
        this.discount = o.discount;
        this.discountText = o.discountText;
        this.discountTo = o.discountTo;
        this.image = o.image;
        this.types = o.types;
        this.category = o.category;
        this.weight = o.weight;
        this.volume = o.volume;
        this.free = o.free;
        this.extraWeight = o.extraWeight;
        this.date1 = o.date1;
        this.date2 = o.date2;
        this.order = o.order;
        this.group = o.group;
        this.imagePlacement = o.imagePlacement;
        this.seen = o.seen;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getImagePlacement() {
        return imagePlacement;
    }

    public void setImagePlacement(int placement) {
        this.imagePlacement = placement;
    }

    /**
     * Implements Model.getId, returning the same id that equals compares first.
     */
    public int getId() {
        return id;
    }

    /**
     * Lists every field for logging; null strings appear as "null" through string concatenation.
     */
    public String toString() {
        return "OfferItem [id=" + id +
                ",offersId=" + offersId +
                ",offersGroupdsId" + offersGroupsId +
                ",group=" + group +
                ",name=" + name +
                ",description=" + description +
                ",text=" + text +
                ",price1=" + price1 +
                ",price2=" + price2 +
                ",discount=" + discount +
                ",discountText=" + discountText +
                ",discountTo=" + discountTo +
                ",image=" + image +
                ",imagePlacement=" + imagePlacement +
                ",types=" + types +
                ",category=" + category +
                ",weight=" + weight +
                ",volume=" + volume +
                ",free=" + free +
                ",extraWeight=" + extraWeight +
                ",date1=" + date1 +
                ",date2=" + date2 +
                ",order=" + order +
                ",seen=" + seen + "]";
    }

    public int getOffersId() {
        return this.offersId;
    }

    public void setOffersId(int offersId) {
        this.offersId = offersId;
    }

    public int getOffersGroupsId() {
        return this.offersGroupsId;
    }

    public void setOffersGroupsId(int offersGroupsId) {
        this.offersGroupsId = offersGroupsId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Both prices come back as the exact stored text, with no formatting or parsing.
     */
    public String getPrice1() {
        return price1;
    }

    public void setPrice1(String price1) {
        this.price1 = price1;
    }

    public String getPrice2() {
        return price2;
    }

    public void setPrice2(String price2) {
        this.price2 = price2;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getDiscountText() {
        return discountText;
    }

    public void setDiscountText(String discountText) {
        this.discountText = discountText;
    }

    public String getDiscountTo() {
        return discountTo;
    }

    public void setDiscountTo(String discountTo) {
        this.discountTo = discountTo;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTypes() {
        return types;
    }

    public void setTypes(String types) {
        this.types = types;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getFree() {
        return free;
    }

    public void setFree(String free) {
        this.free = free;
    }

    public String getExtraWeight() {
        return extraWeight;
    }

    public void setExtraWeight(String extraWeight) {
        this.extraWeight = extraWeight;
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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * seen is excluded from equals, so an item still equals its earlier copy after this call.
     */
    public void setSeen(int seen) {
        this.seen = seen;
    }

    public int getSeen() {
        return this.seen;
    }

    /**
     * Ints are compared with == and strings with String.equals, so texts must match exactly,
     * including case and whitespace. Any null String on the receiver throws NullPointerException,
     * while a null on the other item just gives false. A null or non-OfferItem argument gives
     * false before any field is read.
     */
    public boolean equals(Object o) {
        if (o instanceof OfferItem) {
            OfferItem other = (OfferItem) o;
            return this.id == other.id &&
                    this.offersId == other.offersId &&
                    this.offersGroupsId == other.offersGroupsId &&
                    this.group == other.group &&
                    this.imagePlacement == other.imagePlacement &&
                    this.order == other.order &&
                    this.name.equals(other.name) &&
                    this.description.equals(other.description) &&
                    this.text.equals(other.text) &&
                    this.price1.equals(other.price1) &&
                    this.price2.equals(other.price2) &&
                    this.discount.equals(other.discount) &&
                    this.discountText.equals(other.discountText) &&
                    this.discountTo.equals(other.discountTo) &&
                    this.image.equals(other.image) &&
                    this.types.equals(other.types) &&
                    this.category.equals(other.category) &&
                    this.weight.equals(other.weight) &&
                    this.image.equals(other.image) &&
                    this.volume.equals(other.volume) &&
                    this.free.equals(other.free) &&
                    this.extraWeight.equals(other.extraWeight) &&
                    this.date1.equals(other.date1) &&
                    this.date2.equals(other.date2);
        } else {
            return false;
        }
    }
}
