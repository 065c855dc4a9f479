package lv.calbedex.CalbeDex;

import android.graphics.Bitmap;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.helpers.EAN8Helper;
import lv.calbedex.CalbeDex.models.Offer;
import lv.calbedex.CalbeDex.models.OfferGroup;
import lv.calbedex.CalbeDex.models.OfferItem;

import static org.junit.Assert.assertEquals;

/** The rules under the offers badge and the client card's barcode. */
public class RulesTest extends AppTestBase {

    private static Offer offer(int id, String primary, long fromDays, long toDays) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long day = 86400000L;
        Offer offer = new Offer();
        offer.setId(id);
        offer.setType(1);
        offer.setPrimary(primary);
        offer.setDate1(format.format(new Date(System.currentTimeMillis() + fromDays * day)));
        offer.setDate2(format.format(new Date(System.currentTimeMillis() + toDays * day)));
        offer.setImage("");
        offer.setHref("");
        return offer;
    }

    @Test
    public void activeOfferIsTheCurrentOnePrimaryFirst() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        db.insertOffers(Arrays.asList(offer(1, "0", -2, 2), offer(2, "1", -1, 0), offer(3, "1", -9, -1), offer(4, "1", 1, 9)));
        assertEquals(2, db.getActiveOffer().getId());
        db.deleteOffers(Arrays.asList(2));
        assertEquals(1, db.getActiveOffer().getId());
        db.deleteOffers(Arrays.asList(1));
        assertEquals(0, db.getActiveOffer().getId());

        // Group counts and badges count only the active offer's items.
        sync();
        OfferItem other = db.getAllOfferItems(1, 1).get(0);
        other.setId(99);
        other.setOffersId(2);
        db.insertOfferItems(Arrays.asList(other));
        OfferGroup dogs = db.getAllOfferGroups().get(1);
        assertEquals("Dogs", dogs.getName());
        assertEquals(3, dogs.getOffersCount());
        assertEquals(3, dogs.getUnseen());
        assertEquals(6, db.getUnseenOffersItemsCount(1));
        assertEquals(2 + 6 + 2 + 6 + 3, db.getUnseenCount());
        db.markAllAsRead();
        assertEquals(0, db.getUnseenCount());
        assertEquals(0, db.getAllOfferGroups().get(1).getUnseen());
    }

    @Test
    public void barcodeHasTheEan8ModulesOfItsDigits() {
        Bitmap barcode = new EAN8Helper(app(), "58901234", 1).getBarcode();
        String expected = "0000000" + "101" + "0110001" + "0110111" + "0001011" + "0001101" + "01010"
                + "1100110" + "1101100" + "1000010" + "1011100" + "101" + "0000000";
        StringBuilder bars = new StringBuilder();
        for (int x = 0; x < barcode.getWidth(); x++) {
            bars.append(barcode.getPixel(x, 0) == 0xFF000000 ? '1' : '0');
        }
        assertEquals(expected, bars.toString());
        assertEquals(30 + 10, barcode.getHeight());
        // Guard bars reach below the digit bars, into the text band.
        assertEquals(0xFF000000, barcode.getPixel(7, 35));
        assertEquals(0xFFFFFFFF, barcode.getPixel(11, 35));
    }
}
