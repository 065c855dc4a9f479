package lv.calbedex.CalbeDex.models;

/**
 * A city with stores. storesTotal and storesUnseen are not stored: the database fills them, and
 * equals leaves them out.
 */
public class City extends Model {
    private int id;
    private String name;
    private int order;
    private int storesTotal,
            storesUnseen;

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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getStoresTotal() {
        return storesTotal;
    }

    public void setStoresTotal(int storesTotal) {
        this.storesTotal = storesTotal;
    }

    public int getStoresUnseen() {
        return storesUnseen;
    }

    public void setStoresUnseen(int storesUnseen) {
        this.storesUnseen = storesUnseen;
    }

    /**
     * Compares the stored fields. name must be non-null on this object.
     */
    public boolean equals(Object o) {
        if (o instanceof City) {
            City other = (City) o;
            return this.id == other.id &&
                    this.order == other.order &&
                    this.name.equals(other.name);
        } else {
            return false;
        }
    }
}
