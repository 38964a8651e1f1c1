package net.gartavel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLDecoder;

import net.gartavel.audio.backend.BackendServer;
import net.gartavel.audio.items.AudioActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RatingsTest extends AppTestBase {

    /**
     * Opens tale row `row` of tales set 0, lets its audio screen load, and taps its rating button
     * to reach the ratings screen.
     */
    private ItemRatingsListActivity openRatings(int row) throws Exception {
        AudioActivity audio = tapItem(openSet(startMain(), R.id.nav_tales, 0), row, AudioActivity.class).get();
        idle();
        audio.findViewById(R.id.btnRating).performClick();
        return startNext(audio, ItemRatingsListActivity.class);
    }

    /**
     * Each call inflates a fresh row view from the adapter.
     */
    private static View row(ItemRatingsListActivity screen, int position) {
        ListView list = screen.findViewById(R.id.lvRatings);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Compares rows by the resource id each icon drawable was created from.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(ItemRatingsListActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void ratingsScreenListsReviewsSendsARatingAndVotes() throws Exception {
        ItemRatingsListActivity screen = openRatings(0);
        ListView list = screen.findViewById(R.id.lvRatings);
        // The adapter is set only once the reviews arrive asynchronously.
        waitFor(() -> list.getAdapter() != null);

        // The rating comes from the intent; the header shows the ratings and reviews counts.
        assertEquals("3.7", text(screen, R.id.btnRating));
        assertEquals("2 оценок\n3 отзывов", text(screen, R.id.tvRating));
        assertEquals(2, list.getAdapter().getCount());
        View first = row(screen, 0);
        assertEquals("2019-03-14", text(first, R.id.tvDate));
        assertEquals("2", text(first, R.id.tvVoteNumber));
        assertEquals("Отличная сказка!", text(first, R.id.tvFeedback));
        // Row 0 carries the android icon and row 1 the ios icon.
        assertEquals(R.drawable.ic_android, icon(first));
        assertEquals(R.drawable.ic_ios, icon(row(screen, 1)));

        View send = screen.findViewById(R.id.btnRatingSend);
        // Send stays hidden until a star is chosen.
        assertEquals(View.GONE, send.getVisibility());
        screen.findViewById(R.id.btnStar4).performClick();
        assertEquals(View.VISIBLE, send.getVisibility());
        ((TextView) screen.findViewById(R.id.tfRatingReview)).setText("Очень добрая сказка & песенки = радость");
        send.performClick();
        assertEquals("Отправлено", ShadowToast.getTextOfLatestToast());
        // The rating form hides after sending, and exactly one send request is posted.
        assertEquals(View.GONE, screen.findViewById(R.id.tlRating).getVisibility());
        waitFor(() -> countPosts("php/sql_rating_send.php") == 1);
        BackendServer.Post post = server.posts().stream().filter(p -> p.path.equals("php/sql_rating_send.php")).findFirst().get();
        assertEquals("101", post.params.get("iid"));
        assertEquals("4", post.params.get("rate"));
        assertEquals("Очень добрая сказка & песенки = радость", URLDecoder.decode(post.params.get("text"), "UTF-8"));

        // A long press on row 1's rating image votes: its count becomes 1 and the header counts
        // rise by one each, to 3 and 4. A second long press is refused with a toast and leaves the
        // count at 1.
        row(screen, 1).findViewById(R.id.ivRating).performLongClick();
        waitFor(() -> "Ваш голос учтён".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "1".equals(text(row(screen, 1), R.id.tvVoteNumber)));
        assertEquals("3 оценок\n4 отзывов", text(screen, R.id.tvRating));
        row(screen, 1).findViewById(R.id.ivRating).performLongClick();
        waitFor(() -> "Вы уже голосовали за этот отзыв".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", text(row(screen, 1), R.id.tvVoteNumber));
    }

    @Test
    public void unratedItemOpensItsRatingsScreen() throws Exception {
        // Теремок (102) has no rating yet: the back end sends ""
        ItemRatingsListActivity screen = openRatings(1);
        assertEquals("102", screen.getIntent().getStringExtra("itemId"));
        // An empty server rating is shown as an empty label.
        assertEquals("", text(screen, R.id.btnRating));
    }

    @Test
    public void itemWithoutPublishedReviewsShowsItsCountsAndNoRows() throws Exception {
        startMain();
        // The screen is built directly from the itemId and itemRating extras, without going
        // through an item screen.
        Intent intent = new Intent().putExtra("itemId", "101").putExtra("itemRating", "3.7");
        ActivityController<ItemRatingsListActivity> controller = Robolectric.buildActivity(ItemRatingsListActivity.class, intent).setup();
        ItemRatingsListActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.lvRatings);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // on return the server sends no published review (as for 901: one review, unpublished)
        ReflectionHelpers.setField(screen, "itemId", "901");
        // Clears earlier toasts so that an error toast from the reload can be told apart.
        ShadowToast.reset();
        controller.pause().resume();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || text(screen, R.id.tvRating).startsWith("0 "));
        // The server's counts still fill the header when there are no rows, and no error toast
        // appears.
        assertEquals("0 оценок\n1 отзывов", text(screen, R.id.tvRating));
        assertEquals(0, list.getAdapter().getCount());
        assertNull(ShadowToast.getTextOfLatestToast());

        // an unknown item is answered with an error
        intent = new Intent().putExtra("itemId", "999").putExtra("itemRating", "0.0");
        // For an unknown item the error toast shows, the list never gets an adapter, and
        // llAddVoteInfo stays hidden.
        ItemRatingsListActivity unknown = Robolectric.buildActivity(ItemRatingsListActivity.class, intent).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ошибка загрузки с сервера. Попробуйте снова через некоторое время", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) unknown.findViewById(R.id.lvRatings)).getAdapter());
        assertEquals(View.GONE, unknown.findViewById(R.id.llAddVoteInfo).getVisibility());
    }
}
