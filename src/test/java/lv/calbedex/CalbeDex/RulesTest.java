/*
 * Checks the database rules behind the offers screen and its badge. It inserts offers whose date
 * ranges are relative to today to check which offer counts as active, then syncs and copies one
 * item under another offer to show that group counts and unseen totals take only the active
 * offer's items, until marking all read sets them to zero.
 */
package lv.calbedex.CalbeDex;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.Offer;
import lv.calbedex.CalbeDex.models.OfferGroup;
import lv.calbedex.CalbeDex.models.OfferItem;

import static org.junit.Assert.assertEquals;

/** The rules under the offers screen and its badge: the active offer and the unseen counts. */
public class RulesTest extends AppTestBase {

    private static Offer offer(int id, String primary, long fromDays, long toDays) {
        // Dates are stored as yyyy-MM-dd, so the day offsets become calendar days relative to the
        // current clock.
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
        // Offer 1 runs from 2 days ago to 2 days ahead with primary "0"; offer 2 runs from
        // yesterday to today with primary "1"; offer 3 ended yesterday and offer 4 starts
        // tomorrow, so only 1 and 2 are current and the primary one wins.
        db.insertOffers(Arrays.asList(offer(1, "0", -2, 2), offer(2, "1", -1, 0), offer(3, "1", -9, -1), offer(4, "1", 1, 9)));
        assertEquals(2, db.getActiveOffer().getId());
        db.deleteOffers(Arrays.asList(2));
        assertEquals(1, db.getActiveOffer().getId());
        db.deleteOffers(Arrays.asList(1));
        // With no current offer left the result is still an offer, whose id is 0.
        assertEquals(0, db.getActiveOffer().getId());

        // Group counts and badges count only the active offer's items.
        sync();
        OfferItem other = db.getAllOfferItems(1, 1).get(0);
        other.setId(99);
        other.setOffersId(2);
        // The copied item, given id 99, now belongs to offer 2.
        db.insertOfferItems(Arrays.asList(other));
        OfferGroup dogs = db.getAllOfferGroups().get(1);
        assertEquals("Dogs", dogs.getName());
        // Dogs still counts 3, so the copy under the other offer is not counted.
        assertEquals(3, dogs.getOffersCount());
        assertEquals(3, dogs.getUnseen());
        assertEquals(6, db.getUnseenOffersItemsCount(1));
        assertEquals(2 + 6 + 2 + 6 + 3, db.getUnseenCount());
        db.markAllAsRead();
        assertEquals(0, db.getUnseenCount());
        assertEquals(0, db.getAllOfferGroups().get(1).getUnseen());
    }
}
