/*
 * Checks the order FeedStore.compare gives two records written in its layout: folders before
 * feeds, then titles compared without regard to case, with a record's URL standing in for an empty
 * title.
 */
package com.weldatec.PicoScoop;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

import org.junit.Test;

public class FeedStoreTest
{

    /** A record in FeedStore's layout: title, url, folder, depth. */
    private static byte[] record(String title, String url, boolean folder) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(title);
        out.writeUTF(url);
        out.writeBoolean(folder);
        out.writeInt(1);
        return bytes.toByteArray();
    }

    @Test
    public void foldersFirstThenTitlesIgnoringCaseAndTheUrlWhereThereIsNoTitle() throws IOException
    {
        FeedStore store = new FeedStore(null, null, "PicoScoopb", "Categories", true);
        // A folder comes first even when its title sorts later, here zoo before apple.
        assertEquals(RecordComparator.PRECEDES, store.compare(record("zoo", "", true), record("apple", "http://a", false)));
        assertEquals(RecordComparator.FOLLOWS, store.compare(record("apple", "http://a", false), record("Zoo", "", true)));
        // In plain character order "Beta" would come first, as 'B' is below 'a'; PRECEDES shows
        // that case is ignored.
        assertEquals(RecordComparator.PRECEDES, store.compare(record("alpha", "", true), record("Beta", "", true)));
        assertEquals(RecordComparator.EQUIVALENT, store.compare(record("News", "", true), record("news", "", true)));
        assertEquals(RecordComparator.FOLLOWS, store.compare(record("", "zz://feed", false), record("Middle", "http://a", false)));
        assertEquals(RecordComparator.PRECEDES, store.compare(record("", "http://b", false), record("Middle", "zz://a", false)));
    }

} // FeedStoreTest
