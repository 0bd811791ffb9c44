/*
 * Sends requests through ServiceRequestQueue to the server the rule provides and reads each
 * outcome from one Replies object, in the order the callbacks arrive. It covers chunked workspace
 * saving, ad paging, an ad's parcel form and the settings reply.
 */
package com.ralvevex.ChartProCommon.Service;

import android.os.Parcel;

import com.ralvevex.ChartPro.AppRun;
import com.ralvevex.ChartPro.Replies;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The jobs of the app's own web service, from the request queue to the callback. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest {
    private final ServiceRequestQueue queue = ServiceRequestQueue.getInstance();
    private final Replies replies = new Replies();
    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn(null);

    @Test
    public void workspaceIsSavedInChunksAndLoadedWhole() throws Exception {
        char[] text = new char[1100000]; // three chunks of at most 512000
        // 1100000 characters split as 512000 + 512000 + 76000, and the repeating letters make a
        // lost, repeated or reordered chunk change the loaded text.
        for (int i = 0; i < text.length; i++) text[i] = (char) ('A' + i % 26);
        queue.saveWorkspaceRequest(new WorkspaceSnapshot("someone@example.com", 1, new String(text)), replies);
        // Waits for the save to be confirmed before loading it.
        replies.next(Boolean.class);
        queue.loadWorkspaceRequest("someone@example.com", replies);
        assertTrue(Arrays.equals(text, replies.next(String.class).toCharArray()));
        // An account that was never saved fails, with the code fixed at 2.
        queue.loadWorkspaceRequest("nobody@example.com", replies);
        assertEquals(2, replies.next(Replies.Failure.class).code);
    }

    @Test
    public void adsComeOneAfterTheOtherUntilNoneIsLeft() throws Exception {
        queue.adsData(0, replies);
        AdvertismentData ad = replies.next(AdvertismentData.class);
        assertEquals(1, ad.getId());
        assertEquals(320, ad.getBitmap().getWidth());
        // After ad 1, a request from 2 finds none and fails with code 1.
        queue.adsData(2, replies);
        assertEquals(1, replies.next(Replies.Failure.class).code);
    }

    @Test
    public void adWithoutPictureTravelsInAParcelWithWhatFollows() throws Exception {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new AdvertismentData(1, "http://127.0.0.1/ads/premium", null), 0);
        // Writing a string after the ad checks that the ad reads back exactly what it wrote, even
        // without a bitmap.
        parcel.writeString("next");
        // Rewinds so reading starts at the first value written.
        parcel.setDataPosition(0);
        AdvertismentData ad = parcel.readParcelable(AdvertismentData.class.getClassLoader());
        assertEquals("http://127.0.0.1/ads/premium", ad.getUrl());
        assertEquals("next", parcel.readString());
        parcel.recycle();
    }

    @Test
    public void settingsGiveTheLatestVersionAndHistoryUrl() throws Exception {
        queue.appSettings(replies, "appKey");
        ApiCredentials settings = replies.next(ApiCredentials.class);
        assertEquals("1.0", settings.getKey());
        // History requests go to the server's price path, which the token carries as its prefix.
        assertTrue(settings.getToken(), settings.getToken().startsWith(standIn.server().getBaseUrl() + "/finance/getprices?"));
    }
}
